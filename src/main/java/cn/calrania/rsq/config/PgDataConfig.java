/*
 * Defines the primary data source from spring.datasource.pg.* and a JPA transaction manager for
 * the rsq entities and repositories. Primary means unqualified DataSource injection, including
 * Spring Boot's JPA setup, gets this source. The rsq data source must therefore be asked for by
 * its qualifier.
 */
package cn.calrania.rsq.config;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;

/**
 * The primary data source, from spring.datasource.pg.*, holding the rsq tables (definitions,
 * users, login tokens, apps). Spring Boot's JPA builds its entity manager on it.
 */
@Configuration
@EntityScan("cn.calrania.rsq.domain")
@EnableJpaRepositories(basePackages = "cn.calrania.rsq.dao.pg", transactionManagerRef = "pgTransactionManager")
public class PgDataConfig {

    /**
     * Primary settles which of the two DataSourceProperties beans is injected when none is named.
     */
    @Bean
    @Primary
    @ConfigurationProperties("spring.datasource.pg")
    public DataSourceProperties pgDataSourceProperties() {
        return new DataSourceProperties();
    }

    @Bean
    @Primary
    public DataSource pgDataSource(@Qualifier("pgDataSourceProperties") DataSourceProperties properties) {
        // The builder takes the URL, user name, password and driver from the bound properties.
        return properties.initializeDataSourceBuilder().build();
    }

    @Bean
    @Primary
    public JpaTransactionManager pgTransactionManager(EntityManagerFactory entityManagerFactory) {
        // The bean name must match transactionManagerRef above, because the repositories look the
        // manager up by that name.
        return new JpaTransactionManager(entityManagerFactory);
    }
}

package cn.calrania.rsq.config;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The data source the stored SQL runs on, from spring.datasource.rsq.* (url, username, password;
 * databaseType names the database for DefaultMvcExceptionAdvice).
 */
@Configuration
public class RsqDataConfig {

    @Bean
    @ConfigurationProperties("spring.datasource.rsq")
    public DataSourceProperties rsqDataSourceProperties() {
        return new DataSourceProperties();
    }

    @Bean
    public DataSource rsqDataSource(@Qualifier("rsqDataSourceProperties") DataSourceProperties properties) {
        return properties.initializeDataSourceBuilder().build();
    }
}

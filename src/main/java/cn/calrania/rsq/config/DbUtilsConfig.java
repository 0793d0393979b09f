/*
 * Supplies Commons DbUtils beans for running SQL on the rsq data source: a query runner and result
 * handlers for a single value, all rows as maps, or the first row as a map.
 */
package cn.calrania.rsq.config;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The QueryRunner that runs the stored SQL on the rsq data source, and its result handlers.
 */
@Configuration
public class DbUtilsConfig {

    @Bean
    public QueryRunner queryRunner(@Qualifier("rsqDataSource") DataSource rsqDataSource) {
        // Built on a DataSource, the runner opens and closes a connection for each call.
        return new QueryRunner(rsqDataSource);
    }

    @Bean
    public ScalarHandler<Object> scalarHandler() {
        // Returns the first column of the first row, or null when there are no rows.
        return new ScalarHandler<>();
    }

    @Bean
    public MapListHandler mapListHandler() {
        return new MapListHandler();
    }

    @Bean
    public MapHandler mapHandler() {
        return new MapHandler();
    }
}

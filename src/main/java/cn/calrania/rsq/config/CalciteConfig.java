/*
 * Builds a Calcite SQL advisor over the rsq data source, which validates SQL and completes it with
 * hints. It opens one connection at startup to learn the current schema, registers that schema as
 * a JDBC schema under the same name, and makes it the default path. Both the catalog and the
 * parser ignore case.
 */
package cn.calrania.rsq.config;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.adapter.jdbc.JdbcSchema;
import org.apache.calcite.config.CalciteConnectionConfigImpl;
import org.apache.calcite.config.CalciteConnectionProperty;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.sql.advise.SqlAdvisor;
import org.apache.calcite.sql.advise.SqlAdvisorValidator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.validate.SqlValidator;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The SqlAdvisor behind /rsq-sql: its catalog is the tables of the rsq data source's current
 * schema, read when first needed, with names matched without case.
 */
@Configuration
public class CalciteConfig {

    /**
     * SqlAdvisor.getCompletionHints writes the word being completed into slot 0.
     */
    public static final String[] REPLACED = new String[1];

    @Bean
    public SqlAdvisor sqlAdvisor(@Qualifier("rsqDataSource") DataSource rsqDataSource) throws SQLException {
        String schemaName;
        // The connection is opened only to read the schema name, and try-with-resources closes it
        // before Calcite gets the data source.
        try (Connection connection = rsqDataSource.getConnection()) {
            schemaName = connection.getSchema();
        }
        // The arguments ask for no metadata schema and for a caching root schema.
        CalciteSchema rootSchema = CalciteSchema.createRootSchema(false, true);
        // The catalog argument is null and the schema argument is the current schema, so only that
        // schema's tables are exposed.
        rootSchema.add(schemaName, JdbcSchema.create(rootSchema.plus(), schemaName, rsqDataSource, null, schemaName));
        Properties properties = new Properties();
        properties.setProperty(CalciteConnectionProperty.CASE_SENSITIVE.camelName(), "false");
        JavaTypeFactory typeFactory = new JavaTypeFactoryImpl();
        // The default path of the current schema lets unqualified table names resolve without a
        // schema prefix.
        CalciteCatalogReader catalogReader = new CalciteCatalogReader(rootSchema, List.of(schemaName), typeFactory,
                new CalciteConnectionConfigImpl(properties));
        SqlAdvisorValidator validator = new SqlAdvisorValidator(SqlStdOperatorTable.instance(), catalogReader, typeFactory,
                SqlValidator.Config.DEFAULT);
        // The parser config is also case-insensitive, so that lower-case identifiers typed by
        // users resolve against the catalog as well.
        return new SqlAdvisor(validator, SqlParser.config().withCaseSensitive(false));
    }
}

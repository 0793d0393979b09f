/*
 * Runs SQL with positional parameters through a commons-dbutils QueryRunner and injected result
 * handlers. count wraps a query to count its rows, select returns every row as a column map, and
 * call executes a statement and then appends the values of named out parameters to its results.
 */
package cn.calrania.rsq.service;

import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.NamedOutParameter;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public class QueryRunnerService {

    @Autowired
    protected QueryRunner queryRunner;

    @Autowired
    protected ScalarHandler<Object> scalarHandler;

    @Autowired
    protected MapListHandler mapListHandler;

    @Autowired
    protected MapHandler mapHandler;

    @Autowired
    JdbcTemplate jdbcTemplate;

    public long count(String sql, @NonNull List<Object> params) throws SQLException {
        Preconditions.checkArgument(params != null);
        // A trailing semicolon would be a syntax error inside the subquery, so it is removed after
        // trimming.
        String clean = StringUtils.removeEnd(sql.trim(), ";");
        // The derived table gets an alias because some databases, PostgreSQL among them, reject an
        // unaliased subquery in FROM.
        String countSql = "select count(1) as count from ( " + clean + " ) tmp_count";
        Object result = queryRunner.query(countSql, this.scalarHandler, params.toArray());
        // Some drivers return the count as a BigDecimal. Any other type is converted by parsing
        // its string form.
        if (result instanceof BigDecimal){
            return ((BigDecimal) result).longValue();
        }
        return Long.parseLong(result.toString());
    }

    public List<Map<String, Object>> select(String sql, @NonNull List<Object> params) throws SQLException {
        Preconditions.checkArgument(params != null);
        return queryRunner.query(sql, this.mapListHandler, params.toArray());
    }

    public List<Map<String, Object>> call(String sql, @NonNull List<Object> params) throws SQLException{
        // execute returns one map for each result set the statement produces. Out parameters are
        // read only after execution, which is why they are added afterwards.
        List<Map<String, Object>> result = queryRunner.execute(sql, this.mapHandler, params.toArray());
        params.stream().forEach(e->{
            if (e instanceof NamedOutParameter){
                NamedOutParameter out = ( NamedOutParameter)e;
                // singletonMap, unlike Map.of, takes the null of an out parameter that came back NULL.
                result.add(Collections.singletonMap(out.getName(), out.getValue()));
            }
        });
        return result;
    }
}

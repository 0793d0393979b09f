/*
 * Runs a stored query definition: named parameters in its SQL are checked against the caller's map
 * and rewritten into positional JDBC SQL plus an ordered argument list, which execute then runs
 * through the query runner. Paged definitions first count the rows, then optionally add
 * dialect-specific limits to the sorted SQL and wrap the rows in a page. Non-paged definitions
 * either call a procedure or run a plain select. Output parameters declared on the definition
 * become cursor out-parameters whose rows are read by the shared map-list handler.
 */
package cn.calrania.rsq.service;

import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.domain.pg.QueryDefinition;
import cn.calrania.rsq.model.QueryParam;
import cn.calrania.rsq.model.QueryType;
import cn.calrania.rsq.util.JdbcTypeMapper;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.CursorOutParameter;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSqlAccessor;
import org.springframework.stereotype.Component;

@Component
public class QueryExecutionService {

    @Autowired
    QueryRunnerService queryRunnerService;
    @Autowired
    protected MapListHandler mapListHandler;

    /**
     * Throws IllegalArgumentException from prepareQuery when a required parameter is missing,
     * before any SQL is run.
     */
    public ApiResult execute(QueryDefinition definition, Map<String, Object> map, Pageable pageable) throws SQLException {
        Pair<String, List<Object>> pair = prepareQuery(definition, map);
        String sql = pair.getLeft();
        List<Object> args = pair.getRight();

        String sortSql = definition.generateSortSql(sql, pageable.getSort());
        if (definition.isPaged()) {
            // The count runs on the unsorted SQL, since ordering does not change the row total.
            long count = queryRunnerService.count(sql, args);
            if (count <= 0) {
                // A zero count returns an empty page without running the select.
                return ApiResult.success(Page.empty());
            }
            // An unpaged request on a paged definition still gets a page object holding every
            // sorted row.
            if (pageable.isPaged()) {
                //分页
                sortSql = definition.getSqlDialect().assembleLimitSql(sortSql, pageable);
            }

            List<Map<String, Object>> list = queryRunnerService.select(sortSql, args);
            return ApiResult.success(new PageImpl<>(list, pageable, count));
        }
        // A CALL runs the SQL without the sort clause, while a plain select uses the sorted SQL.
        return ApiResult.success(QueryType.CALL == definition.getQueryType() ?
                queryRunnerService.call(sql, args) : queryRunnerService.select(sortSql, args));
    }

    public Pair<String, List<Object>> prepareQuery(QueryDefinition definition, Map<String, Object> map) {
        // Spring's parser lists one name per placeholder occurrence, so ":a ... :a" yields the
        // names [a, a].
        ParsedSqlAccessor parsedSqlAccessor = new ParsedSqlAccessor(NamedParameterUtils.parseSqlStatement(definition.getSql()));
        // If the definition declares a name twice, the first declaration is kept.
        Map<String, QueryParam> paramsByName = definition.getQueryParams().stream()
                .collect(Collectors.toMap(QueryParam::getName, o -> o, (o1, o2) -> o1));

        parsedSqlAccessor.getParameterNames().stream().forEach(p -> {
                    // A key present with a null value counts as supplied, so it passes this check
                    // and binds null.
                    if (!map.containsKey(p)) {
                        QueryParam param = paramsByName.get(p);
                        if (param != null && param.isOutParameter()) {
                            // Output parameters need no value from the caller; buildArguments
                            // creates them.
                            return;
                        }
                        // Names used in the SQL but not declared on the definition are always
                        // treated as required.
                        if (param == null || param.isRequired()) {
                            throw new IllegalArgumentException("param:" + p + " is required");
                        }
                    }
                }
        );

        //按照sql中参数出现的顺序构造参数列表，注意此时参数为空的也存在
        List<Object> arguments = buildArguments(parsedSqlAccessor, map, paramsByName);
        //生成jdbc的替换了命名参数的sql
        String jdbcSql = NamedParameterUtils.substituteNamedParameters(parsedSqlAccessor.getParsedSql(), null);
        // With a null parameter source each placeholder becomes a single "?", so "where a = :a and
        // b = :a" becomes "where a = ? and b = ?" with arguments [v, v].
        return Pair.of(jdbcSql, arguments);
    }

    public List<Object> buildArguments(ParsedSqlAccessor parsedSqlAccessor, Map<String, Object> map, Map<String, QueryParam> paramsByName) {
        // One argument per placeholder occurrence, in SQL order, so the list lines up with the "?"
        // positions.
        return parsedSqlAccessor.getParameterNames().stream().map(p -> {
            QueryParam param = paramsByName.get(p);
            //出参
            if (param != null && param.isOutParameter()) {
                int sqlType = param.getColumnSqlType().getVendorTypeNumber();
                // The vendor type number picks both the JDBC type and the mapped Java class of the
                // cursor.
                return new CursorOutParameter(param.getName(), sqlType, JdbcTypeMapper.toJavaClassByVendorType(sqlType), mapListHandler);
            }
            // Optional parameters the caller left out bind null here.
            return map.get(p);
        }).collect(Collectors.toList());
    }
}

/*
 * Runs a stored query definition against caller-supplied variables. validateAndAssembleParams
 * rejects missing required parameters, replaces the :name placeholders with ? and builds the
 * positional list, turning declared out parameters into dbutils out parameters. query then adds
 * sorting and, for paged definitions, runs a count before an optionally limited select. Unpaged
 * definitions either call a procedure or run a plain select.
 */
package cn.calrania.rsq.service;

import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.domain.pg.QueryDefinition;
import cn.calrania.rsq.model.QueryParam;
import cn.calrania.rsq.model.QueryType;
import cn.calrania.rsq.util.SqlTypeMap;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.NamedOutParameter;
import org.apache.commons.dbutils.OutParameter;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSqlWrapper;
import org.springframework.stereotype.Component;

@Component
public class SqlQueryService {

    @Autowired
    QueryRunnerService queryRunnerService;

    @Autowired
    protected MapListHandler mapListHandler;


    /**
     * query sql with full sql
     *
     * @param queryDefinition sql definition
     * @param vars sql params
     * @param pageable page
     * @return api result
     * @throws SQLException
     */
    public ApiResult query(QueryDefinition queryDefinition, Map<String, Object> vars, Pageable pageable) throws SQLException {
        //use full sql
        Pair<String,List<Object>> pair = validateAndAssembleParams(queryDefinition,vars);
        // This SQL has its placeholders replaced but has no ORDER BY yet. The count and any call
        // use this form.
        String sqlToUse = pair.getLeft();
        List<Object> params = pair.getRight();
        //order by
        String finalSql = queryDefinition.generateSortSql(sqlToUse, pageable.getSort());
        //paged
        if (queryDefinition.isPaged()) {
            // Counting the unsorted SQL avoids an ORDER BY inside the count subquery.
            long count = queryRunnerService.count(sqlToUse, params);
            // When nothing matches, the method returns early and skips the data query.
            if (count <= 0) {
                return ApiResult.success(Page.empty());
            }
            // An unpaged Pageable on a paged definition returns all rows, still wrapped in a page
            // with the total count.
            if (pageable.isPaged()) {
                 finalSql = queryDefinition.getSqlDialect().assembleLimitSql(finalSql, pageable);
            }
            List<Map<String, Object>> data = queryRunnerService.select(finalSql, params);
            return ApiResult.success(new PageImpl<>(data, pageable, count));
        } else {
            // A call ignores the requested sort and runs the SQL before the ORDER BY is added.
            List<Map<String, Object>> data = QueryType.CALL == queryDefinition.getQueryType() ? queryRunnerService.call(sqlToUse,
                    params) : queryRunnerService.select(finalSql, params);
            return ApiResult.success(data);
        }
    }


    /**
     * validate input params and assemble actual sql parameters
     *
     * @param queryDefinition  sql definition
     * @param vars params extracted from input
     * @return valid sql and params
     */
    public Pair<String,List<Object>> validateAndAssembleParams(QueryDefinition queryDefinition, Map<String,Object> vars){

        // Parses the named-parameter SQL once, and the same parse feeds both validation and
        // parameter building.
        ParsedSqlWrapper parsedSql = new ParsedSqlWrapper(NamedParameterUtils.parseSqlStatement(queryDefinition.getSql()));

        // If two declared params share a name, the first one wins.
        Map<String,QueryParam> paramMap = queryDefinition.getQueryParams().stream().collect(Collectors.toMap(QueryParam::getName,
                c->c,(e1,e2)->e1));

        //check required parameter
        parsedSql.getParameterNames().stream().forEach(param->{
            // A name that is absent from vars passes only if it is declared as an out parameter or
            // as not required. An optional one is then bound as null.
            if (!vars.containsKey(param)){
                QueryParam queryParam = paramMap.get(param);
                if (queryParam != null && queryParam.isOutParameter()){
                    return;
                }
                if (queryParam != null && !queryParam.isRequired()) {
                    return;
                }
                throw new IllegalArgumentException("param:"+param+" is required");
            }
        });

        // With no parameter source, each named placeholder becomes a single ?, in the same order
        // as getParameterNames.
        String sqlToUse = NamedParameterUtils.substituteNamedParameters(parsedSql.getOrigin(), null);
        List<Object> params =  buildSqlParameterList(parsedSql,vars,paramMap);

        return  Pair.of(sqlToUse,params);

    }

    /**
     * Produces one value for each parameter name, in placeholder order, so the positions match the
     * ? markers. Names that are not declared are bound straight from vars.
     */
    public  List<Object> buildSqlParameterList(ParsedSqlWrapper parsedSql,Map<String,Object> vars, Map<String,QueryParam> paramMap) {
        return parsedSql.getParameterNames().stream().map(param->{
            QueryParam queryParam = paramMap.get(param);
            if (queryParam !=null && queryParam.isOutParameter()){
                // An out parameter must have a columnSqlType. Its vendor number sets both the JDBC
                // type and, through SqlTypeMap, the Java class of the value read back.
                int sqlType = queryParam.getColumnSqlType().getVendorTypeNumber();
                OutParameter outParameter = new NamedOutParameter(queryParam.getName(), sqlType,
                        SqlTypeMap.toJavaClass(sqlType), mapListHandler);
                return outParameter;
            }
            return vars.get(param);
        }).collect(Collectors.toList());
    }
}

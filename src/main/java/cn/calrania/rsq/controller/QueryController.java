/*
 * Runs a stored query by its id. The definition is loaded first, and its auth infos are checked by
 * QueryAuthenticator. Request parameters are then converted into typed values for each input
 * parameter, and SqlQueryService executes the query with the paging from the request. An unknown
 * id returns a failed ApiResult instead of throwing.
 */
package cn.calrania.rsq.controller;

import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.component.security.QueryAuthenticator;
import cn.calrania.rsq.domain.pg.QueryDefinition;
import cn.calrania.rsq.model.ColumnJavaType;
import cn.calrania.rsq.service.QueryDefinitionService;
import cn.calrania.rsq.service.SqlQueryService;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/query")
public class QueryController {

    @Autowired
    QueryDefinitionService queryDefinitionService;

    @Autowired
    SqlQueryService queryService;

    @Autowired
    QueryAuthenticator queryAuthenticator;

    @GetMapping("/{queryId}")
    public ApiResult queryByQueryId(@PathVariable String queryId, Pageable pageable, HttpServletRequest request) throws SQLException {
        QueryDefinition queryDefinition = queryDefinitionService.findByQueryId(queryId);
        if (queryDefinition == null) {
            return ApiResult.fail("query definition not found");
        }
        // Authentication runs before any request parameter is read or converted.
        queryAuthenticator.check(queryDefinition.getAuthInfos());
        Map<String, Object> vars = null;
        Map<String, String[]> requestParameterMap = request.getParameterMap();
        try {
            // Builds the variable map from input parameters only, skipping out parameters. For
            // example, a required id and an optional name, called with ?id=7, give id mapped to
            // its converted value and name mapped to null.
            vars = queryDefinition.getQueryParams()
                    .stream()
                    .filter(e -> !e.isOutParameter())
                    .collect(HashMap::new,
                            (map, param) -> {
                                if (requestParameterMap.containsKey(param.getName())) {
                                    // getParameter returns the first value when the parameter is
                                    // repeated.
                                    String value = request.getParameter(param.getName());
                                    ColumnJavaType columnJavaType = ColumnJavaType.getMatchType(param.getColumnSqlType());
                                    Object typed = columnJavaType.toJavaType(value);
                                    map.put(param.getName(), typed);
                                } else {
                                    if (param.isRequired()) {
                                        throw new IllegalArgumentException("缺少参数:" + param.getName());
                                    } else {
                                        // An absent optional parameter is still put with a null
                                        // value, so its key is present for the query service.
                                        map.put(param.getName(), null);
                                    }
                                }
                            },
                            HashMap::putAll);
        } catch (Exception e) {
            // Every exception from the stream ends up here, including the missing-parameter one
            // above. It is rethrown with the type-conversion message and the original as its
            // cause.
            throw new IllegalArgumentException("参数类型转换出错，请确认参数类型是否匹配", e);
        }
        ApiResult result = queryService.query(queryDefinition, vars, pageable);
        return result;
    }
}

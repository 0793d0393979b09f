package cn.calrania.rsq.controller;

import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.component.security.AuthPolicyDispatcher;
import cn.calrania.rsq.domain.pg.QueryDefinition;
import cn.calrania.rsq.model.ColumnJavaType;
import cn.calrania.rsq.service.QueryDefinitionService;
import cn.calrania.rsq.service.QueryExecutionService;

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
    QueryExecutionService queryService;

    @Autowired
    AuthPolicyDispatcher queryAuthenticator;

    @GetMapping("/{queryId}")
    public ApiResult queryByQueryId(@PathVariable String queryId, Pageable pageable, HttpServletRequest request) throws SQLException {
        QueryDefinition queryDefinition = queryDefinitionService.findByQueryId(queryId);
        if(queryDefinition==null){
            return ApiResult.fail("query definition not found");
        }
        queryAuthenticator.authorize(queryDefinition.getAuthInfos());
        Map<String, Object> paramsMap = null;

        Map<String, String[]> requestParamsMap = request.getParameterMap();
        try{
            paramsMap = queryDefinition.getQueryParams().stream()
                    .filter(e -> !e.isOutParameter())
                    .collect(HashMap::new, (map, param) -> {
                        if (requestParamsMap.containsKey(param.getName())) {
                            String value = request.getParameter(param.getName());

                            Object obj = ColumnJavaType.getMatchType(param.getColumnSqlType())
                                    .toJavaType(value);

                            map.put(param.getName(), obj);

                        } else if (param.isRequired()) {
                            throw new IllegalArgumentException("缺少参数:" + param.getName());
                        } else {
                            map.put(param.getName(), null);
                        }
                    }, HashMap::putAll);
        }catch (Exception e){
            throw new IllegalArgumentException("参数类型转换出错，请确认参数类型是否匹配",e);
        }


        return queryService.execute(queryDefinition, paramsMap,pageable);
    }






}

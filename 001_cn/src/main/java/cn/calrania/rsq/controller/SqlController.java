package cn.calrania.rsq.controller;

import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.config.CalciteConfig;
import cn.calrania.rsq.domain.pg.QueryDefinition;

import java.sql.JDBCType;
import java.util.List;

import org.apache.calcite.sql.advise.SqlAdvisor;
import org.apache.calcite.sql.validate.SqlMoniker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rsq-sql")
public class SqlController {

    @Autowired
    SqlAdvisor sqlAdvisor;


    @GetMapping("/validate")
    public ApiResult<List<SqlAdvisor.ValidateErrorInfo>> validateSql(@RequestBody QueryDefinition queryDefinition) {
        List<SqlAdvisor.ValidateErrorInfo> errorInfos = sqlAdvisor.validate(queryDefinition.getSql());
        return ApiResult.success(errorInfos);
    }


    @GetMapping("/suggest")
    public ApiResult<List<SqlMoniker>> sqlSuggest(@RequestBody QueryDefinition queryDefinition, int cursor) {
        return ApiResult.success(sqlAdvisor.getCompletionHints(queryDefinition.getSql(), cursor, CalciteConfig.REPLACED));
    }


    @GetMapping("/jdbc-types")
    public ApiResult<JDBCType[]> getJdbcTypes(){
        return ApiResult.success(JDBCType.values());
    }
}

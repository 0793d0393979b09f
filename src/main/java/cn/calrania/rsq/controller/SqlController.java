/*
 * Exposes Calcite's SqlAdvisor for editing query SQL: it validates a statement, gives completion
 * hints at a cursor position, and lists the JDBC type names. The SQL is taken from the sql field
 * of a posted QueryDefinition.
 */
package cn.calrania.rsq.controller;

import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.component.security.auth.UrlAuth;
import cn.calrania.rsq.component.security.auth.UrlAuthRole;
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
    @UrlAuth(role = UrlAuthRole.USER)
    public ApiResult<List<SqlAdvisor.ValidateErrorInfo>> validateSql(
            @RequestBody QueryDefinition queryDefinition) {
        List<SqlAdvisor.ValidateErrorInfo> result = sqlAdvisor.validate(queryDefinition.getSql());
        return ApiResult.success(result);
    }

    @GetMapping("/suggest")
    @UrlAuth(role = UrlAuthRole.USER)
    public ApiResult<List<SqlMoniker>> sqlSuggest(@RequestBody QueryDefinition queryDefinition, int cursor) {
        // cursor is a character offset into the SQL. CalciteConfig.REPLACED is passed as Calcite's
        // output array for the word being replaced.
        List<SqlMoniker> result = sqlAdvisor.getCompletionHints(queryDefinition.getSql(), cursor, CalciteConfig.REPLACED);
        return ApiResult.success(result);
    }

    @GetMapping("/jdbc-types")
    public ApiResult<JDBCType[]> getJdbcTypes() {
        return ApiResult.success(JDBCType.values());
    }
}

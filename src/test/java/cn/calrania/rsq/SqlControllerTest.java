/*
 * Exercises the SQL validation, completion and JDBC type endpoints over MockMvc with a freshly
 * logged-in USER cookie, sending the SQL as a JSON body on GET requests through call. setUp makes
 * sure the rsq_test_tool table exists, and the checks rely on its lower-case name and its id and
 * name columns being visible to the endpoints.
 */
package cn.calrania.rsq;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.calrania.rsq.config.CalciteConfig;

import java.sql.JDBCType;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/**
 * /rsq-sql on a table of the rsq database (lower case, as PostgreSQL stores names).
 */
class SqlControllerTest extends RsqTestBase {

    /**
     * Cookie of a new USER account created before each test.
     */
    Cookie user;

    @BeforeEach
    void createTable() throws Exception {
        // if not exists lets the table persist across tests and runs; nothing in these tests
        // inserts rows, since only its names matter.
        jdbcTemplate.execute("create table if not exists rsq_test_tool(id int, name varchar(20))");
        user = login(newUser("USER").getLoginId(), "pw");
    }

    ResultActions call(String path, String sql) throws Exception {
        // The SQL is put into the JSON unescaped, so it must not contain double quotes or
        // backslashes.
        return mockMvc.perform(get(path).cookie(user).contentType(MediaType.APPLICATION_JSON).content("{\"sql\":\"" + sql + "\"}"));
    }

    @Test
    void validateReportsUnknownNamesAndBadSyntaxWithPosition() throws Exception {
        // Upper-case names still resolve against the lower-case table, so validation answers
        // success with an empty list.
        call("/rsq-sql/validate", "select NAME, Id from RSQ_TEST_TOOL where id = 1")
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.data[0]").doesNotExist());
        // Reported names are upper-cased, and startColumnNum counts from 1: select and a space
        // fill columns 1 to 7, so nme starts at 8.
        call("/rsq-sql/validate", "select nme from rsq_test_tool")
                .andExpect(jsonPath("$.data[0].message").value("Column 'NME' not found in any table"))
                .andExpect(jsonPath("$.data[0].startColumnNum").value(8));
        // An unknown table yields the column error, not a table error.
        call("/rsq-sql/validate", "select id from rsq_no_such_table")
                .andExpect(jsonPath("$.data[0].message").value("Column 'ID' not found in any table"));
        call("/rsq-sql/validate", "select from where")
                .andExpect(jsonPath("$.data[0].message", startsWith("Encountered \"from\" at line 1, column 8")));
        // the schema's names are shown to logged-in users only
        mockMvc.perform(get("/rsq-sql/validate").contentType(MediaType.APPLICATION_JSON).content("{\"sql\":\"select 1\"}"))
                .andExpect(status().isUnauthorized());
        mockMvc.perform(get("/rsq-sql/suggest?cursor=0").contentType(MediaType.APPLICATION_JSON).content("{\"sql\":\"s\"}"))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void suggestHintsTablesAndColumns() throws Exception {
        String partialTable = "select * from rsq_test_to";
        // cursor is the length of the text, so completion runs at its very end, right after the
        // partial name.
        call("/rsq-sql/suggest?cursor=" + partialTable.length(), partialTable)
                .andExpect(jsonPath("$.data[*].fullyQualifiedNames[1]", hasItem("rsq_test_tool")));
        // The partial word at the cursor is recorded in the static CalciteConfig.REPLACED array,
        // so this check must follow the suggest call.
        assertThat(CalciteConfig.REPLACED[0]).isEqualTo("rsq_test_to");
        String afterWhere = "select * from rsq_test_tool where ";
        // After where and a trailing space, the COLUMN suggestions include both columns of the
        // table.
        call("/rsq-sql/suggest?cursor=" + afterWhere.length(), afterWhere)
                .andExpect(jsonPath("$.data[?(@.type == 'COLUMN')].fullyQualifiedNames[0]", hasItems("id", "name")));
    }

    @Test
    void jdbcTypesListsEveryJdbcType() throws Exception {
        // No cookie is sent: the type list is open, and it has one entry per java.sql.JDBCType
        // constant.
        mockMvc.perform(get("/rsq-sql/jdbc-types"))
                .andExpect(jsonPath("$.data.length()").value(JDBCType.values().length));
    }
}

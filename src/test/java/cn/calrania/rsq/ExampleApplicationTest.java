/*
 * Smoke tests of the running example application through the mockMvc inherited from RsqTestBase:
 * one checks the JSON wrapper of a successful GET, and the other checks that a rejected HTTP
 * method still comes back in that wrapper.
 */
package cn.calrania.rsq;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

/**
 * The example host application starts with @EnableRestSqlQuery against PostgreSQL.
 */
class ExampleApplicationTest extends RsqTestBase {

    @Test
    void startsAndServesJdbcTypes() throws Exception {
        mockMvc.perform(get("/rsq-sql/jdbc-types"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.data[0]").value("BIT"));
    }

    /**
     * Only GET is mapped for this path, so a PUT must be turned into a 405 whose body still
     * carries success false.
     */
    @Test
    void unsupportedMethodAnswers405AsApiResult() throws Exception {
        mockMvc.perform(put("/rsq-sql/jdbc-types"))
                .andExpect(status().isMethodNotAllowed())
                .andExpect(jsonPath("$.success").value(false));
    }
}

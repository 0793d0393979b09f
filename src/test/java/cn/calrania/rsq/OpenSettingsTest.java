package cn.calrania.rsq;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;

/**
 * The example with rsq.auth.enabled=false.
 */
@TestPropertySource(properties = {"rsq.auth.enabled=false"})
class OpenSettingsTest extends RsqTestBase {

    @Test
    void authDisabledOpensGuardedUrls() throws Exception {
        mockMvc.perform(post("/rsq-user").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"Open\",\"loginId\":\"" + unique("open") + "\",\"password\":\"pw\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.createdBy").value("anonymous"));
    }
}

/*
 * Runs the example with authentication switched off and both tokens left empty, checking that
 * guarded URLs open up while deploy and export stay closed.
 */
package cn.calrania.rsq;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.TestPropertySource;

/**
 * The example with rsq.auth.enabled=false and no deploy or download token.
 */
@TestPropertySource(properties = {"rsq.auth.enabled=false", "rsq.deploy.token=", "rsq.download.token="})
class OpenSettingsTest extends RsqTestBase {

    // No cookie is sent, yet the user endpoint accepts the post, and the saved record reports
    // anonymous as its creator.
    @Test
    void authDisabledOpensGuardedUrls() throws Exception {
        mockMvc.perform(post("/rsq-user").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"Open\",\"loginId\":\"" + unique("open") + "\",\"password\":\"pw\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.createdBy").value("anonymous"));
    }

    // An empty deployToken that equals the empty setting is still rejected with the token message,
    // so an unset token turns deploy off whatever the uploaded file holds.
    @Test
    void unsetTokensTurnDeployAndExportOff() throws Exception {
        mockMvc.perform(multipart("/rsq-deploy").file(new MockMultipartFile("file", "defs.yaml", null, new byte[0]))
                        .param("deployToken", ""))
                .andExpect(jsonPath("$.message").value("invalid deploy token"));
        // Export reports the same refusal through status 403 rather than through a message in the
        // body.
        mockMvc.perform(get("/rsq-export?downloadToken=")).andExpect(status().isForbidden());
    }
}

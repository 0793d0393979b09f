/*
 * Deploys query definitions as YAML text or zipped YAML files to the multipart deploy endpoint and
 * reads them back through the export endpoint, the query endpoint and direct reads of
 * rsq_query_definition. yaml builds one document per definition, zip packs name and content pairs,
 * and deploy adds the token as a form parameter. The tests check insert and in-place update,
 * default auth infos, refusals of bad input, and that an export deploys back to the same text.
 */
package cn.calrania.rsq;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

/**
 * POST /rsq-deploy and GET /rsq-export with the example's tokens.
 */
class YamlDeployTest extends RsqTestBase {

    /**
     * Must equal the deploy token the example application is configured with; the export helper
     * passes its download token inline the same way.
     */
    static final String DEPLOY_TOKEN = "change-me-deploy";

    /**
     * Each document starts with ---, so several can be concatenated into one file; sql is written
     * raw, so a value with YAML-special text must come already quoted from the caller.
     */
    static String yaml(String queryId, String sql) {
        return "---\nqueryId: " + queryId + "\nsql: " + sql + "\nsqlDialect: POSTGRES95\nqueryType: SELECT\n";
    }

    ResultActions deploy(String fileName, byte[] content, String token) throws Exception {
        return mockMvc.perform(multipart("/rsq-deploy").file(new MockMultipartFile("file", fileName, "application/octet-stream", content))
                .param("deployToken", token));
    }

    ResultActions deploy(String fileName, String content) throws Exception {
        return deploy(fileName, content.getBytes(StandardCharsets.UTF_8), DEPLOY_TOKEN);
    }

    /**
     * Arguments alternate entry name and content, so an odd count fails with an index error at the
     * last name. Closing the ZipOutputStream in try-with-resources finishes the archive before the
     * bytes are taken.
     */
    static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * queryForObject throws when no row matches, so a missing definition fails the test here
     * rather than returning null.
     */
    Long idOf(String queryId) {
        return jdbcTemplate.queryForObject("select id from rsq_query_definition where query_id = ?", Long.class, queryId);
    }

    @Test
    void yamlDeployCreatesThenUpdatesInPlaceWithDefaultAuthInfos() throws Exception {
        String one = unique("y1");
        String two = unique("y2");
        String authInfos = "authInfos:\n  - queryAuthType: USER_TOKEN\n";
        // The authInfos lines follow the second document, so only two carries USER_TOKEN; one has
        // none and receives the default IP_ADDRESS entry.
        deploy("defs.yaml", yaml(one, "select 1 as n") + yaml(two, "select 2 as n") + authInfos)
                .andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[0].authInfos[0].queryAuthType").value("IP_ADDRESS"))
                .andExpect(jsonPath("$.data[1].authInfos[0].queryAuthType").value("USER_TOKEN"));
        Long id = idOf(one);
        // Redeploying one from a .yml file keeps its row id, so it updates rather than inserts,
        // and the new sql answers 11.
        deploy("defs.yml", yaml(one, "select 11 as n")).andExpect(jsonPath("$.success").value(true));
        assertThat(idOf(one)).isEqualTo(id);
        mockMvc.perform(get("/query/" + one)).andExpect(jsonPath("$.data[0].n").value(11));
        // A forwarded address under 10.99 hits the default IP rule and is refused with 400.
        mockMvc.perform(get("/query/" + one).header("X-Forwarded-For", "10.99.0.1")).andExpect(status().isBadRequest());
    }

    @Test
    void zipDeploysEveryYamlInItsFolders() throws Exception {
        String one = unique("z1");
        String two = unique("z2");
        // Entries in nested folders and with either .yaml or .yml are all deployed.
        deploy("defs.zip", zip("a/one.yaml", yaml(one, "select 1"), "a/b/two.yml", yaml(two, "select 2")), DEPLOY_TOKEN)
                .andExpect(jsonPath("$.data.length()").value(2));
        assertThat(idOf(two)).isNotNull();
    }

    @Test
    void deployRefusesBadTokenTypeDocumentAndZipPath() throws Exception {
        String queryId = unique("bad");
        String file = yaml(queryId, "select 1");
        deploy("defs.yaml", file.getBytes(StandardCharsets.UTF_8), "wrong")
                .andExpect(jsonPath("$.message").value("invalid deploy token"));
        // Leaving out the deployToken parameter answers 400.
        mockMvc.perform(multipart("/rsq-deploy").file(new MockMultipartFile("file", "defs.yaml", null, file.getBytes())))
                .andExpect(status().isBadRequest());
        deploy("defs.txt", file).andExpect(jsonPath("$.message").value("unsupported file type"));
        // A second document with a blank queryId, or one lacking sqlDialect, rejects the whole
        // file: the count below shows the valid first document was never saved.
        deploy("defs.yaml", file + yaml(" ", "select 1")).andExpect(status().isBadRequest());
        deploy("defs.yaml", file + "---\nqueryId: " + unique("nodialect") + "\nsql: select 1\nqueryType: SELECT\n")
                .andExpect(status().isBadRequest());
        assertThat(jdbcTemplate.queryForObject("select count(*) from rsq_query_definition where query_id = ?",
                Integer.class, queryId)).isZero();

        String outside = unique("rsq-outside") + ".yaml";
        // A zip entry whose path climbs out of the extraction folder fails with 500 and a message,
        // and no file of that name appears in the temporary directory.
        deploy("evil.zip", zip("../" + outside, file), DEPLOY_TOKEN)
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message", containsString("outside of the target dir")));
        assertThat(new File(System.getProperty("java.io.tmpdir"), outside)).doesNotExist();
    }

    @Test
    void exportAnswersYamlThatDeploysBackUnchanged() throws Exception {
        String queryId = unique("e");
        // The sql is a double-quoted YAML scalar with an escaped newline, so the stored text spans
        // two lines.
        deploy("defs.yaml", yaml(queryId, "\"select 1\\nas one\"") + "authInfos:\n  - queryAuthType: USER_TOKEN\n");
        String exported = export();
        // Audit and internal fields are left out of the export.
        assertThat(exported).doesNotContain("createdBy", "lastModifiedDate", "version", "deleted", "new:");
        deploy("export.yaml", exported).andExpect(jsonPath("$.success").value(true));
        // Exporting again after redeploying gives the same document for this query id, still with
        // its auth type and the quoted two-line sql.
        assertThat(document(export(), queryId)).isEqualTo(document(exported, queryId)).contains("USER_TOKEN")
                .contains("\"select 1\\nas one\"");
        mockMvc.perform(get("/rsq-export?downloadToken=wrong")).andExpect(status().isForbidden());
    }

    String export() throws Exception {
        return mockMvc.perform(get("/rsq-export?downloadToken=change-me-download"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    /**
     * Splits the export at document separators and picks the first one holding the query id in
     * double quotes, as the export writes it; orElseThrow fails the test when none does.
     */
    static String document(String yaml, String queryId) {
        return Arrays.stream(yaml.split("---\n")).filter(doc -> doc.contains("\"" + queryId + "\"")).findFirst().orElseThrow();
    }
}

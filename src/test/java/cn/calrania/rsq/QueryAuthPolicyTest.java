/*
 * Defines a throwaway query for each policy through the admin definition endpoint, each running
 * select 1 as one, and then calls it with requests that should pass or be refused. define returns
 * the generated queryId. passes expects status 200 and the single row value, and refused expects
 * success false; both hand back the ResultActions so a test can add a check on the message. setUp
 * takes a fresh admin cookie before each test.
 */
package cn.calrania.rsq;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.calrania.rsq.component.security.policy.AppIdKeyPolicy;
import cn.calrania.rsq.domain.pg.AppInfo;
import cn.calrania.rsq.service.AppInfoService;

import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Each auth policy through GET /query/{queryId}: a refused request answers 400.
 */
class QueryAuthPolicyTest extends RsqTestBase {

    @Autowired
    AppInfoService appInfoService;

    /**
     * Set by setUp before every test; define needs it to be allowed to create definitions.
     */
    Cookie admin;

    @BeforeEach
    void setUp() throws Exception {
        admin = adminCookie();
    }

    /**
     * authInfos is spliced into the body as raw JSON, so callers pass an array literal, and an
     * empty array gives a query with no policy.
     */
    String define(String authInfos) throws Exception {
        String queryId = unique("auth");
        mockMvc.perform(post("/rsq-query-definition").cookie(admin).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"queryId\":\"" + queryId + "\",\"sql\":\"select 1 as one\",\"sqlDialect\":\"POSTGRES95\","
                                + "\"queryType\":\"SELECT\",\"authInfos\":" + authInfos + "}"))
                .andExpect(jsonPath("$.success").value(true));
        return queryId;
    }

    ResultActions passes(MockHttpServletRequestBuilder request) throws Exception {
        // data[0].one is the column of the first row, which is 1 for select 1 as one.
        return mockMvc.perform(request).andExpect(status().isOk()).andExpect(jsonPath("$.data[0].one").value(1));
    }

    ResultActions refused(MockHttpServletRequestBuilder request) throws Exception {
        return mockMvc.perform(request).andExpect(status().isBadRequest()).andExpect(jsonPath("$.success").value(false));
    }

    @Test
    void ipAddressWhiteAndBlackLists() throws Exception {
        String white = "/query/" + define("[{\"queryAuthType\":\"IP_ADDRESS\",\"ipAddressWhite\":true,\"ipAddressPatterns\":[\"10.20.*\"]}]");
        passes(get(white).header("X-Forwarded-For", "10.20.3.4, 10.0.0.1"));
        refused(get(white).header("X-Forwarded-For", "10.21.3.4"));
        String black = "/query/" + define("[{\"queryAuthType\":\"IP_ADDRESS\",\"ipAddressPatterns\":[\"10.20.*\"]}]");
        refused(get(black).header("X-Forwarded-For", "10.20.3.4"));
        passes(get(black).header("X-Forwarded-For", "10.21.3.4"));
    }

    @Test
    void appIdKeyChecksAppIdsSignAndTimestamp() throws Exception {
        AppInfo app = new AppInfo();
        app.setAppId(unique("app"));
        app.setAppKey("key-" + app.getAppId());
        appInfoService.save(app);
        // unknown-app is allowed by the policy but has no saved AppInfo, which separates the
        // unknown appId answer from the appId not allowed answer given for other.
        String queryId = define("[{\"queryAuthType\":\"APP_ID_KEY\",\"validateSign\":true,\"appIds\":[\"" + app.getAppId()
                + "\",\"unknown-app\"]}]");
        // The debug endpoint answers a one-entry map from a timestamp to the sign for it, so the
        // only key is the timestamp to send.
        String answer = mockMvc.perform(get("/rsq-debug/sign?queryId=" + queryId + "&appKey=" + app.getAppKey()).cookie(admin))
                .andReturn().getResponse().getContentAsString();
        Map<String, String> pair = JsonPath.read(answer, "$.data");
        String timestamp = pair.keySet().iterator().next();
        String url = "/query/" + queryId + "?timestamp=" + timestamp;

        passes(get(url + "&appId=" + app.getAppId() + "&sign=" + pair.get(timestamp)));
        refused(get(url + "&appId=" + app.getAppId() + "&sign=bad")).andExpect(jsonPath("$.message").value("invalid sign"));
        refused(get(url + "&appId=unknown-app&sign=" + pair.get(timestamp))).andExpect(jsonPath("$.message").value("unknown appId"));
        refused(get(url + "&appId=other&sign=" + pair.get(timestamp))).andExpect(jsonPath("$.message").value("appId not allowed"));
        // The sign is computed correctly with the real key for a time 61,000 ms older than the
        // issued one, so only its age can cause the refusal.
        long old = Long.parseLong(timestamp) - 61_000;
        refused(get("/query/" + queryId + "?timestamp=" + old + "&appId=" + app.getAppId()
                + "&sign=" + AppIdKeyPolicy.generateSign(app.getAppKey(), queryId, old)))
                .andExpect(jsonPath("$.message").value("timestamp expired"));
    }

    @Test
    void userTokenNeedsLoggedInCookie() throws Exception {
        // The cookie comes from logging in as a freshly created USER with password pw.
        String url = "/query/" + define("[{\"queryAuthType\":\"USER_TOKEN\"}]");
        passes(get(url).cookie(login(newUser("USER").getLoginId(), "pw")));
        refused(get(url));
    }

    @Test
    void basicAuthNeedsUserAndPassword() throws Exception {
        String url = "/query/" + define("[{\"queryAuthType\":\"BASIC_AUTH\"}]");
        String loginId = newUser("USER").getLoginId();
        passes(get(url).header(HttpHeaders.AUTHORIZATION, basic(loginId + ":pw")));
        refused(get(url).header(HttpHeaders.AUTHORIZATION, basic(loginId + ":wrong")));
        refused(get(url));
    }

    /**
     * Builds the Authorization header value: the UTF-8 bytes of loginId:password, Base64-encoded
     * after the Basic scheme name.
     */
    static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void noAuthInfosRunForAnyoneAndSeveralAllRun() throws Exception {
        passes(get("/query/" + define("[]")));
        String url = "/query/" + define("[{\"queryAuthType\":\"IP_ADDRESS\",\"ipAddressWhite\":true,\"ipAddressPatterns\":[\"10.20.*\"]},"
                + "{\"queryAuthType\":\"USER_TOKEN\"}]");
        Cookie user = login(newUser("USER").getLoginId(), "pw");
        // With two policies, each must hold: the matching IP alone is refused, the logged-in
        // cookie alone is refused, and only both together pass.
        refused(get(url).header("X-Forwarded-For", "10.20.3.4"));
        refused(get(url).cookie(user));
        passes(get(url).header("X-Forwarded-For", "10.20.3.4").cookie(user));
    }
}

/*
 * Covers login, logout, account creation and deletion, and the URL guard, through MockMvc and
 * through direct JDBC reads of rsq_user_account and rsq_login_token. Accounts come from newUser
 * with password pw, the token travels as the rqlToken cookie, and guarded calls answer 401 without
 * a live token and 403 when the account lacks the role. One test builds UrlAuthInterceptor by hand
 * to check its decisions outside the request pipeline.
 */
package cn.calrania.rsq;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.head;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.calrania.rsq.RsqProperties;
import cn.calrania.rsq.component.security.UrlAuthInterceptor;
import cn.calrania.rsq.domain.pg.UserAccount;

import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.servlet.HandlerMapping;

class UserControllerTest extends RsqTestBase {

    /**
     * Used only to build and wire the interceptor by hand.
     */
    @Autowired
    ApplicationContext context;

    /**
     * Posts account JSON to the create endpoint; callers add the cookie, or leave it out to test
     * the guard.
     */
    private MockHttpServletRequestBuilder createUser(String json) {
        return post("/rsq-user").contentType(MediaType.APPLICATION_JSON).content(json);
    }

    @Test
    void loginAnswersTokenAndCookieAndTracesTheLogin() throws Exception {
        UserAccount user = newUser("USER");
        // The cookie lives seven days, 7 times 24 times 3600 or 604800 seconds, and is httpOnly
        // for the whole site.
        String token = mockMvc.perform(loginRequest(user.getLoginId(), "pw"))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(cookie().httpOnly("rqlToken", true))
                .andExpect(cookie().path("rqlToken", "/"))
                .andExpect(cookie().maxAge("rqlToken", 7 * 24 * 3600))
                .andReturn().getResponse().getCookie("rqlToken").getValue();
        assertThat(token).isNotBlank();
        // The fresh account has logged in once, so the counter reads 1 and the last login date is
        // set.
        Map<String, Object> row = jdbcTemplate.queryForMap(
                "select login_count, last_login_date from rsq_user_account where login_id = ?", user.getLoginId());
        assertThat(row.get("login_count")).isEqualTo(1);
        assertThat(row.get("last_login_date")).isNotNull();
    }

    @Test
    void loginRefusesWrongPasswordUnknownUserAndLockedAccount() throws Exception {
        UserAccount user = newUser("USER");
        // A wrong password and an unknown login id get the same message, so the reply does not
        // tell which one failed.
        mockMvc.perform(loginRequest(user.getLoginId(), "wrong"))
                .andExpect(jsonPath("$.message").value("user or password not correct"));
        mockMvc.perform(loginRequest(unique("nobody"), "pw"))
                .andExpect(jsonPath("$.message").value("user or password not correct"));
        // With the right password a locked account gets its own message.
        user.setLocked(true);
        userService.save(user);
        mockMvc.perform(loginRequest(user.getLoginId(), "pw"))
                .andExpect(jsonPath("$.message").value("account is locked"));
    }

    @Test
    void adminCreatesUserWithHashedPasswordDefaultRoleAndAudit() throws Exception {
        UserAccount adminAccount = newUser("USER", "ADMIN");
        // Saved from the test, outside any request, so the audit creator is anonymous; an account
        // made through the endpoint records the admin's login id instead.
        assertThat(adminAccount.getCreatedBy()).isEqualTo("anonymous");
        Cookie admin = login(adminAccount.getLoginId(), "pw");
        String loginId = unique("new");
        // The reply carries the default USER role and no field or value containing password.
        mockMvc.perform(createUser("{\"name\":\"New\",\"loginId\":\"" + loginId + "\",\"password\":\"secret\"}").cookie(admin))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.data.roles[0]").value("USER"))
                .andExpect(jsonPath("$.data.createdBy").value(adminAccount.getLoginId()))
                .andExpect(content().string(not(containsString("password"))));
        UserAccount saved = userService.findByLoginId(loginId);
        assertThat(passwordEncoder.matches("secret", saved.getPassword())).isTrue();
        // The stored password is a bcrypt hash, whose text starts with $2, and it matches the
        // clear secret.
        assertThat(saved.getPassword()).startsWith("$2");
        // each account built without roles has a list of its own
        UserAccount.builder().build().getRoles().add("ADMIN");
        assertThat(UserAccount.builder().build().getRoles()).containsExactly("USER");
        // the new user can log in and reach a USER url
        mockMvc.perform(get("/rsq-query-definition/" + unique("none")).cookie(login(loginId, "secret")))
                .andExpect(status().isOk());

        String blank = unique("blank");
        // A blank name fails the create and nothing is saved under that login id.
        mockMvc.perform(createUser("{\"name\":\" \",\"loginId\":\"" + blank + "\",\"password\":\"secret\"}").cookie(admin))
                .andExpect(jsonPath("$.success").value(false));
        assertThat(userService.findByLoginId(blank)).isNull();
    }

    @Test
    void guardAnswers401WithoutValidTokenAnd403WithoutRole() throws Exception {
        // The login id is fresh, so any refusal comes from the guard and not from a clash.
        String json = "{\"name\":\"X\",\"loginId\":\"" + unique("x") + "\",\"password\":\"pw\"}";
        mockMvc.perform(createUser(json)).andExpect(status().isUnauthorized());
        // A cookie whose token was never issued is treated like no cookie at all.
        mockMvc.perform(createUser(json).cookie(new Cookie("rqlToken", "unknown"))).andExpect(status().isUnauthorized());
        Cookie user = login(newUser("USER").getLoginId(), "pw");
        mockMvc.perform(createUser(json).cookie(user)).andExpect(status().isForbidden());
        // one pattern, several methods: GET needs USER, DELETE needs ADMIN
        String path = "/rsq-query-definition/" + unique("none");
        mockMvc.perform(get(path).cookie(user)).andExpect(status().isOk());
        mockMvc.perform(delete(path).cookie(user)).andExpect(status().isForbidden());
        // POST on the same pattern without a cookie answers 401 before any role matters.
        mockMvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content("{}")).andExpect(status().isUnauthorized());
        // HEAD is served by the GET mapping and guarded as GET
        mockMvc.perform(head("/rsq-query-definition/list")).andExpect(status().isUnauthorized());

        // Moving the token's expiry into the past makes the next guarded call answer 401 with the
        // same cookie.
        jdbcTemplate.update("update rsq_login_token set expire_time = now() - interval '1 minute' where access_token = ?", user.getValue());
        mockMvc.perform(get(path).cookie(user)).andExpect(status().isUnauthorized());
    }

    @Test
    void urlAuthInterceptorGuardsEveryMethodOfOnePatternAndHead() throws Exception {
        // The steps run in this order: construct with the properties, autowire, hand over the
        // context, and only then call onApplicationEvent with null, all before any preHandle.
        UrlAuthInterceptor interceptor = new UrlAuthInterceptor(context.getBean(RsqProperties.class));
        context.getAutowireCapableBeanFactory().autowireBean(interceptor);
        interceptor.setApplicationContext(context);
        interceptor.onApplicationEvent(null);
        for (String method : List.of("GET", "HEAD", "POST", "DELETE")) {
            MockHttpServletRequest request = new MockHttpServletRequest(method, "/rsq-query-definition/x");
            // No dispatch happens here, so the matched pattern a handler mapping would set is put
            // on the request by hand.
            request.setAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE, "/rsq-query-definition/{queryId}");
            MockHttpServletResponse response = new MockHttpServletResponse();
            // With no token, every method including HEAD is refused with false and status 401;
            // as() labels a failure with the method.
            assertThat(interceptor.preHandle(request, response, null)).as(method).isFalse();
            assertThat(response.getStatus()).isEqualTo(401);
        }
    }

    @Test
    void logoutDeletesTokenAndClearsCookie() throws Exception {
        Cookie user = login(newUser("USER").getLoginId(), "pw");
        // Logout answers a cookie with max age 0, which clears it in the client, and deletes the
        // token row.
        mockMvc.perform(post("/rsq-user/logout").cookie(user))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(cookie().maxAge("rqlToken", 0));
        assertThat(jdbcTemplate.queryForObject("select count(*) from rsq_login_token where access_token = ?",
                Integer.class, user.getValue())).isZero();
        mockMvc.perform(get("/rsq-query-definition/" + unique("none")).cookie(user)).andExpect(status().isUnauthorized());
        // Logout without a cookie still succeeds, over GET as well.
        mockMvc.perform(get("/rsq-user/logout")).andExpect(jsonPath("$.success").value(true));
    }

    @Test
    void deletedUserStaysSoftDeletedAndCannotLogIn() throws Exception {
        UserAccount user = newUser("USER");
        // The admin cookie comes from a second, fresh account.
        mockMvc.perform(delete("/rsq-user/" + user.getLoginId()).cookie(adminCookie()))
                .andExpect(jsonPath("$.success").value(true));
        // Deletion sets the deleted flag and keeps the row; login then gets the same message as an
        // unknown user.
        assertThat(jdbcTemplate.queryForObject("select deleted from rsq_user_account where login_id = ?",
                Boolean.class, user.getLoginId())).isTrue();
        mockMvc.perform(loginRequest(user.getLoginId(), "pw"))
                .andExpect(jsonPath("$.message").value("user or password not correct"));
    }
}

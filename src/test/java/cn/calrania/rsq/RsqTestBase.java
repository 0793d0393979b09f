package cn.calrania.rsq;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.calrania.example.ExampleApplication;
import cn.calrania.rsq.domain.pg.UserAccount;
import cn.calrania.rsq.service.UserService;

import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.UUID;

import javax.servlet.http.Cookie;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The example application on the PostgreSQL database rsq, driven through MockMvc. Names made here
 * are unique, so runs do not clash with earlier data. Deployed definitions without auth infos get
 * an IP black list of 10.99.*.
 */
@SpringBootTest(classes = ExampleApplication.class, properties = {
        "rsq.auth.default-auth-infos[0].query-auth-type=IP_ADDRESS",
        "rsq.auth.default-auth-infos[0].ip-address-patterns=10.99.*"})
@AutoConfigureMockMvc
public abstract class RsqTestBase {

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @Autowired
    protected UserService userService;

    @Autowired
    protected PasswordEncoder passwordEncoder;

    protected static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Saves an account with the given roles and password "pw", as the README's first admin is made.
     */
    protected UserAccount newUser(String... roles) {
        String loginId = unique("user");
        UserAccount account = UserAccount.builder().name(loginId).loginId(loginId)
                .password(passwordEncoder.encode("pw")).roles(List.of(roles)).build();
        return userService.save(account);
    }

    protected static MockHttpServletRequestBuilder loginRequest(String loginId, String password) {
        return post("/rsq-user/login").contentType(MediaType.APPLICATION_JSON)
                .content("{\"loginId\":\"" + loginId + "\",\"password\":\"" + password + "\"}");
    }

    protected Cookie login(String loginId, String password) throws Exception {
        String body = mockMvc.perform(loginRequest(loginId, password))
                .andReturn().getResponse().getContentAsString();
        return new Cookie("rqlToken", JsonPath.read(body, "$.data"));
    }

    protected Cookie adminCookie() throws Exception {
        return login(newUser("USER", "ADMIN").getLoginId(), "pw");
    }
}

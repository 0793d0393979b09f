/*
 * Checks a BASIC_AUTH auth info by decoding the Basic Authorization header and verifying its user
 * id and password against the stored user account.
 */
package cn.calrania.rsq.component.security.policy;

import cn.calrania.rsq.component.exception.InvalidAccessException;
import cn.calrania.rsq.domain.pg.UserAccount;
import cn.calrania.rsq.model.QueryAuthInfo;
import cn.calrania.rsq.model.QueryAuthType;
import cn.calrania.rsq.service.UserService;
import cn.calrania.rsq.util.ServletUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * An "Authorization: Basic" header must carry the login id and password of an unlocked user.
 */
@Component
public class BasicAuthPolicy implements AuthPolicy {

    private static final String BASIC = "Basic ";

    @Autowired
    UserService userService;

    @Autowired
    PasswordEncoder passwordEncoder;

    @Override
    public boolean match(QueryAuthType queryAuthType) {
        return QueryAuthType.BASIC_AUTH == queryAuthType;
    }

    @Override
    public void auth(QueryAuthInfo queryAuthInfo) {
        String header = ServletUtil.getRequest().getHeader(HttpHeaders.AUTHORIZATION);
        // The "Basic " prefix is matched case-sensitively and must include the space.
        if (header == null || !header.startsWith(BASIC)) {
            throw new InvalidAccessException("basic authorization required");
        }
        // Base64 text that cannot be decoded makes the decoder throw IllegalArgumentException
        // instead of InvalidAccessException.
        String credentials = new String(Base64.getDecoder().decode(header.substring(BASIC.length()).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        // The split is at the first colon, so a password may contain colons: "alice:pa:ss" gives
        // login "alice" and password "pa:ss". Credentials with no colon skip the lookup.
        UserAccount account = colon < 0 ? null : userService.findByLoginId(credentials.substring(0, colon));
        // An unknown user, a locked account and a wrong password all give the same message. The
        // stored password is compared through the encoder, never as plain text.
        if (account == null || account.isLocked() || !passwordEncoder.matches(credentials.substring(colon + 1), account.getPassword())) {
            throw new InvalidAccessException("user or password not correct");
        }
    }
}

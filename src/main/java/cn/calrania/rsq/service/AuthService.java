/*
 * Resolves a token string to its user account: the token record comes from the cached token
 * service, is rejected when absent or expired, and its login ID then loads the account through the
 * cached user service.
 */
package cn.calrania.rsq.service;

import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.domain.pg.LoginToken;
import cn.calrania.rsq.domain.pg.UserAccount;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthService {

    @Autowired
    UserAccountService userService;

    @Autowired
    LoginTokenService tokenService;

    public ApiResult<UserAccount> authenticate(String token) {
        LoginToken t = tokenService.find(token);
        // Expiry is checked on every call because a cached record is returned as stored, whatever
        // its age.
        if (t == null || t.getExpireTime().isBefore(LocalDateTime.now())) {
            return ApiResult.fail("invalid token");
        }
        if (!t.getAccessToken().equals(token)) {
            return ApiResult.fail("invalid token");
        }
        String loginId = t.getLoginId();
        return ApiResult.success(userService.findByLoginId(loginId));
    }
}

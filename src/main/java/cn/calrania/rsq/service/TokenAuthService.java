/*
 * Checks an access token through TokenService and resolves the owning user account through
 * UserService. It fails with "invalid token" when the token is unknown, has expired or does not
 * match.
 */
package cn.calrania.rsq.service;

import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.domain.pg.LoginToken;
import cn.calrania.rsq.domain.pg.UserAccount;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TokenAuthService {
    @Autowired
    UserService userService;

    @Autowired
    TokenService tokenService;

    public ApiResult<UserAccount> validateToken(String accessToken) {
        LoginToken loginToken = tokenService.find(accessToken);
        // A token fails once its expiry time has passed. The null check must run first so that
        // getExpireTime is not called on null.
        if (loginToken == null || loginToken.getExpireTime().isBefore(LocalDateTime.now())) {
            return ApiResult.fail("invalid token");
        }

        // The stored token must equal the one presented exactly.
        if (loginToken.getAccessToken().equals(accessToken)) {
            String loginId = loginToken.getLoginId();
            // Success is returned even if no account exists for the login id, in which case the
            // result data is null.
            UserAccount authUser = userService.findByLoginId(loginId);
            return ApiResult.success(authUser);
        }
        return ApiResult.fail("invalid token");
    }
}

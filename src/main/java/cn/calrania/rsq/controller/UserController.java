/*
 * Handles login, logout and admin user management. Login checks the account, records the login,
 * and issues a random UUID token that is stored through TokenService and set in the rqlToken
 * cookie. Logout deletes that token and expires the cookie. A created user's password is encoded
 * before saving, and login compares against that encoded value with the same PasswordEncoder.
 */
package cn.calrania.rsq.controller;

import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.component.security.auth.UrlAuth;
import cn.calrania.rsq.component.security.auth.UrlAuthRole;
import cn.calrania.rsq.domain.pg.UserAccount;
import cn.calrania.rsq.model.HttpConstants;
import cn.calrania.rsq.service.TokenService;
import cn.calrania.rsq.service.UserService;
import cn.calrania.rsq.util.ServletUtil;

import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.WebUtils;

@RestController
@RequestMapping("/rsq-user")
public class UserController {

    @Autowired
    PasswordEncoder passwordEncoder;

    @Autowired
    UserService userService;

    @Autowired
    TokenService tokenService;

    @PostMapping("/login")
    public ApiResult login(@RequestBody UserAccount account, HttpServletResponse response) {
        UserAccount userAccount = userService.findByLoginId(account.getLoginId());
        // An unknown login id returns the same message as a wrong password.
        if (userAccount == null) {
            return ApiResult.fail("user or password not correct");
        }
        // Locked accounts are rejected before the password check, so they report locked whatever
        // password is sent.
        if (userAccount.isLocked()) {
            return ApiResult.fail("account is locked");
        }
        boolean match = passwordEncoder.matches(account.getPassword(), userAccount.getPassword());
        if (!match) {
            return ApiResult.fail("user or password not correct");
        }
        // The login is recorded on the entity and saved only after the password matches.
        userAccount.traceLogin();
        userService.save(userAccount);

        // The token goes both into the cookie and into the response body, and TokenService stores
        // it with the login id.
        String token = UUID.randomUUID().toString();
        tokenService.saveToken(userAccount.getLoginId(), token);
        ServletUtil.setCookie("rqlToken", token, HttpConstants.COOKIE_DEFAULT_AGE, response);
        return ApiResult.success(token);
    }

    @RequestMapping(value = "/logout", method = {RequestMethod.GET, RequestMethod.POST})
    public ApiResult logout(HttpServletRequest request, HttpServletResponse response) {
        Cookie tokenCookie = WebUtils.getCookie(request, "rqlToken");
        if (tokenCookie != null) {
            tokenService.delete(tokenCookie.getValue());
        }
        // The cookie is expired even when none was sent, so logout succeeds either way.
        ServletUtil.setCookie("rqlToken", null, HttpConstants.COOKIE_ZERO_AGE, response);
        return ApiResult.success();
    }

    @PostMapping("")
    @UrlAuth(role = UrlAuthRole.ADMIN)
    public ApiResult createUser(@RequestBody UserAccount userAccount) {
        // Encodes the raw password from the request before saving, and login matches against this
        // encoded form.
        userAccount.setPassword(passwordEncoder.encode(userAccount.getPassword()));
        return ApiResult.success(userService.save(userAccount));
    }

    @DeleteMapping("/{loginId}")
    @UrlAuth(role = UrlAuthRole.ADMIN)
    public ApiResult deleteUser(@PathVariable String loginId) {
        userService.delete(loginId);
        return ApiResult.success();
    }

}

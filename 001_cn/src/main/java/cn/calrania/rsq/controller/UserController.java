package cn.calrania.rsq.controller;

import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.component.security.annotation.AuthRole;
import cn.calrania.rsq.component.security.annotation.RequiresRole;
import cn.calrania.rsq.domain.pg.UserAccount;
import cn.calrania.rsq.service.LoginTokenService;
import cn.calrania.rsq.service.UserAccountService;
import cn.calrania.rsq.util.IpUtils;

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
    UserAccountService userService;

    @Autowired
    LoginTokenService tokenService;


    @PostMapping("/login")
    public ApiResult login(@RequestBody UserAccount account, HttpServletResponse response) {
        UserAccount acc = userService.findByLoginId(account.getLoginId());
        if (acc == null) {
            return ApiResult.fail("user or password not correct");
        }

        if (acc.isLocked()) {
            return ApiResult.fail("account is locked");
        }

        if (!passwordEncoder.matches(account.getPassword(), acc.getPassword())) {
            return ApiResult.fail("user or password not correct");
        }
        acc.traceLogin();
        userService.save(acc);

        String uuidToken = UUID.randomUUID().toString();
        tokenService.saveToken(acc.getLoginId(), uuidToken);

        //7天
        IpUtils.addCookie("rqlToken", uuidToken, 60 * 60 * 24 * 7, response);
        return ApiResult.success(uuidToken);

    }

    @RequestMapping(value = "/logout",method = {RequestMethod.GET,RequestMethod.POST})
    public ApiResult logout(HttpServletRequest request,HttpServletResponse response) {
        Cookie token = WebUtils.getCookie(request, "rqlToken");
        if (token != null) {
            tokenService.delete(token.getValue());
        }
        IpUtils.addCookie("rqlToken", null, 0,response);//clear the cookie
        return ApiResult.success();
    }

    @PostMapping("")
    @RequiresRole(role = AuthRole.ADMIN)
    public ApiResult createUser(@RequestBody UserAccount userAccount) {
        userAccount.setPassword(passwordEncoder.encode(userAccount.getPassword()));
        return ApiResult.success(userService.save(userAccount));
    }

    @DeleteMapping("/{loginId}")
    @RequiresRole(role = AuthRole.ADMIN)
    public ApiResult deleteUser(@PathVariable String loginId) {
        userService.delete(loginId);
        return ApiResult.success();
    }


}

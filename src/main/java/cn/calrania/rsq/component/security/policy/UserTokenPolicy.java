/*
 * Checks a USER_TOKEN auth info by reading the token cookie from the request and having the token
 * service validate its value.
 */
package cn.calrania.rsq.component.security.policy;

import cn.calrania.rsq.component.exception.InvalidAccessException;
import cn.calrania.rsq.model.HttpConstants;
import cn.calrania.rsq.model.QueryAuthInfo;
import cn.calrania.rsq.model.QueryAuthType;
import cn.calrania.rsq.service.TokenAuthService;
import cn.calrania.rsq.util.ServletUtil;

import javax.servlet.http.Cookie;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.WebUtils;

/**
 * The rqlToken cookie of a logged-in user must be sent.
 */
@Component
public class UserTokenPolicy implements AuthPolicy {

    @Autowired
    TokenAuthService tokenAuthService;

    @Override
    public boolean match(QueryAuthType queryAuthType) {
        return QueryAuthType.USER_TOKEN == queryAuthType;
    }

    @Override
    public void auth(QueryAuthInfo queryAuthInfo) {
        Cookie tokenCookie = WebUtils.getCookie(ServletUtil.getRequest(), HttpConstants.ACCESS_TOKEN);
        // A missing cookie fails before the token service is called. Otherwise the result's
        // success flag alone decides.
        if (tokenCookie == null || !tokenAuthService.validateToken(tokenCookie.getValue()).isSuccess()) {
            throw new InvalidAccessException("invalid token");
        }
    }
}

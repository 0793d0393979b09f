/*
 * Checks a request against an APP_ID_KEY auth info. It first applies the optional allowlist of app
 * ids, then, only when signing is required, looks up the app's key, bounds the timestamp and
 * compares a recomputed MD5 sign with the one sent. Every failure throws InvalidAccessException,
 * and the checks run in a fixed order, so the first failing check decides the message.
 */
package cn.calrania.rsq.component.security.policy;

import cn.calrania.rsq.component.exception.InvalidAccessException;
import cn.calrania.rsq.domain.pg.AppInfo;
import cn.calrania.rsq.model.HttpConstants;
import cn.calrania.rsq.model.QueryAuthInfo;
import cn.calrania.rsq.model.QueryAuthType;
import cn.calrania.rsq.service.AppInfoService;
import cn.calrania.rsq.util.ServletUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.DigestUtils;
import org.springframework.web.servlet.HandlerMapping;

/**
 * The appId parameter must be one of appIds when that list is set. With validateSign, the app must
 * be known, the timestamp parameter (milliseconds) within timeoutSecs of now, and the sign
 * parameter equal to generateSign(app key, query id of the path, timestamp).
 */
@Component
public class AppIdKeyPolicy implements AuthPolicy {

    @Autowired
    AppInfoService appInfoService;

    /**
     * The sign is the lowercase hex MD5 of key, query id and timestamp joined with no separator,
     * read as UTF-8. For example, key "k", query id "q1" and timestamp 1000 hash the string
     * "kq11000".
     */
    public static String generateSign(String appKey, String queryId, long timestamp) {
        return DigestUtils.md5DigestAsHex((appKey + queryId + timestamp).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean match(QueryAuthType queryAuthType) {
        return QueryAuthType.APP_ID_KEY == queryAuthType;
    }

    @Override
    public void auth(QueryAuthInfo queryAuthInfo) {
        HttpServletRequest request = ServletUtil.getRequest();
        String appId = request.getParameter(HttpConstants.APP_ID);
        // An empty or absent allowlist admits any appId. The allowlist also applies when
        // validateSign is off.
        if (!CollectionUtils.isEmpty(queryAuthInfo.getAppIds()) && !queryAuthInfo.getAppIds().contains(appId)) {
            throw new InvalidAccessException("appId not allowed");
        }
        if (!queryAuthInfo.isValidateSign()) {
            return;
        }
        // The lookup is skipped when no appId parameter was sent, so a missing appId and an
        // unregistered one both end as "unknown appId".
        AppInfo appInfo = appId == null ? null : appInfoService.findByAppId(appId);
        if (appInfo == null) {
            throw new InvalidAccessException("unknown appId");
        }
        // A missing or non-numeric timestamp parses as 0, which falls far outside any window and
        // fails as expired.
        long timestamp = NumberUtils.toLong(request.getParameter(HttpConstants.TIMESTAMP));
        // The window runs both ways from now, so clocks ahead of the server pass too. For example,
        // a timeoutSecs of 300 accepts timestamps within 300000 ms either side. Multiplying by
        // 1000L makes the product a long.
        if (Math.abs(System.currentTimeMillis() - timestamp) > queryAuthInfo.getTimeoutSecs() * 1000L) {
            throw new InvalidAccessException("timestamp expired");
        }
        Map<?, ?> pathVariables = (Map<?, ?>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        // The query id comes from the URI template variables that Spring MVC stored on the
        // request, so the sign binds to the query named in the path.
        String queryId = (String) pathVariables.get(HttpConstants.QUERY_ID);
        // The comparison is exact, so an uppercase hex sign fails.
        if (!generateSign(appInfo.getAppKey(), queryId, timestamp).equals(request.getParameter(HttpConstants.SIGN))) {
            throw new InvalidAccessException("invalid sign");
        }
    }
}

/*
 * Checks an IP_ADDRESS auth info: it matches the client address against the patterns and throws
 * when the result differs from the white flag.
 */
package cn.calrania.rsq.component.security.policy;

import cn.calrania.rsq.component.exception.InvalidAccessException;
import cn.calrania.rsq.model.QueryAuthInfo;
import cn.calrania.rsq.model.QueryAuthType;
import cn.calrania.rsq.util.ServletUtil;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.PatternMatchUtils;

/**
 * The client address must match one of ipAddressPatterns (simple * patterns such as 192.168.*)
 * when ipAddressWhite, and none of them otherwise.
 */
@Component
public class IpAddressPolicy implements AuthPolicy {

    @Override
    public boolean match(QueryAuthType queryAuthType) {
        return QueryAuthType.IP_ADDRESS == queryAuthType;
    }

    @Override
    public void auth(QueryAuthInfo queryAuthInfo) {
        String ip = ServletUtil.getClientIpAddr(ServletUtil.getRequest());
        List<String> patterns = queryAuthInfo.getIpAddressPatterns();
        // With null patterns nothing matches, so a whitelist rejects every address and a blacklist
        // admits every address.
        boolean matched = patterns != null && PatternMatchUtils.simpleMatch(patterns.toArray(new String[0]), ip);
        if (matched != queryAuthInfo.isIpAddressWhite()) {
            throw new InvalidAccessException("ip address not allowed: " + ip);
        }
    }
}

/*
 * Finds the client address of an HTTP request and writes cookies. getClientIp prefers proxy
 * headers over the socket's remote address. getRequest fetches the request bound to the current
 * thread, and addCookie sets an HttpOnly cookie for the whole site.
 */
package cn.calrania.rsq.util;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class IpUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(IpUtils.class);

    /**
     * Checked in list order: the first header that is present, non-empty and not "unknown" in any
     * letter case wins.
     */
    private static final List<String> IP_HEADERS = Arrays.asList("X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP"
            , "HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR");

    /**
     * 获取request
     */
    public static HttpServletRequest getRequest() {
        // Only works on a thread where Spring has bound request attributes.
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
    }

    public static String getClientIp(HttpServletRequest request) {
        for (String ipHeader : IP_HEADERS) {
            String ip = request.getHeader(ipHeader);
            if (ip != null && !ip.isEmpty() && !ip.equalsIgnoreCase("unknown")) {
                if ("X-Forwarded-For".equalsIgnoreCase(ipHeader)) {
                    return ip.split(",")[0];
                }
                return ip;
            }
        }

        String ip = request.getRemoteAddr();
        // A rejected address is only logged, then returned anyway.
        if (!NetHelper.isValidIpAddress(ip)) {
            LOGGER.warn("ip address not valid or not ipv4:{}", ip);
        }
        return ip;
    }

    public static void addCookie(String cookieName, String loginId, int maxAge, HttpServletResponse response) {
        Cookie cookie = new Cookie(cookieName, loginId);
        cookie.setHttpOnly(true);
        cookie.setPath("/");
        cookie.setMaxAge(maxAge);
        response.addCookie(cookie);
    }

}

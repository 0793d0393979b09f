/*
 * Servlet helpers for getting the current request, resolving a client IP from proxy headers or the
 * socket address, and adding a cookie.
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

public class ServletUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServletUtil.class);

    private static final List<String> IP_HEADERS = Arrays.asList("X-Forwarded-For",
            "Proxy-Client-IP",
            "WL-Proxy-Client-IP",
            "HTTP_CLIENT_IP",
            "HTTP_X_FORWARDED_FOR");

    public static HttpServletRequest getRequest() {
        // Works only on a thread bound to a request; elsewhere RequestContextHolder returns null
        // and this call throws.
        return ((ServletRequestAttributes)
                RequestContextHolder.getRequestAttributes()).getRequest();
    }

    public static String getClientIpAddr(HttpServletRequest request) {
        for (String ipHeader : IP_HEADERS) {
            String ip = request.getHeader(ipHeader);
            if (ip == null || ip.isEmpty() || ip.equalsIgnoreCase("unknown")) {
                continue;
            }
            if ("X-Forwarded-For".equalsIgnoreCase(ipHeader)) {
                return ip.split(",")[0];
            } else {
                return ip;
            }
        }
        String clientIp = request.getRemoteAddr();
        // not support ipv6
        if(!NetHelper.isValidIpAddress(clientIp)){
            LOGGER.warn("ip address not valid or not ipv4:{}",clientIp);
        }
        return clientIp;
    }


    /**
     * 往response中设置cookie
     */
    public static void setCookie(String name, String value,
                                 int maxAge, HttpServletResponse response) {
        Cookie uidCookie = new Cookie(name, value);
        // With HttpOnly and path "/", scripts cannot read the cookie and it covers the whole site.
        // Per the Servlet API, a negative maxAge keeps it for the browser session and zero deletes
        // it.
        uidCookie.setHttpOnly(true);
        uidCookie.setPath("/");
        uidCookie.setMaxAge(maxAge);
        response.addCookie(uidCookie);
    }
}

/*
 * Shared names and values for HTTP handling: cookie ages, a forwarding header, and request
 * parameter names.
 */
package cn.calrania.rsq.model;

public class HttpConstants {

    /**
     * 60·60·24·7 = 604800 seconds, which is seven days.
     */
    public static final int COOKIE_DEFAULT_AGE = 60 * 60 * 24 * 7;
    /**
     * A cookie max age of zero tells the browser to delete it.
     */
    public static final int COOKIE_ZERO_AGE = 0;
    public static final String X_FORWARDED_FOR = "X-Forwarded-For";
    public static final String APP_ID = "appId";
    public static final String SIGN = "sign";
    public static final String TIMESTAMP = "timestamp";
    public static final String QUERY_ID = "queryId";
    public static final String ACCESS_TOKEN = "rqlToken";
    public static final String RSQ_LOGIN_ID = "rsqLoginId";

}

/*
 * Holds the current login id per thread, which reads as "anonymous" until it is set.
 */
package cn.calrania.rsq.util;

/**
 * 用户登录的login id存放于threadlocal中
 *
 */
public class LoginContext {
    public static final String DEFAULT_LOGIN_ID = "anonymous";

    private static final ThreadLocal<String> loginIdHolder = ThreadLocal.withInitial(() -> {
        return DEFAULT_LOGIN_ID;
    });

    public static void setLoginId(String id) {
        loginIdHolder.set(id);
    }

    public static void clearLoginId() {
        // Removing the value, rather than setting it to null, makes the next get on this thread
        // return the default again.
        loginIdHolder.remove();
    }

    public static String getLoginId() {
        return loginIdHolder.get();
    }
}

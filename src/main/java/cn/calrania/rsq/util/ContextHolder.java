/*
 * Holds the current login id per thread; it reads as "anonymous" until set and again after
 * resetLoginId, which matters on pooled threads.
 */
package cn.calrania.rsq.util;

public class ContextHolder {
    public static final String ANONYMOUS_USER="anonymous";
    private static final ThreadLocal<String> CURRENT_LOGIN_ID= ThreadLocal.withInitial(()->ANONYMOUS_USER);
    public static void setLoginId(String loginId){
        CURRENT_LOGIN_ID.set(loginId);
    }

    public static void resetLoginId(){
        CURRENT_LOGIN_ID.remove();
    }

    public static String getLoginId() {
        return CURRENT_LOGIN_ID.get();
    }
}

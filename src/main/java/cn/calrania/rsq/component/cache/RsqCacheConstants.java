/*
 * Holds the cache-name strings shared by the code that reads and writes these caches.
 */
package cn.calrania.rsq.component.cache;

public class RsqCacheConstants {
    public static final String SQL_DEF_CACHE = "rsqSqlDefCache";
    public static final String USER_CACHE = "rsqUserCache";
    public static final String TOKEN_CACHE = "rsqTokenCache";
}

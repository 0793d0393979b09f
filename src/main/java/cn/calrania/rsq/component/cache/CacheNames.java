/*
 * Constant names for three caches, kept in one place so every user names them alike.
 */
package cn.calrania.rsq.component.cache;

public class CacheNames {
    public static final String sqlDefCacheName = "rsqSqlDefCache";
    public static final String userCacheName = "rsqUserCache";
    public static final String tokenCacheName = "rsqTokenCache";
}

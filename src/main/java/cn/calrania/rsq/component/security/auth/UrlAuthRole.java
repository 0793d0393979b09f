package cn.calrania.rsq.component.security.auth;

/**
 * Role names as stored in UserAccount.roles.
 */
public enum UrlAuthRole {
    USER, ADMIN
}

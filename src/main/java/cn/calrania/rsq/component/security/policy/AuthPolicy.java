package cn.calrania.rsq.component.security.policy;

import cn.calrania.rsq.model.QueryAuthInfo;
import cn.calrania.rsq.model.QueryAuthType;

/**
 * One check of a query definition's auth infos; QueryAuthenticator runs every bean whose match
 * accepts the info's type. auth throws InvalidAccessException when the current request fails.
 */
public interface AuthPolicy {

    boolean match(QueryAuthType queryAuthType);

    void auth(QueryAuthInfo queryAuthInfo);
}

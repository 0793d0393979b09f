/*
 * Routes each query authorization record to the AuthPolicy beans that accept its auth type.
 */
package cn.calrania.rsq.component.security;

import cn.calrania.rsq.component.security.policy.AuthPolicy;
import cn.calrania.rsq.model.QueryAuthInfo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class AuthPolicyDispatcher {
    @Autowired
    List<AuthPolicy> handlers;

    /**
     * A null or empty list returns at once. Every matching policy runs, in list order, and a
     * record that no policy matches is passed over without error.
     */
    public void authorize(List<QueryAuthInfo> queryAuthInfos) {
        if (CollectionUtils.isEmpty(queryAuthInfos)) {
            return;
        }
        queryAuthInfos.stream().forEach(queryAuthInfo -> {
            handlers.stream()
                    .filter(handler -> handler.match(queryAuthInfo.getQueryAuthType()))
                    .forEach(handler -> handler.auth(queryAuthInfo));
        });
    }

}

/*
 * Passes each query authorization record to every AuthPolicy bean whose match accepts the record's
 * auth type, calling auth on each in list order. A record that no policy matches goes unchecked,
 * and a null or empty list returns at once.
 */
package cn.calrania.rsq.component.security;

import cn.calrania.rsq.component.security.policy.AuthPolicy;
import cn.calrania.rsq.model.QueryAuthInfo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class QueryAuthenticator {

    @Autowired
    List<AuthPolicy> handlers;

    public void check(List<QueryAuthInfo> authInfos) {
        if (CollectionUtils.isEmpty(authInfos)) {
            return;
        }
        authInfos.stream().forEach(authInfo -> {
            handlers.stream().filter(e -> e.match(authInfo.getQueryAuthType()))
                    .forEach(e -> e.auth(authInfo));
        });
    }
}

/*
 * Gives Spring Data auditing the current auditor as the login id held in ContextHolder, which
 * RsqAuthInterceptor sets once a request's token and role checks pass.
 */
package cn.calrania.rsq.component.audit;

import cn.calrania.rsq.util.ContextHolder;

import java.util.Optional;

import org.springframework.data.domain.AuditorAware;
import org.springframework.stereotype.Component;

@Component
public class AuditorAwareImpl implements AuditorAware<String> {
    @Override
    public Optional<String> getCurrentAuditor() {
        return Optional.of(ContextHolder.getLoginId());
    }
}

/*
 * Supplies the login id from LoginContext to Spring Data auditing as the current auditor.
 * Optional.of throws if that id is null.
 */
package cn.calrania.rsq.component.audit;

import java.util.Optional;

import cn.calrania.rsq.util.LoginContext;
import org.springframework.data.domain.AuditorAware;
import org.springframework.stereotype.Component;

@Component
public class LoginIdAuditor implements AuditorAware<String> {
    @Override
    public Optional<String> getCurrentAuditor() {
        return Optional.of(LoginContext.getLoginId());
    }
}

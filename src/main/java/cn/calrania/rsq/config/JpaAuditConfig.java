package cn.calrania.rsq.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;

/**
 * Fills the audit fields of PgAuditableEntity with the request's login id (AuditorAwareImpl).
 */
@Configuration
@EnableJpaAuditing(auditorAwareRef = "auditorAwareImpl")
public class JpaAuditConfig {
}

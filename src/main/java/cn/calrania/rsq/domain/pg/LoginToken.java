/*
 * JPA entity for an issued login token, tying a loginId to an accessToken with an expiry time,
 * with audit fields taken from PgAuditableEntity.
 */
package cn.calrania.rsq.domain.pg;

import cn.calrania.rsq.domain.PgAuditableEntity;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.Where;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@EqualsAndHashCode(callSuper = false)
@Entity
@Table(name = "rsq_login_token",
        uniqueConstraints = {@UniqueConstraint(name = "rsq_token_idx", columnNames = {"accessToken"})})
@Where(clause = "deleted is false")
public class LoginToken extends PgAuditableEntity {

    private String loginId;

    private String accessToken;

    private LocalDateTime expireTime;

}

package cn.calrania.rsq.domain.pg;

import cn.calrania.rsq.domain.PgAuditableEntity;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.Where;

/**
 * An application that calls APP_ID_KEY queries: its id and the key it signs with.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Entity
@Table(name = "rsq_app_info",
        uniqueConstraints = {@UniqueConstraint(name = "rsq_app_id_idx", columnNames = {"appId"})})
@Where(clause = "deleted is false")
public class AppInfo extends PgAuditableEntity {

    private String appId;

    private String appKey;
}

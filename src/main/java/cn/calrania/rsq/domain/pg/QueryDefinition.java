/*
 * JPA entity describing a stored query, found by its unique queryId and holding the SQL text, its
 * dialect and a data source name. Parameters, default sort orders and auth entries are kept as
 * JSON lists, and each starts empty when the builder or no-args constructor omits it.
 * generateSortSql takes SQL from the caller and applies either a requested Sort or these stored
 * defaults, passing the dialect on to SortUtil.
 */
package cn.calrania.rsq.domain.pg;

import cn.calrania.rsq.domain.PgAuditableEntity;
import cn.calrania.rsq.model.QueryAuthInfo;
import cn.calrania.rsq.model.QueryParam;
import cn.calrania.rsq.model.QueryType;
import cn.calrania.rsq.model.SortOrder;
import cn.calrania.rsq.model.SqlDialect;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.Type;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.query.SortUtil;

/**
 * 查询源定义<br>
 * 通过{@link #queryId} 标识,最终转换成sql
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Entity
@Table(name = "rsq_query_definition",
        uniqueConstraints = {@UniqueConstraint(name = "query_definition_idx", columnNames = {"queryId"})})
@EqualsAndHashCode(callSuper = false)
public class QueryDefinition extends PgAuditableEntity {

    /** 唯一编号 */
    private String queryId;

    /** 命名空间 */
    private String namespace;

    /** 数据源名称 */
    private String dataSource;

    // Stored as text so the statement is not bound by a default column length.
    @Column(columnDefinition = "text")
    private String sql;

    // Persisted by enum constant name, so renaming a constant breaks existing rows.
    @Enumerated(EnumType.STRING)
    private SqlDialect sqlDialect;

    // Serialized through the jsonb Hibernate type into a json column.
    @Type(type = "jsonb")
    @Column(columnDefinition = "json")
    @Builder.Default
    private List<QueryParam> queryParams = new ArrayList<>();

    @Type(type = "jsonb")
    @Column(columnDefinition = "json")
    @Builder.Default
    private List<SortOrder> sortOrders = new ArrayList<>();

    @Type(type = "jsonb")
    @Column(columnDefinition = "json")
    @Builder.Default
    private List<QueryAuthInfo> authInfos = new ArrayList<>();

    /** 查询类型 */
    @Enumerated(EnumType.STRING)
    private QueryType queryType;

    // Starts as false under both the builder and no-args construction.
    @Builder.Default
    private boolean paged = false;

    /** 查询示例 */
    private String demoUrl;

    private String note;

    /** 给定排序优先,否则使用定义中的默认排序 */
    public String generateSortSql(String sqlToUse, Sort sort) {
        // A requested sort replaces the stored defaults entirely; the two are not merged. Spring
        // hands an unsorted Sort when the request has none, and that falls back to the defaults.
        if (sort != null && sort.isSorted()) {
            return SortUtil.applySorting(sqlToUse, sort, this.sqlDialect);
        }
        if (this.sortOrders != null && !this.sortOrders.isEmpty()) {
            // Stored orders keep their sequence, so [name asc, id desc] becomes a Sort that orders
            // by name first.
            List<Sort.Order> orders = this.sortOrders.stream()
                .map(o -> o.toJpaOrder()).collect(Collectors.toList());
            return SortUtil.applySorting(sqlToUse, Sort.by(orders), this.sqlDialect);
        }
        // Reached when nothing is requested and the defaults are null or empty, so the SQL comes
        // back unchanged.
        return sqlToUse;
    }
}

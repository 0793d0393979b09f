package org.springframework.data.jpa.repository.query;

import cn.calrania.rsq.model.SqlDialect;

import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.data.domain.Sort;

/**
 * Appends an order by clause for a Sort to native SQL.
 */
public class SortUtil {

    // Properties are written into the SQL, so only plain (optionally qualified) column names pass.
    private static final Pattern COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

    public static String applySorting(String sql, Sort sort, SqlDialect dialect) {
        if (sort == null || sort.isUnsorted()) {
            return sql;
        }
        return sql + " order by " + sort.stream().map(order -> orderClause(order, dialect)).collect(Collectors.joining(", "));
    }

    private static String orderClause(Sort.Order order, SqlDialect dialect) {
        String property = order.getProperty();
        if (!COLUMN.matcher(property).matches()) {
            throw new IllegalArgumentException("invalid sort property: " + property);
        }
        String column = order.isIgnoreCase() ? "lower(" + property + ")" : property;
        return column + " " + order.getDirection().name().toLowerCase() + dialect.getNullHandlingClause(order.getNullHandling());
    }
}

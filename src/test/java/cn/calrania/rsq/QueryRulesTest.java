/*
 * Checks pieces of query handling directly, without Spring or a database: paging SQL per dialect,
 * order by generation through SortUtil and QueryDefinition, string-to-Java conversion by column
 * SQL type, named-to-positional parameter binding in SqlQueryService, and Oracle error
 * translation. Each test builds its inputs in memory and compares exact strings or values, so
 * spacing such as trailing blanks is part of the expected output.
 */
package cn.calrania.rsq;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.calrania.rsq.component.exception.OracleErrorCode;
import cn.calrania.rsq.domain.pg.QueryDefinition;
import cn.calrania.rsq.model.ColumnJavaType;
import cn.calrania.rsq.model.ColumnSqlType;
import cn.calrania.rsq.model.QueryParam;
import cn.calrania.rsq.model.SortOrder;
import cn.calrania.rsq.model.SqlDialect;
import cn.calrania.rsq.service.SqlQueryService;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.NamedOutParameter;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.query.SortUtil;

/**
 * The query rules that need no database; Oracle's can only be checked this way here.
 */
class QueryRulesTest {

    @Test
    void limitSqlOfBothDialects() {
        // PageRequest.of(2, 10) is the third page of 10: offset 2 times 10 gives 20, and the
        // Oracle upper rownum bound is offset plus size, 30.
        PageRequest thirdPage = PageRequest.of(2, 10);
        assertThat(SqlDialect.POSTGRES95.assembleLimitSql("select 1", thirdPage)).isEqualTo("select 1 limit 10 offset 20 ");
        assertThat(SqlDialect.ORACLE11.assembleLimitSql("select 1", thirdPage)).isEqualTo(
                "select * from ( select row_.*, rownum rownum_ from ( select 1 ) row_ where rownum <= 30) where rownum_ > 20");
    }

    @Test
    void sortClauseWithNullHandlingAndCase() {
        // ignoreCase wraps the property in lower(), nulls handling is written out per order, and a
        // prefixed property such as t.name is kept as written. An unsorted Sort leaves the sql
        // untouched, with no trailing space.
        Sort sort = Sort.by(Sort.Order.desc("age").nullsLast(), Sort.Order.asc("t.name").ignoreCase().nullsFirst(), Sort.Order.asc("id"));
        assertThat(SortUtil.applySorting("select * from t", sort, SqlDialect.POSTGRES95))
                .isEqualTo("select * from t order by age desc nulls last, lower(t.name) asc nulls first, id asc ");
        assertThat(SortUtil.applySorting("select 1", Sort.unsorted(), SqlDialect.ORACLE11)).isEqualTo("select 1");
        // A property containing a space, here age desc, is refused with IllegalArgumentException
        // instead of being copied into the clause.
        assertThatThrownBy(() -> SortUtil.applySorting("select 1", Sort.by("age desc"), SqlDialect.POSTGRES95))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void requestSortWinsAndUnsortedFallsBackToStoredOrders() {
        // The stored orders are one entry, age descending. A request Sort replaces them entirely,
        // an unsorted request falls back to them, and with none stored the sql comes back
        // unchanged.
        QueryDefinition definition = QueryDefinition.builder().sqlDialect(SqlDialect.POSTGRES95)
                .sortOrders(List.of(SortOrder.builder().property("age").direction(Sort.Direction.DESC).build())).build();
        assertThat(definition.generateSortSql("q", Sort.by("id"))).isEqualTo("q order by id asc ");
        assertThat(definition.generateSortSql("q", Sort.unsorted())).isEqualTo("q order by age desc ");
        definition.setSortOrders(null);
        assertThat(definition.generateSortSql("q", Sort.unsorted())).isEqualTo("q");
    }

    @Test
    void paramsConvertByTheirSqlType() {
        // Each string converts through the Java type matched to the SQL type: INTEGER to Integer,
        // NUMERIC to BigDecimal keeping the scale of 1.50, DATE to java.sql.Date and BIT to
        // Boolean; CURSOR has no string form and maps to OBJECT.
        assertThat(ColumnJavaType.getMatchType(ColumnSqlType.INTEGER).toJavaType("7")).isEqualTo(7);
        assertThat(ColumnJavaType.getMatchType(ColumnSqlType.NUMERIC).toJavaType("1.50")).isEqualTo(new BigDecimal("1.50"));
        assertThat(ColumnJavaType.getMatchType(ColumnSqlType.DATE).toJavaType("2024-02-29")).isEqualTo(Date.valueOf("2024-02-29"));
        assertThat(ColumnJavaType.getMatchType(ColumnSqlType.BIT).toJavaType("TRUE")).isEqualTo(true);
        assertThat(ColumnJavaType.getMatchType(ColumnSqlType.CURSOR)).isEqualTo(ColumnJavaType.OBJECT);
        // 128 is one past the signed 8-bit maximum of 127, so TINYINT conversion throws
        // NumberFormatException rather than wrapping.
        assertThatThrownBy(() -> ColumnJavaType.getMatchType(ColumnSqlType.TINYINT).toJavaType("128"))
                .isInstanceOf(NumberFormatException.class);
    }

    @Test
    void requiredOptionalAndOutParamsBecomePositionalArguments() {
        // a sets no required flag, which counts as required; b is optional and c is an out cursor.
        QueryParam required = QueryParam.builder().name("a").columnSqlType(ColumnSqlType.INTEGER).build();
        QueryParam optional = QueryParam.builder().name("b").required(false).columnSqlType(ColumnSqlType.VARCHAR).build();
        QueryParam out = QueryParam.builder().name("c").outParameter(true).columnSqlType(ColumnSqlType.CURSOR).build();
        QueryDefinition definition = QueryDefinition.builder().sql("call p(:a, :b, :c, :a)")
                .queryParams(List.of(required, optional, out)).build();
        SqlQueryService service = new SqlQueryService();

        // :a appears twice, so positions 0 and 3 both get 1. The absent optional b becomes null at
        // position 1 and the out c becomes a NamedOutParameter at position 2, giving four
        // arguments for four question marks.
        Pair<String, List<Object>> pair = service.validateAndAssembleParams(definition, Map.of("a", 1));
        assertThat(pair.getLeft()).isEqualTo("call p(?, ?, ?, ?)");
        assertThat(pair.getRight()).hasSize(4);
        assertThat(Arrays.asList(pair.getRight().get(0), pair.getRight().get(1), pair.getRight().get(3))).containsExactly(1, null, 1);
        assertThat(pair.getRight().get(2)).isInstanceOf(NamedOutParameter.class);
        // Supplying only b still fails because a is absent, and the message names a.
        assertThatThrownBy(() -> service.validateAndAssembleParams(definition, Map.of("b", "x")))
                .hasMessage("param:a is required");
    }

    @Test
    void oracleCodesAreTranslatedOthersKeepTheirMessage() {
        // Oracle codes 54 and 60 map to prefixed lock messages; code 942 has no mapping here, so
        // the exception's own message is returned.
        assertThat(OracleErrorCode.translate(new SQLException("busy", "61000", 54))).startsWith("ORA-00054 LockTimeoutException");
        assertThat(OracleErrorCode.translate(new SQLException("deadlock", "61000", 60))).startsWith("ORA-00060 LockAcquisitionException");
        assertThat(OracleErrorCode.translate(new SQLException("other", "42000", 942))).isEqualTo("other");
    }
}

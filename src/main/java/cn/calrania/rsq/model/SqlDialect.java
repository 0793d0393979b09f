/*
 * Each database dialect wraps a query in its own paging syntax and gives the suffix used for null
 * ordering in ORDER BY. SqlQueryService uses assembleLimitSql after any ORDER BY has been added.
 * Both constants delegate null handling to the shared default clause.
 */
package cn.calrania.rsq.model;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public enum  SqlDialect {

    ORACLE11("ORACLE11g") {
        @Override
        public String assembleLimitSql(String sql, Pageable pageable) {
            // Uses nested rownum filters. The upper bound is the next page's offset. For page 2
            // with size 10, the offset is 20 and the next offset is 30, so rows 21 to 30 are
            // returned.
            return String.format("select * from ( select row_.*, rownum rownum_ from ( %s ) row_ where rownum <= %d) where rownum_ > %d", sql, pageable.next().getOffset(), pageable.getOffset());
        }

        @Override
        public String getNullHandlingClause(Sort.NullHandling nullHandling) {
            return getDefaultNullHandlingClause(nullHandling);
        }
    },
    POSTGRES95("POSTGRES95") {
        @Override
        public String assembleLimitSql(String sql, Pageable pageable) {
            // The trailing space keeps any text appended later from touching the offset number.
            return String.format("%s limit %d offset %d ", sql, pageable.getPageSize(), pageable.getOffset());
        }

        @Override
        public String getNullHandlingClause(Sort.NullHandling nullHandling) {
            return getDefaultNullHandlingClause(nullHandling);
        }
    };

    String name;

    SqlDialect(String name){
        this.name = name;
    }


    public abstract String assembleLimitSql(String sql, Pageable pageable);

    public abstract  String getNullHandlingClause(Sort.NullHandling nullHandling);

    String getDefaultNullHandlingClause(Sort.NullHandling nullHandling){
        if (Sort.NullHandling.NULLS_LAST == nullHandling){
            return " nulls last";
        }else if (Sort.NullHandling.NULLS_FIRST == nullHandling){
            return " nulls first";
        }
        // NATIVE, or any other value, yields a lone space, so the database's own null ordering
        // applies.
        return " ";
    }
}

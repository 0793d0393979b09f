package cn.calrania.rsq.service;

import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.O000000o;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public class QueryRunnerService {

    @Autowired
    protected QueryRunner queryRunner;
    @Autowired
    protected ScalarHandler<Object> scalarHandler;
    @Autowired
    protected MapListHandler mapListHandler;
    @Autowired
    protected MapHandler mapHandler;

    @Autowired
    JdbcTemplate jdbcTemplate;

    public long count(String sql, @NonNull List<Object> params) throws SQLException {
        Preconditions.checkArgument(params != null);
        String countSql = "select count(1) as count from ( " + StringUtils.removeEnd(sql.trim(), ";") + " ) tmp_count";
        Object result = queryRunner.query(countSql, scalarHandler, params.toArray());
        //部分数据库返回BigDecimal类型
        if (result instanceof BigDecimal) {
            return ((BigDecimal) result).longValue();
        }
        //其他类型按字符串解析
        return Long.parseLong(result.toString());
    }

    public List<Map<String, Object>> select(String sql, @NonNull List<Object> params) throws SQLException {
        Preconditions.checkArgument(params != null);
        return queryRunner.query(sql, mapListHandler, params.toArray());
    }

    public List<Map<String, Object>> call(String sql, @NonNull List<Object> params) throws SQLException {
        List list = queryRunner.execute(sql, mapHandler, params.toArray());
        params.stream().forEach(o -> {
            if (o instanceof O000000o) {
                O000000o outParam = (O000000o) o;
                list.add(Map.of(outParam.getName(), outParam.getValue()));
            }
        });
        return list;
    }


}

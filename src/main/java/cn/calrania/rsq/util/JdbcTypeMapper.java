/*
 * Maps JDBC type codes to the Java classes used to hold column values. toJavaClass takes a
 * JDBCType and passes its vendor type number on, so both entry points share one switch.
 */
package cn.calrania.rsq.util;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class JdbcTypeMapper {
    public static Class<?> toJavaClass(JDBCType type) {
        // For example, JDBCType.INTEGER has vendor number 4 (Types.INTEGER) and yields
        // Integer.class.
        return toJavaClassByVendorType(type.getVendorTypeNumber());
    }

    public static Class<?> toJavaClassByVendorType(int type) {
        // Default returned for any code the switch does not list, such as Types.CLOB or
        // Types.ARRAY.
        Class clazz = Object.class;

        switch (type) {
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
            case Types.CHAR:
                clazz = String.class;
                break;
            case Types.TINYINT:
                clazz = Byte.class;
                break;
            case Types.SMALLINT:
                clazz = Short.class;
                break;
            case Types.INTEGER:
                clazz = Integer.class;
                break;
            case Types.BIGINT:
                clazz = Long.class;
                break;
            // REAL and FLOAT both map to Float, while only DOUBLE maps to Double.
            case Types.REAL:
            case Types.FLOAT:
                clazz = Float.class;
                break;
            case Types.DOUBLE:
                clazz = Double.class;
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                clazz = BigDecimal.class;
                break;
            // Only BIT maps to Boolean; Types.BOOLEAN is not listed and falls back to Object.
            case Types.BIT:
                clazz = Boolean.class;
                break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                clazz = byte[].class;
                break;
            case Types.DATE:
                clazz = Date.class;
                break;
            case Types.TIME:
                clazz = Time.class;
                break;
            case Types.TIMESTAMP:
                clazz = Timestamp.class;
                break;
            // vendor-specific cursor type
            case -10:
                clazz = ResultSet.class;
                break;

        }

        return clazz;
    }
}

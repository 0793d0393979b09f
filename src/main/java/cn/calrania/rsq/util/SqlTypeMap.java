/*
 * Maps a JDBC type code, given as an int or a JDBCType, to the Java class used for values of that
 * type. Any code not listed falls back to Object. The cursor case yields ResultSet, which is the
 * class NamedOutParameter tests for when deciding to read a cursor as rows.
 */
package cn.calrania.rsq.util;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class SqlTypeMap {

    public static Class<?> toJavaClass(final JDBCType jdbcType) {
        // A JDBCType's vendor type number equals the matching java.sql.Types constant. For
        // example, JDBCType.BIGINT gives -5 and so Long.class.
        return toJavaClass(jdbcType.getVendorTypeNumber());
    }

    public static Class<?> toJavaClass(final int type) {
        Class<?> result = Object.class;
        switch (type) {
            case Types.BIT:
                result = Boolean.class;
                break;
            case Types.TINYINT:
                result = Byte.class;
                break;
            case Types.SMALLINT:
                result = Short.class;
                break;
            case Types.INTEGER:
                result = Integer.class;
                break;
            case Types.BIGINT:
                result = Long.class;
                break;
            // REAL and FLOAT both map to Float; only DOUBLE maps to Double.
            case Types.REAL:
                result = Float.class;
                break;
            case Types.FLOAT:
                result = Float.class;
                break;
            case Types.DOUBLE:
                result = Double.class;
                break;
            // DECIMAL and NUMERIC map to BigDecimal, which keeps exact precision.
            case Types.DECIMAL:
                result = BigDecimal.class;
                break;
            case Types.NUMERIC:
                result = BigDecimal.class;
                break;
            // The binary types map to byte[].class, the array that drivers return for them.
            case Types.BINARY:
                result = byte[].class;
                break;
            case Types.VARBINARY:
                result = byte[].class;
                break;
            case Types.LONGVARBINARY:
                result = byte[].class;
                break;
            // All three character types map to String.
            case Types.CHAR:
                result = String.class;
                break;
            case Types.VARCHAR:
                result = String.class;
                break;
            case Types.LONGVARCHAR:
                result = String.class;
                break;
            case Types.DATE:
                result = Date.class;
                break;
            case Types.TIME:
                result = Time.class;
                break;
            case Types.TIMESTAMP:
                result = Timestamp.class;
                break;
            case -10: // vendor-specific cursor type
                result = ResultSet.class;
                break;
            // Codes with no case, such as Types.BOOLEAN, CLOB or ARRAY, end up as Object; only BIT
            // maps to Boolean.
            default:
                result = Object.class;
                break;
        }

        return result;
    }
}

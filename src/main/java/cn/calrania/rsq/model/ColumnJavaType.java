/*
 * Pairs each SQL column type (ColumnSqlType) with a Java class and turns a text value into an
 * object of that class. getMatchType walks the constants in declaration order and returns the
 * first whose match accepts the SQL type. OBJECT accepts anything, null included, so it catches
 * every type the earlier constants skip and must stay last.
 */
package cn.calrania.rsq.model;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

public enum ColumnJavaType {
    /**
     * Boolean.valueOf gives true only for "true" in any letter case; any other text, or null,
     * gives false.
     */
    BOOLEAN(Boolean.class) {
        @Override
        public Object toJavaType(String value) {
            return Boolean.valueOf(value);
        }

        @Override
        public boolean match(ColumnSqlType jdbcType) {
            if (ColumnSqlType.BIT == jdbcType) {
                return true;
            }
            return false;
        }
    },
    /**
     * Byte.valueOf throws NumberFormatException for text that is not a whole number in -128..127,
     * e.g. "200".
     */
    BYTE(Byte.class) {
        @Override
        public Object toJavaType(String value) {
            return Byte.valueOf(value);
        }

        @Override
        public boolean match(ColumnSqlType jdbcType) {
            if (ColumnSqlType.TINYINT == jdbcType) {
                return true;
            }
            return false;
        }
    },
    SHORT(Short.class) {
        @Override
        public Object toJavaType(String value) {
            return Short.valueOf(value);
        }

        @Override
        public boolean match(ColumnSqlType jdbcType) {
            if (ColumnSqlType.SMALLINT == jdbcType) {
                return true;
            }
            return false;
        }
    },
    INTEGER(Integer.class) {
        @Override
        public Object toJavaType(String value) {
            return Integer.valueOf(value);
        }

        @Override
        public boolean match(ColumnSqlType jdbcType) {
            if (ColumnSqlType.INTEGER == jdbcType) {
                return true;
            }
            return false;
        }
    },
    LONG(Long.class) {
        @Override
        public Object toJavaType(String value) {
            return Long.valueOf(value);
        }

        @Override
        public boolean match(ColumnSqlType jdbcType) {
            if (ColumnSqlType.BIGINT == jdbcType) {
                return true;
            }
            return false;
        }
    },
    /**
     * Both REAL and FLOAT columns map to Float, while DOUBLE columns map to Double below.
     */
    FLOAT(Float.class) {
        @Override
        public Object toJavaType(String value) {
            return Float.valueOf(value);
        }

        @Override
        public boolean match(ColumnSqlType jdbcType) {
            if (ColumnSqlType.REAL == jdbcType || ColumnSqlType.FLOAT == jdbcType) {
                return true;
            }
            return false;
        }
    },
    DOUBLE(Double.class) {
        @Override
        public Object toJavaType(String value) {
            return Double.valueOf(value);
        }

        @Override
        public boolean match(ColumnSqlType jdbcType) {
            if (ColumnSqlType.DOUBLE == jdbcType) {
                return true;
            }
            return false;
        }
    },
    /**
     * new BigDecimal keeps the scale as written, so "1.50" has scale 2 and is not equal to "1.5";
     * null throws NullPointerException.
     */
    DECIMAL(BigDecimal.class) {
        @Override
        public Object toJavaType(String value) {
            return new BigDecimal(value);
        }

        @Override
        public boolean match(ColumnSqlType jdbcType) {
            if (ColumnSqlType.NUMERIC == jdbcType || ColumnSqlType.DECIMAL == jdbcType) {
                return true;
            }
            return false;
        }
    },
    /**
     * Takes the UTF-8 bytes of the text itself; it does not decode hex or Base64, so "é" gives two
     * bytes.
     */
    BYTE_ARRAY(byte[].class) {
        @Override
        public Object toJavaType(String value) {
            return value.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public boolean match(ColumnSqlType jdbcType) {
            if (ColumnSqlType.BINARY == jdbcType || ColumnSqlType.VARBINARY == jdbcType || ColumnSqlType.LONGVARBINARY == jdbcType) {
                return true;
            }
            return false;
        }
    },
    /**
     * java.sql.Date.valueOf expects yyyy-[m]m-[d]d and throws IllegalArgumentException otherwise.
     */
    DATE(java.sql.Date.class) {
        @Override
        public Object toJavaType(String value) {
            return java.sql.Date.valueOf(value);
        }

        @Override
        public boolean match(ColumnSqlType jdbcType) {
            if (ColumnSqlType.DATE == jdbcType) {
                return true;
            }
            return false;
        }
    },
    /**
     * Time.valueOf expects hh:mm:ss and throws IllegalArgumentException otherwise.
     */
    TIME(Time.class) {
        @Override
        public Object toJavaType(String value) {
            return Time.valueOf(value);
        }

        @Override
        public boolean match(ColumnSqlType jdbcType) {
            if (ColumnSqlType.TIME == jdbcType) {
                return true;
            }
            return false;
        }
    },
    /**
     * Timestamp.valueOf expects yyyy-[m]m-[d]d hh:mm:ss with optional fractional seconds.
     */
    TIME_STAMP(Timestamp.class) {
        @Override
        public Object toJavaType(String value) {
            return Timestamp.valueOf(value);
        }

        @Override
        public boolean match(ColumnSqlType jdbcType) {
            if (ColumnSqlType.TIMESTAMP == jdbcType) {
                return true;
            }
            return false;
        }
    },
    /**
     * Returns the text unchanged for CHAR, VARCHAR and LONGVARCHAR columns.
     */
    STRING(String.class) {
        @Override
        public Object toJavaType(String value) {
            return value;
        }

        @Override
        public boolean match(ColumnSqlType jdbcType) {
            if (ColumnSqlType.CHAR == jdbcType || ColumnSqlType.VARCHAR == jdbcType ||
                    ColumnSqlType.LONGVARCHAR == jdbcType) {
                return true;
            }
            return false;
        }
    },
    /**
     * Fallback for every SQL type not claimed above; it returns the text unchanged.
     */
    OBJECT(Object.class) {
        @Override
        public Object toJavaType(String value) {
            return value;
        }

        @Override
        public boolean match(ColumnSqlType jdbcType) {
            return true;
        }
    };

    /**
     * Java class that toJavaType produces for this constant.
     */
    Class<?> javaType;

    private ColumnJavaType(Class<?> javaType) {
        this.javaType = javaType;
    }

    /**
     * Parses text into this constant's Java type; the parsing constants throw on malformed input
     * instead of returning null.
     */
    abstract public Object toJavaType(String value);

    abstract public boolean match(ColumnSqlType jdbcType);

    /**
     * Because OBJECT matches everything, the Optional is never empty and get() does not throw; a
     * NUMERIC column, for example, stops at DECIMAL before reaching OBJECT.
     */
    public static ColumnJavaType getMatchType(ColumnSqlType jdbcType) {
        return Arrays.stream(ColumnJavaType.values()).filter(t -> t.match(jdbcType)).findFirst().get();
    }
}

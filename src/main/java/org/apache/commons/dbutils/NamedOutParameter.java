/*
 * Extends dbutils' OutParameter with a name and cursor handling. When the declared Java type is
 * ResultSet, the handler turns the returned result set into a list of column-to-value maps.
 * getValue then returns that list instead of the raw object.
 */
package org.apache.commons.dbutils;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.MapListHandler;

public class NamedOutParameter extends OutParameter {
    private String name;
    private MapListHandler mapListHandler;
    private List<Map<String, Object>> cursorResult;

    public NamedOutParameter(String name, int sqlType, Class javaType, MapListHandler mapListHandler) {
        super(sqlType, javaType);
        this.name = name;
        this.mapListHandler = mapListHandler;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // cursor results are read into a list of rows, other values are kept as returned
    void setValue(CallableStatement stmt, int index) throws SQLException {
        Object object = stmt.getObject(index);
        // The check compares identity with ResultSet.class, so only a parameter declared with
        // exactly that class is read as a cursor.
        if (this.getJavaType() == ResultSet.class) {
            cursorResult = mapListHandler.handle((ResultSet) object);
        } else {
            setValue(object);
        }
    }

    @Override
    public Object getValue() {
        // For a cursor parameter this is null until setValue has run.
        if (this.getJavaType() == ResultSet.class) {
            return cursorResult;
        }
        return super.getValue();
    }
}

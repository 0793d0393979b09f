package org.apache.commons.dbutils;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.MapListHandler;

/**
 * Output parameter that turns a returned ResultSet into a list of row maps through the given
 * MapListHandler.
 */
public class CursorOutParameter extends OutParameter {
    private MapListHandler mapListHandler;
    private String name;

    private List<Map<String, Object>> cursorResult;

    /**
     * Creates a new output parameter.
     * @param name Parameter name
     * @param sqlType Parameter SQL type
     * @param javaType Parameter Java type
     * @param mapListHandler A handler for {@code ResultSet}s values
     */
    public CursorOutParameter(String name, int sqlType, Class javaType, MapListHandler mapListHandler) {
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

    /**
     * Read-and-possibly-convert the output value.
     * @param statement The statement with the output parameter(s).
     * @param index The index of this parameter in the statement.
     * @throws SQLException If an error occurs calling
     * {@link ResultSetHandler#handle(ResultSet)}.
     */
    @Override
    void setValue(CallableStatement statement, int index) throws SQLException {

        Object value = statement.getObject(index);
        if (getJavaType() == ResultSet.class) {
            // The ResultSet is handled while the statement is read, so getValue can return the
            // handler's list rather than the ResultSet.
            cursorResult = mapListHandler.handle((ResultSet) value);
        } else {
            setValue(value);
        }

    }

    /**
     * If the Java type is {@code ResultSet}, this returns the result of
     * {@link ResultSetHandler#handle(ResultSet)}.
     * @see OutParameter#getValue()
     */
    @Override
    public Object getValue() {
            // Before setValue has run for a ResultSet parameter, cursorResult is still null.
            return (getJavaType() == ResultSet.class) ?
                    cursorResult : super.getValue();
    }

}

package org.springframework.jdbc.core.namedparam;

import java.util.List;

/**
 * Simple wrapper for parsed SQL statements that could be reused. 
 * Includes the SQL statements and a list of named parameters.
 *
 */
public class ParsedSqlWrapper {
    ParsedSql parsedSql = null;

    /**
     * The argument must not be null, because every getter dereferences it and would throw
     * NullPointerException.
     */
    public ParsedSqlWrapper(ParsedSql parsedSql){
        this.parsedSql = parsedSql;
    }

	public List<String> getParameterNames() {
        return parsedSql.getParameterNames();
	}
    
    public int[] getParameterIndexes(int parameterPosition) {
        return parsedSql.getParameterIndexes(parameterPosition);
    }

    public String getOriginalSql() {
        return parsedSql.getOriginalSql();
    }
    
    public int getNamedParameterCount() {
        return parsedSql.getNamedParameterCount();
    }

    public int getUnnamedParameterCount() {
        return parsedSql.getUnnamedParameterCount();
    }
    
    public int getTotalParameterCount() {
        return parsedSql.getTotalParameterCount();
    }
    /**
     * Hands back the wrapped instance itself, so callers share the same parsed statement.
     */
    public ParsedSql getOrigin(){
        return parsedSql;
    }
}

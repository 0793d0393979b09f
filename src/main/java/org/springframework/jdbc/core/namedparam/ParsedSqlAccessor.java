/*
 * Exposes the parse result of a named-parameter SQL string to callers in other packages; it sits
 * in Spring's own package so that its calls into ParsedSql compile with package access.
 */
package org.springframework.jdbc.core.namedparam;

import java.util.List;

/**
 * Delegates each call to the held ParsedSql unchanged.
 */
public class ParsedSqlAccessor {
	
	ParsedSql parsedSql;
	
	/**
	 * The argument is not checked, so a null here is stored and every getter then throws
	 * NullPointerException.
	 */
	public ParsedSqlAccessor(ParsedSql sql) {
		this.parsedSql = sql;
	}
	
	public List<String> getParameterNames() {
		return this.parsedSql.getParameterNames();
	}

	public int[] getParameterIndexes(int paramIndex) {
		return this.parsedSql.getParameterIndexes(paramIndex);
	}

	public String getOriginalSql() {
		return this.parsedSql.getOriginalSql();
	}

	public int getNamedParameterCount() {
		return this.parsedSql.getNamedParameterCount();
	}

	public int getUnnamedParameterCount() {
		return this.parsedSql.getUnnamedParameterCount();
	}

	public int getTotalParameterCount() {
		return this.parsedSql.getTotalParameterCount();
	}
	
	/**
	 * Returns the same instance given to the constructor.
	 */
	public ParsedSql getParsedSql() {
		return this.parsedSql;
	}

}

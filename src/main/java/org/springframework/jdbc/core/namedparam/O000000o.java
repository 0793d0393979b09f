package org.springframework.jdbc.core.namedparam;

import java.util.List;

/**
 * Delegates each call to the held ParsedSql unchanged.
 */
public class O000000o {
	
	ParsedSql t;
	
	public O000000o(ParsedSql sql) {
		this.t = sql;
	}
	
	public List<String> getParameterNames() {
		return this.t.getParameterNames();
	}

	public int[] b(int paramIndex) {
		return this.t.getParameterIndexes(paramIndex);
	}

	public String getOriginalSql() {
		return this.t.getOriginalSql();
	}

	public int g() {
		return this.t.getNamedParameterCount();
	}

	public int h() {
		return this.t.getUnnamedParameterCount();
	}

	public int getTotalParameterCount() {
		return this.t.getTotalParameterCount();
	}
	
	/**
	 * Returns the same instance given to the constructor.
	 */
	public ParsedSql i() {
		return this.t;
	}

}

package com.cyvodex.jdbc;

import java.sql.SQLException;

/**
 * Parameter metadata over every parameter the statement sends, the literals the preparser
 * replaced included, numbered by their place in the SQL.
 */
public class InternalParameterMetaData extends IRISParameterMetaData {

	InternalParameterMetaData(ParameterCollection parameters) {
		super(parameters);
	}

	@Override
	Parameter parameter(int i) throws SQLException {
		// Indexes are 1-based over every slot, replaced literals included, unlike user ordinals. 0
		// or past the end fails.
		if (i < 1 || i > parameters.size())
			throw new SQLException("Invalid parameter index: " + i, "S1093", 466);
		return parameters.get(i - 1);
	}

	@Override
	public int getParameterCount() throws SQLException {
		return parameters.size();
	}
}

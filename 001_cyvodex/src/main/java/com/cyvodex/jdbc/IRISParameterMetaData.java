/*
 * Answers JDBC questions about a prepared statement's parameters by looking each one up in the
 * ParameterCollection given at construction and reading its nullable, type, precision, scale and
 * mode fields. Signedness, Java class name and type name are derived from the java.sql.Types code
 * alone.
 */
package com.cyvodex.jdbc;

import java.math.BigDecimal;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/** The parameters of a prepared statement the user sets, as the server described them. */
public class IRISParameterMetaData extends IRISWrapper implements ParameterMetaData {
	final ParameterCollection parameters;

	IRISParameterMetaData(ParameterCollection parameters) {
		this.parameters = parameters;
	}

	/** The parameter numbered i, 1-based. */
	Parameter parameter(int i) throws SQLException {
		// Every getter below goes through here, so numbering and the handling of an index out of
		// range are left to ParameterCollection.getUserParameter.
		return parameters.getUserParameter(i);
	}

	@Override
	public int getParameterCount() throws SQLException {
		return parameters.userParametersSize();
	}

	@Override
	public int isNullable(int i) throws SQLException {
		return parameter(i).nullable;
	}

	@Override
	public boolean isSigned(int i) throws SQLException {
		// Only the numeric codes count as signed. For example, VARCHAR, BIT or DATE falls to
		// default and gives false.
		switch (parameter(i).type) {
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
			case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
				return true;
			default:
				return false;
		}
	}

	@Override
	public int getPrecision(int i) throws SQLException {
		return parameter(i).precision;
	}

	@Override
	public int getScale(int i) throws SQLException {
		return parameter(i).scale;
	}

	@Override
	public int getParameterType(int i) throws SQLException {
		return parameter(i).type;
	}

	@Override
	public String getParameterTypeName(int i) throws SQLException {
		return IRISResultSetMetaData.typeName(parameter(i).type);
	}

	@Override
	public String getParameterClassName(int i) throws SQLException {
		// Matches the classes IRISResultSet.getObject returns for the same codes: TINYINT and
		// SMALLINT widen to Integer, and any code not listed here, such as CHAR, VARCHAR or
		// LONGVARCHAR, reports String.
		switch (parameter(i).type) {
			case Types.BIT: case Types.BOOLEAN: return Boolean.class.getName();
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Integer.class.getName();
			case Types.BIGINT: return Long.class.getName();
			case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return Double.class.getName();
			case Types.NUMERIC: case Types.DECIMAL: return BigDecimal.class.getName();
			case Types.DATE: return java.sql.Date.class.getName();
			case Types.TIME: return java.sql.Time.class.getName();
			case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
			case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return byte[].class.getName();
			default: return String.class.getName();
		}
	}

	@Override
	public int getParameterMode(int i) throws SQLException {
		// A REPLACED_LITERAL parameter counts as input. Any mode not named here reports
		// parameterModeUnknown.
		switch (parameter(i).mode) {
			case INPUT: case REPLACED_LITERAL: return ParameterMetaData.parameterModeIn;
			case INPUT_OUTPUT: return ParameterMetaData.parameterModeInOut;
			case OUTPUT: return ParameterMetaData.parameterModeOut;
			default: return ParameterMetaData.parameterModeUnknown;
		}
	}
}

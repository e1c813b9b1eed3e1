package com.cyvodex.jdbc;

/** What the server reports of a parameter or column: its type, size and name. */
class Descriptor {
	/**
	 * Until these are set, a descriptor reads as a VARCHAR of unknown nullability.
	 */
	int type = java.sql.Types.VARCHAR;
	int precision;
	int scale;
	int nullable = java.sql.ResultSetMetaData.columnNullableUnknown;
	String name;
}

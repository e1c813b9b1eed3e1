/*
 * Answers JDBC's DatabaseMetaData questions for one IRISConnection: capability questions come from
 * fixed values or from the connection's connectionInfo and conParams, and catalog queries go to
 * the server. Each catalog query method passes its request tag and its arguments, in the order its
 * JDBC signature lists them, to catalog. catalog writes one request on a new forward-only,
 * read-only IRISStatement, sends it and reads the reply while holding the connection's
 * messageCount lock. The returned IRISResultSet wraps that statement. Driver version numbers come
 * from VersionInfo, server version numbers from connectionInfo.
 */
package com.cyvodex.jdbc;

import com.cyvodex.util.VersionInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * What the server and the driver support. A catalog call sends its tag with its arguments in
 * order (a String[] or int[] as its count and elements, null as a null element); the reply holds
 * column info and all rows of the result.
 */
public class IRISDatabaseMetaData extends IRISWrapper implements DatabaseMetaData {
	/**
	 * The connection described; its messageCount is the lock catalog holds across a request and
	 * its reply, and its connectionInfo and conParams supply the server and session answers.
	 */
	private final IRISConnection connection;

	/**
	 * Package-private, so only code in this package creates it, handing in the connection it
	 * describes.
	 */
	IRISDatabaseMetaData(IRISConnection connection) {
		this.connection = connection;
	}

	/**
	 * Builds, sends and reads one catalog request. The header, arguments, send, read and column
	 * info all happen inside one synchronized block on messageCount, so other code that locks the
	 * same object cannot put its own message between this request and its reply. With no args, as
	 * in getCatalogs, only the tag is sent.
	 */
	private ResultSet catalog(byte[] tag, Object... args) throws SQLException {
		// Each call gets its own statement, made before the lock is taken; the result set returned
		// at the end wraps it.
		IRISStatement s = new IRISStatement(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
		synchronized (connection.messageCount) {
			// The tag must go first; the arguments follow in exactly the order the caller passed
			// them.
			s.output.wire.writeHeader(tag);
			for (Object a : args) {
				// For example, getTables with types {"TABLE","VIEW"} writes the count 2, then
				// "TABLE", then "VIEW"; an empty array writes only the count 0.
				if (a instanceof String[]) {
					s.output.wire.set(((String[]) a).length);
					for (String e : (String[]) a)
						s.output.wire.set(e);
				} else if (a instanceof int[]) {
					// The count is written here on its own, before the int[] is handed to set.
					s.output.wire.set(((int[]) a).length);
					s.output.wire.set((int[]) a);
				} else {
					// Everything else lands here: strings, the boxed int and boolean arguments
					// such as scope, nullable, unique and approximate, and a null String[] or
					// int[], since null fails both instanceof tests.
					s.output.wire.setObject(a);
				}
			}
			// The send carries the current count of the connection's messageCount, read while the
			// lock is held.
			s.output.send(connection.messageCount.getCount());
			// fetchDone is true only when readMessage returns ALLOW_ERROR_100, the one error code
			// allowed here; any other return leaves it false.
			s.fetchDone = s.input.readMessage(s, InStream.SEND_DATA, IRISConnection.ALLOW_ERROR_100) == IRISConnection.ALLOW_ERROR_100;
			// Column info must be read after readMessage and before the lock is released, so it
			// comes from the input of this reply.
			s.columnInfo(s.input.wire);
		}
		return new IRISResultSet(s, null);
	}

	/**
	 * Here and in every catalog method below, arguments go in the order of the JDBC signature:
	 * catalog first, then schema, then the name patterns.
	 */
	@Override
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
		return catalog(IRISConnection.JDBC_GET_ATTRIBUTES, catalog, schemaPattern, typeNamePattern, attributeNamePattern);
	}

	/**
	 * scope and nullable are autoboxed to Integer and Boolean by the varargs call, so catalog
	 * sends them through setObject.
	 */
	@Override
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
		return catalog(IRISConnection.JDBC_BESTROWID, catalog, schema, table, scope, nullable);
	}

	/**
	 * A request made of the tag alone, since no arguments follow it.
	 */
	@Override
	public ResultSet getCatalogs() throws SQLException {
		return catalog(IRISConnection.JDBC_CATALOGS);
	}

	@Override
	public ResultSet getClientInfoProperties() throws SQLException {
		return catalog(IRISConnection.JDBC_CLIENT_INFO_PROPERTIES);
	}

	@Override
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
		return catalog(IRISConnection.JDBC_COLUMNPRIV, catalog, schema, table, columnNamePattern);
	}

	/**
	 * Patterns are sent as given; nothing on this side escapes them, fills in defaults or turns a
	 * null into "%".
	 */
	@Override
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		return catalog(IRISConnection.JDBC_COLUMNS, catalog, schemaPattern, tableNamePattern, columnNamePattern);
	}

	/**
	 * Six arguments: the parent catalog, schema and table first, then the foreign ones.
	 */
	@Override
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		return catalog(IRISConnection.JDBC_CROSSREFERENCE, parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
	}

	/**
	 * Exported and imported keys take the same three arguments and differ only in the tag.
	 */
	@Override
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		return catalog(IRISConnection.JDBC_EXPORTEDKEYS, catalog, schema, table);
	}

	@Override
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
		return catalog(IRISConnection.JDBC_GET_FUNCTION_COLUMNS, catalog, schemaPattern, functionNamePattern, columnNamePattern);
	}

	@Override
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
		return catalog(IRISConnection.JDBC_GET_FUNCTIONS, catalog, schemaPattern, functionNamePattern);
	}

	@Override
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		return catalog(IRISConnection.JDBC_IMPORTEDKEYS, catalog, schema, table);
	}

	/**
	 * unique and approximate follow the table as boxed Booleans, in that order.
	 */
	@Override
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
		return catalog(IRISConnection.JDBC_INDEXINFO, catalog, schema, table, unique, approximate);
	}

	@Override
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		return catalog(IRISConnection.JDBC_PRIMARYKEYS, catalog, schema, table);
	}

	@Override
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
		return catalog(IRISConnection.JDBC_PROCEDURECOL, catalog, schemaPattern, procedureNamePattern, columnNamePattern);
	}

	@Override
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		return catalog(IRISConnection.JDBC_PROCEDURES, catalog, schemaPattern, procedureNamePattern);
	}

	@Override
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		return catalog(IRISConnection.JDBC_PSEUDO_COLUMNS, catalog, schemaPattern, tableNamePattern, columnNamePattern);
	}

	/**
	 * Two explicit nulls give the request the same shape as getSchemas(catalog, schemaPattern)
	 * under the same tag.
	 */
	@Override
	public ResultSet getSchemas() throws SQLException {
		return catalog(IRISConnection.JDBC_SCHEMAS, null, null);
	}

	@Override
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		return catalog(IRISConnection.JDBC_SCHEMAS, catalog, schemaPattern);
	}

	@Override
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		return catalog(IRISConnection.JDBC_SUPER_TABLES, catalog, schemaPattern, tableNamePattern);
	}

	@Override
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
		return catalog(IRISConnection.JDBC_SUPER_TYPES, catalog, schemaPattern, typeNamePattern);
	}

	@Override
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		return catalog(IRISConnection.JDBC_TABLEPRIV, catalog, schemaPattern, tableNamePattern);
	}

	@Override
	public ResultSet getTableTypes() throws SQLException {
		return catalog(IRISConnection.JDBC_TABLETYPES);
	}

	/**
	 * A null types goes through setObject; a non-null one goes through the String[] branch as its
	 * count and its elements.
	 */
	@Override
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		return catalog(IRISConnection.JDBC_TABLES, catalog, schemaPattern, tableNamePattern, types);
	}

	@Override
	public ResultSet getTypeInfo() throws SQLException {
		return catalog(IRISConnection.JDBC_TYPEINFO);
	}

	/**
	 * A non-null types array goes through the int[] branch; a null one goes through setObject.
	 */
	@Override
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
		return catalog(IRISConnection.JDBC_UDTS, catalog, schemaPattern, typeNamePattern, types);
	}

	@Override
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
		return catalog(IRISConnection.JDBC_VERSIONCOL, catalog, schema, table);
	}

	/**
	 * An empty separator and catalog term, in line with the false answers of every
	 * supportsCatalogsIn method below.
	 */
	@Override
	public String getCatalogSeparator() throws SQLException {
		return "";
	}

	@Override
	public String getCatalogTerm() throws SQLException {
		return "";
	}

	@Override
	public String getDatabaseProductName() throws SQLException {
		return "CyvoDex IRIS";
	}

	/**
	 * Comes from connectionInfo, so it describes the server this connection reached, not the
	 * driver.
	 */
	@Override
	public String getDatabaseProductVersion() throws SQLException {
		return connection.connectionInfo.serverVersion;
	}

	@Override
	public String getDriverName() throws SQLException {
		return "CyvoDex IRIS JDBC";
	}

	/**
	 * Comes from VersionInfo and does not depend on the server.
	 */
	@Override
	public String getDriverVersion() throws SQLException {
		return VersionInfo.getClientVersion();
	}

	/**
	 * '%' is the one character beyond letters, digits and underscore reported as usable in
	 * unquoted names.
	 */
	@Override
	public String getExtraNameCharacters() throws SQLException {
		return "%";
	}

	/**
	 * Identifiers are quoted with a double quote; quoted names keep their case, as
	 * storesMixedCaseQuotedIdentifiers reports.
	 */
	@Override
	public String getIdentifierQuoteString() throws SQLException {
		return "\"";
	}

	/**
	 * This and the other function lists are comma-separated names with no spaces, the form JDBC
	 * callers split on commas.
	 */
	@Override
	public String getNumericFunctions() throws SQLException {
		return "ABS,CEILING,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,ROUND,SIGN,SQRT,TRUNCATE";
	}

	@Override
	public String getProcedureTerm() throws SQLException {
		return "procedure";
	}

	/**
	 * Empty, so no keywords beyond the standard SQL ones are reported.
	 */
	@Override
	public String getSQLKeywords() throws SQLException {
		return "";
	}

	@Override
	public String getSchemaTerm() throws SQLException {
		return "schema";
	}

	/**
	 * Callers put this backslash before '_' or '%' in a pattern argument to mean the character
	 * itself, e.g. "A\\_B" for a name holding an underscore; catalog passes such a pattern on
	 * unchanged.
	 */
	@Override
	public String getSearchStringEscape() throws SQLException {
		return "\\";
	}

	@Override
	public String getStringFunctions() throws SQLException {
		return "ASCII,CHAR,CONCAT,LCASE,LEFT,LENGTH,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SPACE,SUBSTRING,UCASE";
	}

	@Override
	public String getSystemFunctions() throws SQLException {
		return "DATABASE,IFNULL,USER";
	}

	@Override
	public String getTimeDateFunctions() throws SQLException {
		return "CURDATE,CURTIME,DAYOFMONTH,HOUR,MINUTE,MONTH,NOW,SECOND,YEAR";
	}

	/**
	 * URL and user name come from conParams, the settings this connection was opened with.
	 */
	@Override
	public String getURL() throws SQLException {
		return connection.conParams.getURL();
	}

	@Override
	public String getUserName() throws SQLException {
		return connection.conParams.username;
	}

	/**
	 * Returns the connection given to the constructor, not a new one.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		return connection;
	}

	/**
	 * ROWID_UNSUPPORTED: the driver offers no RowId values.
	 */
	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	@Override
	public boolean allProceduresAreCallable() throws SQLException {
		return false;
	}

	@Override
	public boolean allTablesAreSelectable() throws SQLException {
		return true;
	}

	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		return false;
	}

	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return false;
	}

	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return false;
	}

	/**
	 * For every result set type, deletes, inserts and updates are not detected and no own or
	 * others' changes are visible; the type argument is ignored by all nine methods.
	 */
	@Override
	public boolean deletesAreDetected(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		return false;
	}

	/**
	 * false even though supportsGetGeneratedKeys is true.
	 */
	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return false;
	}

	@Override
	public boolean insertsAreDetected(int type) throws SQLException {
		return false;
	}

	/**
	 * true although getCatalogSeparator and getCatalogTerm are empty.
	 */
	@Override
	public boolean isCatalogAtStart() throws SQLException {
		return true;
	}

	/**
	 * Delegates to the connection, so the answer follows its current read-only setting.
	 */
	@Override
	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly();
	}

	@Override
	public boolean locatorsUpdateCopy() throws SQLException {
		return false;
	}

	/**
	 * A null operand makes the whole concatenation null.
	 */
	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException {
		return true;
	}

	/**
	 * Of the four null-ordering answers only nullsAreSortedLow is true; they must stay consistent,
	 * since callers expect exactly one to hold.
	 */
	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException {
		return false;
	}

	@Override
	public boolean nullsAreSortedAtStart() throws SQLException {
		return false;
	}

	@Override
	public boolean nullsAreSortedHigh() throws SQLException {
		return false;
	}

	@Override
	public boolean nullsAreSortedLow() throws SQLException {
		return true;
	}

	@Override
	public boolean othersDeletesAreVisible(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean othersInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean ownDeletesAreVisible(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean ownInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		return false;
	}

	/**
	 * Unquoted identifiers are stored in upper case and quoted ones keep their case, so of the six
	 * stores methods only storesUpperCaseIdentifiers and storesMixedCaseQuotedIdentifiers return
	 * true.
	 */
	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		return true;
	}

	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return true;
	}

	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	/**
	 * Only ANSI-92 entry level is claimed; intermediate and full return false.
	 */
	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsANSI92FullSQL() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsBatchUpdates() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsColumnAliasing() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsConvert() throws SQLException {
		return false;
	}

	/**
	 * false for every pair of types, in line with supportsConvert().
	 */
	@Override
	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsFullOuterJoins() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsGroupBy() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsGroupByUnrelated() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsLikeEscapeClause() throws SQLException {
		return true;
	}

	/**
	 * Outer joins and limited outer joins are supported, while full outer joins are not.
	 */
	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException {
		return true;
	}

	/**
	 * false here and true for quoted names, matching the stores answers above.
	 */
	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return true;
	}

	/**
	 * A statement may give several results, but only one may be open at a time.
	 */
	@Override
	public boolean supportsMultipleOpenResults() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsMultipleResultSets() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsMultipleTransactions() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsNamedParameters() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsNonNullableColumns() throws SQLException {
		return true;
	}

	/**
	 * Cursors stay open across commit but not rollback, while statements stay open across both;
	 * this matches HOLD_CURSORS_OVER_COMMIT as the only holdability.
	 */
	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsOrderByUnrelated() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsOuterJoins() throws SQLException {
		return true;
	}

	/**
	 * Positioned delete and update are both false, in line with CONCUR_READ_ONLY being the only
	 * concurrency accepted.
	 */
	@Override
	public boolean supportsPositionedDelete() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsPositionedUpdate() throws SQLException {
		return false;
	}

	/**
	 * true only for a supported type with CONCUR_READ_ONLY: (TYPE_SCROLL_INSENSITIVE,
	 * CONCUR_READ_ONLY) gives true, while (TYPE_FORWARD_ONLY, CONCUR_UPDATABLE) and
	 * (TYPE_SCROLL_SENSITIVE, CONCUR_READ_ONLY) give false.
	 */
	@Override
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY;
	}

	/**
	 * Only HOLD_CURSORS_OVER_COMMIT, the same value getResultSetHoldability returns.
	 */
	@Override
	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	/**
	 * Forward-only and scroll-insensitive are accepted; TYPE_SCROLL_SENSITIVE is refused.
	 */
	@Override
	public boolean supportsResultSetType(int type) throws SQLException {
		return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	/**
	 * true, as is supportsTransactions; supportsMultipleTransactions also returns true.
	 */
	@Override
	public boolean supportsSavepoints() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSelectForUpdate() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsStatementPooling() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsStoredProcedures() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSubqueriesInExists() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSubqueriesInIns() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsTableCorrelationNames() throws SQLException {
		return true;
	}

	/**
	 * Levels are JDBC bit values tested as a mask against supportedIsolationLevels: with a mask of
	 * 3, READ_COMMITTED (2) gives 3 & 2 = 2, so true, and SERIALIZABLE (8) gives 0, so false.
	 * TRANSACTION_NONE is 0, and 0 & mask always equals 0, so it needs the explicit test to be
	 * refused.
	 */
	@Override
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		return level != Connection.TRANSACTION_NONE && (connection.connectionInfo.supportedIsolationLevels & level) == level;
	}

	@Override
	public boolean supportsTransactions() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsUnion() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsUnionAll() throws SQLException {
		return true;
	}

	@Override
	public boolean updatesAreDetected(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean usesLocalFilePerTable() throws SQLException {
		return false;
	}

	@Override
	public boolean usesLocalFiles() throws SQLException {
		return false;
	}

	/**
	 * Major and minor server versions come from connectionInfo, like getDatabaseProductVersion.
	 */
	@Override
	public int getDatabaseMajorVersion() throws SQLException {
		return connection.connectionInfo.serverMajorVersion;
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException {
		return connection.connectionInfo.serverMinorVersion;
	}

	/**
	 * Comes from conParams, the connection's own settings.
	 */
	@Override
	public int getDefaultTransactionIsolation() throws SQLException {
		return connection.conParams.getTransactionIsolationLevel();
	}

	/**
	 * Declared without throws, as in the DatabaseMetaData interface; the numbers come from
	 * VersionInfo.
	 */
	@Override
	public int getDriverMajorVersion() {
		return VersionInfo.getMajorVersion();
	}

	@Override
	public int getDriverMinorVersion() {
		return VersionInfo.getMinorVersion();
	}

	/**
	 * The JDBC version is also taken from VersionInfo, not from the server.
	 */
	@Override
	public int getJDBCMajorVersion() throws SQLException {
		return VersionInfo.getJDBCMajorVersion();
	}

	@Override
	public int getJDBCMinorVersion() throws SQLException {
		return VersionInfo.getJDBCMinorVersion();
	}

	/**
	 * 0 means no limit or not known, as JDBC defines it; every getMax method here returns 0.
	 */
	@Override
	public int getMaxBinaryLiteralLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxCatalogNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxCharLiteralLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInGroupBy() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInIndex() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInOrderBy() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInSelect() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInTable() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxConnections() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxCursorNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxIndexLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxProcedureNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxRowSize() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxSchemaNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxStatementLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxStatements() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxTableNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxTablesInSelect() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxUserNameLength() throws SQLException {
		return 0;
	}

	/**
	 * Must match supportsResultSetHoldability, which accepts only this value.
	 */
	@Override
	public int getResultSetHoldability() throws SQLException {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	/**
	 * sqlStateSQL: SQLSTATE values are reported as SQL-standard codes.
	 */
	@Override
	public int getSQLStateType() throws SQLException {
		return DatabaseMetaData.sqlStateSQL;
	}
}

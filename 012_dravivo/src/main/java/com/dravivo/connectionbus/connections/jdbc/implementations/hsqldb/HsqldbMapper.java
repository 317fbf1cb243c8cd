/*
 * Maps JDBC type codes and column metadata to HSQLDB column type text, and supplies
 * HSQLDB-specific limits and error states. getSQLColumnDefinition(Column) adds a length or
 * precision suffix to the base name chosen by getSQLColumnDefinition(int), which throws for any
 * type code outside its switch. The remaining methods return fixed values: a 128-character name
 * limit, vendor-code and SQL-state pairs for connection and missing-store errors, one user-facing
 * message, and minimum version numbers of 0.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb;

import static java.sql.Types.BIGINT;
import static java.sql.Types.BINARY;
import static java.sql.Types.BIT;
import static java.sql.Types.BOOLEAN;
import static java.sql.Types.DECIMAL;
import static java.sql.Types.DOUBLE;
import static java.sql.Types.FLOAT;
import static java.sql.Types.INTEGER;
import static java.sql.Types.LONGNVARCHAR;
import static java.sql.Types.LONGVARBINARY;
import static java.sql.Types.LONGVARCHAR;
import static java.sql.Types.NVARCHAR;
import static java.sql.Types.REAL;
import static java.sql.Types.SMALLINT;
import static java.sql.Types.TIMESTAMP;
import static java.sql.Types.VARBINARY;
import static java.sql.Types.VARCHAR;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.mapping.SQLState;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;

public class HsqldbMapper extends Mapper {

	public static final int MAX_DATABASE_OBJECT_NAME_LENGTH = 128;

	@Override
	public String getSQLColumnDefinition(Column column) {
		StringBuilder definitionBuilder = new StringBuilder();
		definitionBuilder.append(getSQLColumnDefinition(column.getType()));
		// Only NVARCHAR gets a length. A length of 200 gives VARCHAR_IGNORECASE(200), while a
		// length of 0 or less gives VARCHAR_IGNORECASE(2147483647). VARCHAR gets the same base
		// name but no suffix.
		if (column.getType() == NVARCHAR) {
			definitionBuilder.append('(');
			if (column.getLength() > 0) {
				definitionBuilder.append(column.getLength());
			} else {
				definitionBuilder.append(Integer.MAX_VALUE);
			}
			definitionBuilder.append(')');
		} else if (column.getType() == DECIMAL) {
			definitionBuilder.append('(').append(column.getPrecision()).append(", ").append(column.getScale())
					.append(')');
		}
		return definitionBuilder.toString();
	}

	@Override
	public String getSQLColumnDefinition(int type) {
		String definition;
		switch (type) {
		case NVARCHAR:
		case VARCHAR:
			// Both string types map to HSQLDB's case-insensitive VARCHAR_IGNORECASE, so
			// comparisons on these columns ignore case.
			definition = "VARCHAR_IGNORECASE";
			break;
		case BIGINT:
			definition = "BIGINT";
			break;
		case BINARY:
			definition = "BINARY";
			break;
		case BIT:
		case BOOLEAN:
			definition = "BOOLEAN";
			break;
		case DECIMAL:
			definition = "DECIMAL";
			break;
		case DOUBLE:
			definition = "DOUBLE";
			break;
		case FLOAT:
			definition = "FLOAT";
			break;
		case INTEGER:
			definition = "INT";
			break;
		case LONGVARBINARY:
			definition = "LONGVARBINARY";
			break;
		case LONGNVARCHAR:
		case LONGVARCHAR:
			definition = "LONGVARCHAR";
			break;
		case REAL:
			definition = "REAL";
			break;
		case SMALLINT:
			definition = "SMALLINT";
			break;
		case TIMESTAMP:
			definition = "TIMESTAMP";
			break;
		case VARBINARY:
			definition = "VARBINARY";
			break;
		default:
			throw new ConnectionBusRuntimeException("SQL type '" + type + "' isn't valid.");
		}
		return definition;
	}

	@Override
	public int getMaxDatabaseObjectNameLength() {
		return MAX_DATABASE_OBJECT_NAME_LENGTH;
	}

	@Override
	public SQLState getConnectionErrorState() {
		return new SQLState(-80, "08000");
	}

	@Override
	public SQLState getConnectionTimeoutState() {
		// Timeouts reuse the connection-error pair, so both conditions are reported with the same
		// codes.
		return getConnectionErrorState();
	}

	@Override
	public SQLState getDataStoreNotExistState() {
		return new SQLState(-465, "S1000");
	}

	@Override
	public String getUserFriendlyMessage(int vendorSQLCode, String stateSQLCode) {
		// The S1000 state and vendor code -454 must both match; any other pair returns null.
		if ("S1000".equals(stateSQLCode) && -454 == vendorSQLCode) {
			StringBuilder sb = new StringBuilder();
			sb.append(
					"You tried to upgrade an old HSQLDB database. However, the last time this project ran, the Dravivo Runtime did not stop normally.");
			sb.append(
					" Start your project with the previous version of the Modeler and then shutdown the Dravivo Runtime properly.");
			return sb.toString();
		}
		return null;
	}

	@Override
	public int getMinimumMajorVersion() {
		return 0;
	}

	@Override
	public int getMinimumMinorVersion() {
		return 0;
	}
}

/*
 * Maps JDBC type codes to SQL Server column types and supplies server-specific limits and error
 * states. Column definitions add a length for NVARCHAR and a precision and scale for DECIMAL. Both
 * definition methods depend on the major version held by the base Mapper, which must be non-zero
 * before they are called. The timestamp type is the only choice that varies with that version.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.mapping.SQLState;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;

import java.sql.Types;

public class SQLServerMapper extends Mapper {
    /**
     * Major version numbers compared with getMajorDatabaseVersion: 9 is the lowest accepted, and
     * 10 or higher switches timestamps to datetime2(3).
     */
    public static final int SQL_SERVER_2005 = 9;

    public static final int SQL_SERVER_2008 = 10;

    /**
     * Identifier length limit reported through getMaxDatabaseObjectNameLength.
     */
    private static final int MAX_DATABASE_OBJECT_NAME_LENGTH = 128;

    @Override
    public int getMinimumMajorVersion() {
        return SQL_SERVER_2005;
    }

    @Override
    public int getMinimumMinorVersion() {
        return 0;
    }

    @Override
    public String getSQLColumnDefinition(Column column) {
        StringBuilder builder = new StringBuilder();
        // Only NVARCHAR columns get an explicit length; every other type, VARCHAR included, goes
        // through the single-type mapping in the else branch, which adds no length.
        if (column.getType() == Types.NVARCHAR) {
            // A length of 1 to 4000 is kept, so 200 gives "nvarchar(200)"; 0, a negative length or
            // 4001 falls through to "nvarchar(max)".
            if (column.getLength() > 0 && column.getLength() <= 4000) {
                // nvarchar column
                builder.append(getSQLColumnDefinition(column.getType()));
                builder.append('(');
                builder.append(column.getLength());
                builder.append(')');
            } else {
                // unlimited length: nvarchar(max) column
                builder.append(getSQLColumnDefinition(Types.LONGNVARCHAR));
            }
        } else {
            builder.append(getSQLColumnDefinition(column.getType()));
            if (column.getType() == Types.DECIMAL) {
                // Precision and scale come straight from the column, so precision 28 and scale 8
                // give "decimal(28, 8)".
                builder.append('(').append(column.getPrecision()).append(", ").append(column.getScale()).append(')');
            }
        }
        return builder.toString();
    }

    @Override
    public String getSQLColumnDefinition(int sqlType) {
        // A zero major version means the version was never set; every type throws here, even types
        // whose mapping does not depend on the version.
        if (getMajorDatabaseVersion() == 0) {
            throw new ConnectionBusRuntimeException("The specific version of this database is not known, "
                    + "so it is not possible to choose the right column data type.");
        }
        String result;
        // Several JDBC codes share one server type (VARCHAR to nvarchar, FLOAT and REAL to real,
        // BINARY and VARBINARY to varbinary(max), BOOLEAN to bit); any code not listed, such as
        // DATE or CHAR, reaches the default case and throws.
        switch (sqlType) {
            case Types.NVARCHAR:
            case Types.VARCHAR:
                result = "nvarchar";
                break;
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                result = "nvarchar(max)";
                break;
            case Types.LONGVARBINARY:
            case Types.BINARY:
            case Types.VARBINARY:
                result = "varbinary(max)";
                break;

            case Types.BIGINT:
                result = "bigint";
                break;
            case Types.DECIMAL:
                result = "decimal";
                break;
            case Types.DOUBLE:
                result = "float(53)";
                break;
            case Types.FLOAT:
            case Types.REAL:
                result = "real";
                break;
            case Types.INTEGER:
                result = "int";
                break;
            case Types.SMALLINT:
                result = "smallint";
                break;
            case Types.BOOLEAN:
            case Types.BIT:
                result = "bit";
                break;

            case Types.TIMESTAMP:
                // Major version 9 gets datetime; version 10 and later get datetime2 with
                // millisecond precision.
                if (getMajorDatabaseVersion() < SQL_SERVER_2008) {
                    result = "datetime";
                } else {
                    result = "datetime2(3)";
                }
                break;

            default:
                throw new ConnectionBusRuntimeException("SQL type '" + sqlType + "' isn't valid.");
        }
        return result;
    }

    @Override
    public int getMaxDatabaseObjectNameLength() {
        return MAX_DATABASE_OBJECT_NAME_LENGTH;
    }

    @Override
    public SQLState getConnectionErrorState() {
        return new SQLState(0, "08S01");
    }

    @Override
    public SQLState getConnectionTimeoutState() {
        // Timeouts return the same state values as connection errors, so anything matching on
        // state handles both the same way.
        return getConnectionErrorState();
    }

    @Override
    public SQLState getDataStoreNotExistState() {
        return new SQLState(4060, "S0001");
    }
}

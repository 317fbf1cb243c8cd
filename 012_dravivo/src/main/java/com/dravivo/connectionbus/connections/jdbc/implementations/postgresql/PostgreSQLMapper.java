/*
 * Maps JDBC type codes to PostgreSQL column types and supplies PostgreSQL-specific limits,
 * SQLSTATE codes and the minimum server version. getSQLColumnDefinition(Column) builds on the
 * type-only overload, adding a length for NVARCHAR and precision and scale for DECIMAL. Any type
 * code outside the switch throws a ConnectionBusRuntimeException.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.mapping.SQLState;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;

import java.sql.Types;

/**
 * Class which maps between different SQL concepts, like column definitions,
 * and also implementation specific error codes for a data store.
 */
public class PostgreSQLMapper extends Mapper {
    
    /**
     * PostgreSQL truncates identifiers longer than 63 bytes, so longer generated names would
     * collide after truncation.
     */
    public static final int MAX_DATABASE_OBJECT_NAME_LENGTH = 63;

    @Override
    public String getSQLColumnDefinition(Column col) {
        StringBuilder sb = new StringBuilder();
        sb.append(getSQLColumnDefinition(col.getType()));

        // If the column is a String type and the length is positive, appending the length.
        if (col.getType() == Types.NVARCHAR) {
            if (col.getLength() > 0) {
                sb.append('(');
                sb.append(col.getLength());
                sb.append(')');
            }
        } else if (col.getType() == Types.DECIMAL) {
            // For example, precision 10 and scale 2 give decimal(10, 2).
            sb.append('(').append(col.getPrecision()).append(", ").append(col.getScale()).append(')');
        }

        return sb.toString();
    }

    @Override
    public String getSQLColumnDefinition(int type) {
        // Convert DataType to a string literal for SQL
        String columnType;

        switch (type) {
        case Types.VARCHAR:
            columnType = "varchar";
            break;
        case Types.INTEGER:
            columnType = "int4";
            break;
        case Types.DECIMAL:
            columnType = "decimal";
            break;
        case Types.SMALLINT:
            columnType = "int2";
            break;
        case Types.BIGINT:
            columnType = "int8";
            break;
        case Types.BOOLEAN:
        // BIT is treated as a boolean here, not as a bit string.
        case Types.BIT:
            columnType = "bool";
            break;
        case Types.FLOAT:
        // FLOAT shares float4 with REAL, so it maps to single precision, while only DOUBLE gets
        // float8.
        case Types.REAL:
            columnType = "float4";
            break;
        case Types.DOUBLE:
            columnType = "float8";
            break;
        case Types.TIMESTAMP:
            columnType = "timestamp";
            break;
        case Types.NVARCHAR:
            columnType = "varchar";
            break;
        case Types.LONGVARCHAR:
        case Types.LONGNVARCHAR:
            columnType = "text";
            break;

        case Types.BINARY:
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
            columnType = "bytea";
            break;

        default:
            throw new ConnectionBusRuntimeException("SQL type '" + type + "' isn't valid.");
        }

        return columnType;
    }

    @Override
    public int getMaxDatabaseObjectNameLength() {
        return MAX_DATABASE_OBJECT_NAME_LENGTH;
    }

    @Override
    public SQLState getConnectionErrorState() {
        return new SQLState(0, "08004");
    }

    @Override
    public SQLState getConnectionTimeoutState() {
        return new SQLState(0, "08001");
    }
    
    @Override
    public SQLState getDataStoreNotExistState() {
        // 3D000 is the SQLSTATE PostgreSQL reports for an invalid catalog name, which is what a
        // connection to a database that does not exist produces.
        return new SQLState(0, "3D000");
    }

    @Override
    public int getMinimumMajorVersion() {
        // Together with the minor version below, this sets 8.2 as the oldest supported server.
        return 8;
    }

    @Override
    public int getMinimumMinorVersion() {
        return 2;
    }
}

/*
 * Supplies Oracle mapping rules: SQL type names for column definitions, UTC reading of date and
 * time values, upper-cased object names of at most 30 characters, and naming of primary key
 * sequences. getSQLColumnDefinition(Column) builds on the type-code overload, adding a length for
 * short NVARCHAR columns and precision and scale for DECIMAL. Generated sequence names are kept in
 * the inherited sequenceKeyToRealSequenceNames map, so a table keeps its name across calls and new
 * names avoid existing ones. It also reports the connection error state, a minimum server version
 * of 10.2, index prefixes and the sequence suffix.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.mapping.SQLState;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import oracle.sql.DATE;
import oracle.sql.TIMESTAMP;

import org.apache.commons.lang3.StringUtils;

public class OracleMapper extends Mapper
{
    /**
     * Returned by getMaxDatabaseObjectNameLength and used as the budget for generated sequence
     * names.
     */
    protected static final int MAX_DATABASE_OBJECT_NAME_LENGTH = 30;
    /**
     * NVARCHAR columns of length 1 to 2000 become nvarchar2(n); any other length falls back to
     * nclob.
     */
    protected static final int MAX_NVARCHAR2_LENGTH = 2000;

    public OracleMapper() {
        setExplicitPrimaryKeyIndex(true);
    }

    @Override
    public Object getObjectOfUnknownType(ResultSet resultSet, int columnIndex) throws SQLException {
        Object value = resultSet.getObject(columnIndex);
        // Date and time values, whether returned as Oracle driver types or standard JDBC types,
        // are read again with the calendar from getUTCCalendar; any other value comes back
        // unchanged.
        if (value instanceof TIMESTAMP) {
            value = resultSet.getTimestamp(columnIndex, getUTCCalendar());
        } else if (value instanceof DATE) {
            value = resultSet.getDate(columnIndex, getUTCCalendar());
        } else if (value instanceof java.sql.Timestamp) {
            value = resultSet.getTimestamp(columnIndex, getUTCCalendar());
        } else if (value instanceof java.sql.Date) {
            value = resultSet.getDate(columnIndex, getUTCCalendar());
        }
        return value;
    }

    @Override
    protected String getDatabaseName(String name, int maxLength, int index) {
        // Upper-casing with the English locale keeps the result independent of the default locale,
        // where some languages map i to a different capital.
        String databaseName = super.getDatabaseName(name, maxLength, index).toUpperCase(Locale.ENGLISH);
        return databaseName;
    }

    @Override
    public String getSQLColumnDefinition(Column column) {
        StringBuilder sqlColumnDefinition = new StringBuilder();
        if (column.getType() == java.sql.Types.NVARCHAR) {
            // Example: length 200 gives nvarchar2(200), while length 0 or 4000 gives nclob.
            if (column.getLength() > 0 && column.getLength() <= MAX_NVARCHAR2_LENGTH) {
                sqlColumnDefinition.append(getSQLColumnDefinition(column.getType()));
                sqlColumnDefinition.append('(');
                sqlColumnDefinition.append(column.getLength());
                sqlColumnDefinition.append(')');
            } else {
                sqlColumnDefinition.append(getSQLColumnDefinition(java.sql.Types.LONGNVARCHAR));
            }
        } else {
            sqlColumnDefinition.append(getSQLColumnDefinition(column.getType()));
            // Example: DECIMAL with precision 18 and scale 4 renders as number(18, 4).
            if (column.getType() == java.sql.Types.DECIMAL) {
                sqlColumnDefinition.append('(').append(column.getPrecision()).append(", ").append(column.getScale()).append(')');
            }
        }
        return sqlColumnDefinition.toString();
    }

    @Override
    public String getSQLColumnDefinition(int type) {
        String typedef;
        switch (type) {
        case java.sql.Types.SMALLINT:
            typedef = "number(5)";
            break;
        case java.sql.Types.INTEGER:
            typedef = "number(10)";
            break;
        case java.sql.Types.NVARCHAR:
        case java.sql.Types.VARCHAR:
            typedef = "nvarchar2";
            break;
        case java.sql.Types.DOUBLE:
            typedef = "binary_double";
            break;
        case java.sql.Types.DECIMAL:
            typedef = "number";
            break;
        case java.sql.Types.BIGINT:
            typedef = "number(20)";
            break;
        case java.sql.Types.BINARY:
        case java.sql.Types.LONGVARBINARY:
        case java.sql.Types.VARBINARY:
            typedef = "blob";
            break;
        case java.sql.Types.BIT:
        case java.sql.Types.BOOLEAN:
            typedef = "number(1)"; // Oracle has no boolean column type
            break;
        case java.sql.Types.TIMESTAMP:
            // Three fractional digits keep millisecond precision.
            typedef = "TIMESTAMP(3)";
            break;
        case java.sql.Types.REAL:
        case java.sql.Types.FLOAT:
            typedef = "binary_float";
            break;
        case java.sql.Types.LONGNVARCHAR:
        case java.sql.Types.LONGVARCHAR:
            typedef = "nclob";
            break;
        // Unlisted type codes such as DATE or CHAR are rejected with a runtime exception rather
        // than mapped.
        default:
            throw new ConnectionBusRuntimeException("SQL type '" + type + "' isn't valid.");
        }
        return typedef;
    }

    @Override
    public int getMaxDatabaseObjectNameLength() {
        return MAX_DATABASE_OBJECT_NAME_LENGTH;
    }

    @Override
    public SQLState getConnectionErrorState() {
        // Connection errors are matched by vendor code 17002 with no SQL state string; timeouts
        // reuse the same state.
        return new SQLState(17002, null);
    }

    @Override
    public SQLState getConnectionTimeoutState() {
        return getConnectionErrorState();
    }

    @Override
    public SQLState getDataStoreNotExistState() {
        // Null means no state is defined for a missing data store.
        return null;
    }

    /**
     * The map is checked first, so a name is generated once per table's id sequence and later
     * calls return the stored one.
     */
    public String getTablePrimaryKeySequenceName(final String tableName) {
        final String sequenceKey = getSequenceKey(tableName, "id");
        String sequenceName = sequenceKeyToRealSequenceNames.get(sequenceKey);
        if (sequenceName == null) {
            // Example: a table-name hash of -12345 gives suffix _12345_MXSEQ, 12 characters,
            // leaving 18 of the 30 for the name part.
            final String suffix = "_" + Math.abs(tableName.hashCode()) + "_MXSEQ";
            final int maxNameLength = getMaxDatabaseObjectNameLength() - suffix.length();
            // Only the text after the first $ is used; a table name without $ yields an empty
            // part.
            final String namePart = StringUtils.substringAfter(tableName, "$");
            int i = 1; // counter to avoid collisions with existing sequence names
            // The index starts at 1 and rises until the candidate is no value already in the map,
            // so two tables whose shortened names and suffixes coincide still get distinct
            // sequences.
            do {
                sequenceName = getDatabaseName(namePart, maxNameLength, i++).toUpperCase(Locale.ENGLISH) + suffix;
            } while (sequenceKeyToRealSequenceNames.containsValue(sequenceName));
            sequenceKeyToRealSequenceNames.put(sequenceKey, sequenceName);
        }
        return sequenceName;
    }

    @Override
    public int getMinimumMajorVersion() {
        // Together with the minor version below, the minimum supported server version is 10.2.
        return 10;
    }

    @Override
    public int getMinimumMinorVersion() {
        return 2;
    }

    @Override
    protected String getPkIndexPrefix() {
        // Upper-cased to match the upper-cased object names produced by getDatabaseName.
        return super.getPkIndexPrefix().toUpperCase();
    }

    @Override
    protected String getIndexPrefix() {
        return "IDX_";
    }

    @Override
    protected String getSequenceSuffix() {
        return "_MXSEQ";
    }
}

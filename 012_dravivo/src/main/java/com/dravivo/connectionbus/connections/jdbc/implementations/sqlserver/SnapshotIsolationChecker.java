package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and changes the database-wide READ_COMMITTED_SNAPSHOT setting of SQL Server.
 */
public class SnapshotIsolationChecker {
    private static String checkReadCommittedShapshotQuery = "SELECT sd.is_read_committed_snapshot_on FROM sys.databases AS sd WHERE name = ?";

    /**
     * Returns true if read committed snapshot set to ON
     */
    public static boolean isReadCommittedSnapshotOn(Connection connection) throws SQLException {
        // The current catalog is bound as a parameter, so its name needs no quoting in this query.
        PreparedStatement statement = connection.prepareStatement(checkReadCommittedShapshotQuery);
        try {
            statement.setString(1, connection.getCatalog());
            ResultSet rs = statement.executeQuery();
            boolean isOn = false;
            try {
                // If no database row matches the catalog name, the result stays false.
                if (rs.next()) {
                    isOn = rs.getBoolean(1);
                }
            } finally {
                rs.close();
            }
            return isOn;
        } finally {
            statement.close();
        }
    }

    /**
     * Returns a SQLCommand which alters the given database to read committed snapshot on or off.
     */
    public static SQLCommandImpl getSQLCommand(String databaseName, boolean on) {
        // Closing brackets inside a bracketed identifier are escaped by doubling them
        String quotedDatabaseName = String.valueOf(databaseName).replace("]", "]]");
        // String.valueOf turns a null name into "null". A name a]b renders as ALTER DATABASE
        // [a]]b] SET READ_COMMITTED_SNAPSHOT ON.
        SQLCommandImpl computedCommand = new SQLCommandImpl("ALTER DATABASE [" + quotedDatabaseName + "] SET READ_COMMITTED_SNAPSHOT " + (on ? "ON" : "OFF"));
        // SQL Server only switches this option when no other connection uses the database, hence
        // the exclusive, isolated settings.
        computedCommand.setUseSuperConnection(true);
        computedCommand.setExecuteIsolated(true);
        computedCommand.setMustBeTheOnlyConnection(true);
        computedCommand.setTimeout(10000);
        return computedCommand;
    }
}

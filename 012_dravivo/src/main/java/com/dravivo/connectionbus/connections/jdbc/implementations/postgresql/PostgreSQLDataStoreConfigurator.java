/*
 * Configures PostgreSQL connections for the JDBC data store. A private helper builds a
 * PGSimpleDataSource from host, optional port, user, password and the SSL flag. The regular data
 * source then points it at the configured database, while the admin data source points it at the
 * 'postgres' database. That lets createDatabase issue CREATE DATABASE before the target exists.
 * createDatabase first lists the existing databases and refuses to create one that is already
 * there.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStoreConfigurator;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.JDBCDataStoreConfiguration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.ds.PGSimpleDataSource;

public class PostgreSQLDataStoreConfigurator extends JDBCDataStoreConfigurator {

    public PostgreSQLDataStoreConfigurator(JDBCDataStoreConfiguration configuration, ILogNode logNode) {

        super(configuration, logNode);
    }

    private PGSimpleDataSource createDefaultDataSource() {
        // The check runs for the admin source as well, even though that source never connects to
        // this database, so a blank name makes both data sources fail early.
        if (StringUtils.isBlank(configuration.getDatabaseName()))
            throw new ConnectionBusRuntimeException("Database name is not set.");

        // Reading the connection settings from the configuration.
        String serverHostName = configuration.getHostName();
        int customPortNumber = configuration.getPortNumber();
        String username = configuration.getUserName();
        String password = configuration.getPassword();

        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setServerName(serverHostName);
        
        // Zero or a negative port leaves the driver's default port in place.
        if (customPortNumber > 0)
            dataSource.setPortNumber(customPortNumber);

        dataSource.setUser(username);
        dataSource.setPassword(password);
        
        if (configuration.useSsl()) {
            dataSource.setSsl(true);
        }
        // a prepareThreshold of two will enforce a prepare for all queries,
        // that are executed more than once.
        dataSource.setPrepareThreshold(2);
        
        return dataSource;
    }

    @Override
    protected DataSource createDataSource() {
        // Creating datasource for postgresql
        PGSimpleDataSource dataSource = createDefaultDataSource();
        dataSource.setDatabaseName(configuration.getDatabaseName());
        return dataSource;
    }

    @Override
    protected DataSource createAdminDataSource() {
        PGSimpleDataSource dataSource = createDefaultDataSource();

        // Connection to the default 'postgres' database is necessary to allow for the database to be created.
        dataSource.setDatabaseName("postgres");
        return dataSource;
    }

    @Override
    public Connection createStreamingConnection(Connection connection) {
        return new PostgreSQLStreamingConnection(connection);
    }

    @Override
    public void createDatabase() {
        String databaseName = getConfiguration().getDatabaseName();
        String listDatabases = "SELECT datname FROM pg_database ORDER BY datname";
        Connection connection = null;

        // Getting a connection and creating the database
        try {
            connection = getAdminDataSource().getConnection();
            // The name match is exact and case-sensitive, so an existing database whose name
            // differs only in letter case does not stop the create.
            ResultSet list = connection.createStatement().executeQuery(listDatabases);
            while (list.next())
                if (databaseName.equals(list.getString(1)))
                    throw new ConnectionBusException(
                            "Error occurred. Database '" + databaseName + "' must be created, but it exists already.");

            Statement stmt = connection.createStatement();
            // Double quotes inside the quoted identifier are escaped by doubling them.
            stmt.execute("CREATE DATABASE \"" + databaseName.replace("\"", "\"\"") + "\" ENCODING 'UTF8'");
            stmt.close();
        } catch (Exception e) {
            throw new ConnectionBusRuntimeException(e);
        } finally {
            // Failures while closing are swallowed so they cannot replace the exception already
            // thrown from the try block. Closing the connection also closes the statements created
            // on it under JDBC.
            try {
                if (connection != null)
                    connection.close();
            } catch (Throwable t) {
            }
        }
    }

    @Override
    public String getSchemaPattern() {
        return null;
    }

}

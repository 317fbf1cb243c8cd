/*
 * Builds the Oracle connection source for a JDBC data store from its configuration and supplies
 * Oracle answers for schema lookup, streaming connections, database creation and pre-analysis
 * migration. createDataSource makes a thin-driver OracleDataSource either from an explicit JDBC
 * URL or from host, port, database and service name settings. No admin data source is made, and
 * database creation is refused. The schema pattern is the connected user's name, read once over a
 * connection from getDataSource() and cached in a field for later calls.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStoreConfigurator;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.JDBCDataStoreConfiguration;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.commons.lang3.StringUtils;

import scala.collection.JavaConverters;

public class OracleDataStoreConfigurator extends JDBCDataStoreConfigurator
{
    /**
     * Cached result of getSchemaPattern; stays null until a lookup succeeds.
     */
    private String schemaPattern;

    public OracleDataStoreConfigurator(JDBCDataStoreConfiguration configuration, ILogNode logger) {
        super(configuration, logger);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected DataSource createDataSource() {
        String runtimeUserName = configuration.getUserName();
        String runtimePassword = configuration.getPassword();
        OracleDataSource dataSource;
        try {
            dataSource = new OracleDataSource();
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException(e);
        }
        // The thin driver is Oracle's pure Java driver, which connects over the network without
        // native client libraries.
        dataSource.setDriverType("thin");
        String jdbcUrl = configuration.getJdbcUrl();
        // A non-blank JDBC URL wins; host, port, database name and service name are then ignored.
        if (StringUtils.isBlank(jdbcUrl)) {
            dataSource.setServerName(configuration.getHostName());
            // A port of zero or less counts as unset, leaving the driver's default.
            if (configuration.getPortNumber() > 0) {
                dataSource.setPortNumber(configuration.getPortNumber());
            }
            String databaseName = configuration.getDatabaseName();
            if (StringUtils.isNotBlank(databaseName)) {
                dataSource.setDatabaseName(databaseName);
            }
            // The service name is a generic configuration field cast to String, so a non-String
            // value there throws ClassCastException.
            String serviceName = (String) configuration.getField("oracleServiceName");
            if (StringUtils.isNotBlank(serviceName)) {
                dataSource.setServiceName(serviceName);
            }
        } else {
            dataSource.setURL(jdbcUrl);
        }
        // Credentials are set in both branches, so a URL without them still authenticates.
        dataSource.setUser(runtimeUserName);
        dataSource.setPassword(runtimePassword);
        Properties properties = new Properties();
        // Sends float and double parameters in binary form, matching the binary_float and
        // binary_double column types that OracleMapper generates.
        properties.setProperty("SetFloatAndDoubleUseBinary", "true");
        try {
            dataSource.setConnectionProperties(properties);
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException("Unable to set property 'SetFloatAndDoubleUseBinary'", e);
        }
        return dataSource;
    }

    @Override
    protected DataSource createAdminDataSource() {
        return null;
    }

    @Override
    public Connection createStreamingConnection(Connection connection) {
        return new OracleStreamingConnection(connection);
    }

    @Override
    public void createDatabase() {
        throw new UnsupportedOperationException("A new database cannot be generated automatically for Oracle.");
    }

    @Override
    public String getSchemaPattern() {
        // Oracle ties schemas to users, so the login name serves as the schema pattern; a
        // connection is opened only on the first call.
        if (schemaPattern == null) {
            Connection connection = null;
            try {
                connection = getDataSource().getConnection();
                // If the lookup fails, the SQLException is wrapped and the field stays null, so a
                // later call tries again.
                schemaPattern = connection.getMetaData().getUserName();
            } catch (SQLException e) {
                throw new ConnectionBusRuntimeException("Cannot create a database connection", e);
            } finally {
                // The connection is closed whatever happened; an exception while closing is
                // swallowed so it cannot replace the lookup result or the original exception.
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                    }
                }
            }
        }
        return schemaPattern;
    }

    @Override
    public List<SQLCommand> getPreanalysisMigrationCommands(JDBCDataStore dataStore, Version applicationVersion) {
        // An application version that compares below 2 gets the association primary key index
        // repair commands in place of the base class's list, converted from a Scala sequence to a
        // Java List.
        if (applicationVersion.compareTo(Version.parse("2")) < 0) {
            return JavaConverters.seqAsJavaListConverter(new AssociationPrimaryKeyIndexRepair(dataStore).commands()).asJava();
        } else {
            return super.getPreanalysisMigrationCommands(dataStore, applicationVersion);
        }
    }

}

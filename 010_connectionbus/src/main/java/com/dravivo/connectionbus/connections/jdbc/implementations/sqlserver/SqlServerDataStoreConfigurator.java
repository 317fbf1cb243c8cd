/*
 * Configures JDBC access to SQL Server: it checks the connection settings, builds data sources,
 * and supplies the SQL Server mapper and renderers. It also creates the database and produces the
 * setup and pre-synchronization commands. getInitialDatabaseCommands must run before
 * usesLegacyTimeZoneConversion(), because only it fills in the time zone conversion mode. It also
 * decides, through DateTimeLocalizerChecker, whether the CLR date time function commands are
 * returned or the renderer is told the function already exists. Pre-synchronization adds DateTime
 * to DateTime2 conversion only for models older than 4.1.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.configuration.DataStorageConfiguration;
import com.dravivo.connectionbus.connections.jdbc.DatabaseConfiguration;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreConfigurator;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import scala.Option;
import scala.collection.JavaConverters;

public class SqlServerDataStoreConfigurator extends JdbcDataStoreConfigurator {

    private Mapper mapper = new SqlServerMapper();
    private IOqlRenderer dmlRenderer = new SqlServerRenderer(this);
    /**
     * Null until getInitialDatabaseCommands has queried the server; holds whether the server needs
     * the CLR based time zone conversion.
     */
    private Boolean legacyTimeZoneConversion;
    /**
     * Makes sure the localizer commands are produced at most once per configurator instance, even
     * if the initial commands are requested again.
     */
    private Boolean dateTimeDDLsAlreadyReturned = false;

    public SqlServerDataStoreConfigurator(DatabaseConfiguration configuration, ILogNode logger) {
        super(configuration, logger);
    }

    @Override
    protected DatabaseConfiguration validate(DatabaseConfiguration configuration) {
        // A JDBC URL or a host is enough to connect; user name and password are only required when
        // integrated security is off.
        if (configuration.jdbcUrl().isEmpty() && configuration.host().isEmpty()) {
            throw new ConnectionBusRuntimeException("DatabaseJdbcUrl and DatabaseHost have no value.");
        }
        if (!configuration.useIntegratedSecurity() && configuration.userName().isEmpty()) {
            throw new ConnectionBusRuntimeException("DatabaseUserName has no value.");
        }
        if (!configuration.useIntegratedSecurity() && configuration.password().isEmpty()) {
            throw new ConnectionBusRuntimeException("DatabasePassword has no value.");
        }
        return configuration;
    }

    @Override
    public Mapper getMapper() {
        return mapper;
    }

    @Override
    public IOqlRenderer getDmlRenderer() {
        return dmlRenderer;
    }

    @Override
    public DdlRenderer getDdlRenderer(JdbcDataStore dataStore) {
        return new SqlServerDdlRenderer(dataStore);
    }

    private SQLServerDataSource createDefaultDataSource() {

        // Refuses to build a data source at all when running on this one Java runtime version.
        if ("1.6.0_29".equals(System.getProperty("java.version")))
        {
            throw new ConnectionBusRuntimeException("Cannot connect to SQL Server due to a known issue in JDK version 1.6.0_29. Please check https://docs.example/system-requirements");
        }

        SQLServerDataSource dataSource = new SQLServerDataSource();

        if (configuration.jdbcUrl().isEmpty()) {
            if (configuration.databaseName().isEmpty()) {
                throw new ConnectionBusRuntimeException("Database name is not set.");
            }

            // The host may name an instance after a backslash, e.g. "db01\SQLEXPRESS" splits into
            // server "db01" and instance "SQLEXPRESS"; a second backslash gives three tokens and
            // is rejected.
            String hostName = configuration.hostName().get();
            String[] tokens = hostName.split("[\\\\]");
            dataSource.setServerName(tokens[0]);
            if (tokens.length == 2) {
                dataSource.setInstanceName(tokens[1]);
            } else if (tokens.length > 2) {
                throw new ConnectionBusRuntimeException("Invalid SQL Server host name '" + hostName + "'.");
            }
            // Takes the right side of the port setting; when that holds no value, the port is left
            // unset on the data source.
            Option<Object> port = configuration.portNumber().right().get();
            if (port.isDefined()) {
                dataSource.setPortNumber((Integer) port.get());
            }
        } else {
            // With a JDBC URL, the host, instance and port settings are not applied; the URL is
            // used as given.
            dataSource.setURL(configuration.jdbcUrl().get());
        }

        if (configuration.useIntegratedSecurity()) {
            dataSource.setIntegratedSecurity(true);
        } else {
            dataSource.setUser(configuration.userName().get());
            dataSource.setPassword(configuration.password().get());
        }

        dataSource.setApplicationName("Dravivo");
        // Tells the driver to report only the final update count of a statement batch.
        dataSource.setLastUpdateCount(true);
        return dataSource;
    }

    @Override
    protected DataSource createDataSource() {
        SQLServerDataSource dataSource = createDefaultDataSource();
        // Only the regular data source is bound to the configured database; the admin data source
        // stays unbound so it can connect before that database exists.
        if (!configuration.databaseName().isEmpty()) {
            dataSource.setDatabaseName(configuration.databaseName().get());
        }
        return dataSource;
    }

    @Override
    protected DataSource createAdminDataSource() {
        return createDefaultDataSource();
    }

    @Override
    public Connection createStreamingConnection(Connection connection) {
        return new SqlServerStreamingConnection(connection);
    }

    @Override
    public void createDatabase() {
        // Fails before connecting if no database name is configured, since get() is called on an
        // empty value.
        String databaseName = getConfiguration().databaseName().get();
        String query = "SELECT [name] FROM sys.databases ORDER BY [name]";

        Connection connection = null;
        try {
            connection = getAdminDataSource().getConnection();

            ResultSet results = connection.createStatement().executeQuery(query);
            // The match is an exact, case-sensitive string comparison against every existing
            // database name.
            while (results.next())
                if (databaseName.equals(results.getString(1)))
                    throw new ConnectionBusRuntimeException(
                            "Error occurred. Database '" +
                            databaseName +
                            "' must be created, but it exists already.");

            Statement statement = connection.createStatement();
            // Closing brackets are doubled so the name stays inside the quoted identifier
            statement.execute("CREATE DATABASE [" + databaseName.replace("]", "]]") + "]");

            statement.close();
        } catch (Exception e) {
            // Every failure is wrapped, including the "exists already" error thrown inside the
            // try, which therefore arrives nested in a second ConnectionBusRuntimeException.
            throw new ConnectionBusRuntimeException(e);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public List<SQLCommand> getInitialDatabaseCommands(Configuration config, DataStorageConfiguration storageConfig) {

        List<SQLCommand> commands = new ArrayList<SQLCommand>();

        // Read committed snapshot is wanted unless the storage configuration turns it off.
        boolean readCommittedSnapshot = true;
        //use readCommittedSnapshot by default
        if (!storageConfig.readCommittedSnapshot()) {
            readCommittedSnapshot = false;
            getLogger().debug("ReadCommittedSnapshot set in configuration: " + readCommittedSnapshot );
        }

        try (Connection connection = getDataSource().getConnection()) {

            // Check for READ COMMITTED SNAPSHOT isolation
            if(SnapshotIsolationChecker.isReadCommittedSnapshotOn(connection) != readCommittedSnapshot){
                SQLCommand command = SnapshotIsolationChecker.getSqlCommand(connection.getCatalog(), readCommittedSnapshot);
                commands.add(command);
            }
            // Check that the database is compatible with SNAPSHOT ISOLATION for explicit snapshot isolation level
            if(!SnapshotIsolationLevelChecker.isSnapshotIsolationLevelOn(connection)){
                SQLCommand command = SnapshotIsolationLevelChecker.enablerCommand(connection.getCatalog());
                commands.add(command);
            }
            // Check for the time conversion method to be used
            this.legacyTimeZoneConversion = usesLegacyTimeZoneConversion(connection);

            // Skipped when only necessary DDL is requested. The flag is set before the check runs,
            // so a check that throws is not retried on a later call.
            if (!storageConfig.returnOnlyNecessaryDDLCommands() && !dateTimeDDLsAlreadyReturned) {
                this.dateTimeDDLsAlreadyReturned = true;
                final DateTimeLocalizerChecker checker = DateTimeLocalizerChecker.check(connection, this.legacyTimeZoneConversion);
                // When the check fails, its commands bring the database to the expected state. The
                // renderer flag is set only when the current state is already valid.
                if (!checker.isValid()) {
                    commands.addAll(checker.getAllCommands(config));
                } else {
                    SqlServerRenderer.setHasClrDateTimeFunction(true);
                }
            }
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException(e);
        }

        return commands;
    }

    @Override
    public Collection<SQLCommand> getPresynchronizationCommands(JdbcDataStore dataStore, Version latestVersion, MappingModel model) {
        final Collection<SQLCommand> commands = new ArrayList<>();

        // Commands from the generic JDBC configurator come first, so the date time conversion runs
        // after them.
        commands.addAll(super.getPresynchronizationCommands(dataStore, latestVersion, model));

        // Converts DateTime columns to DateTime2 for models older than 4.1
        commands.addAll(handleDateTimeToDateTime2Conversion(dataStore, latestVersion, model));

        return commands;
    }

    private Collection<SQLCommand> handleDateTimeToDateTime2Conversion(final JdbcDataStore dataStore, final Version latestVersion, final MappingModel model) {
        // For example, a latest model version of 4.0 compares below 4.1 and gets the converter
        // commands (a Scala collection exposed as a Java view); 4.1 or later gets an empty list.
        return latestVersion.compareTo(Version.parse("4.1")) < 0
                ? JavaConverters.asJavaCollectionConverter(new DateTimeToDateTime2Converter(dataStore, model).commands()).asJavaCollection()
                : Collections.<SQLCommand>emptyList();
    }

    @Override
    public String getSchemaPattern() {
        // no default schema, it will use the schema of the user.
        return null;
    }

    @Override
    public String queryPlan(Connection connection, QueryStringBuilder queryString, ILogNode logger) {
        // Returns a fixed message in place of a plan; nothing is sent to the server.
        return "Query plans for SQL Server database are not supported at the moment.";
    }

    protected boolean usesLegacyTimeZoneConversion(Connection connection) throws SQLException {
        // Reads the server edition and major product version in one row.
        final String query = "SELECT CAST(SERVERPROPERTY('edition') AS NVARCHAR(128)), CAST(SERVERPROPERTY('ProductMajorVersion') AS INT)";

        try (final Statement stmt = connection.createStatement();
             final ResultSet rs = stmt.executeQuery(query)) {
            rs.next();

            final String edition = rs.getString(1);
            final int majorVersion = rs.getInt(2);

            // Legacy conversion is used on any server below major version 12, and on non-Azure
            // servers below 13. For example, major version 12 is legacy on "Enterprise Edition"
            // but not on "SQL Azure", and 13 is never legacy.
            return (!edition.equals("SQL Azure") && majorVersion < 13) || majorVersion < 12;
        }
    }

    /**
     * Throws a NullPointerException if called before getInitialDatabaseCommands, because unboxing
     * the unset field fails.
     */
    public boolean usesLegacyTimeZoneConversion() {
        return legacyTimeZoneConversion;
    }
}

/*
 * Builds the SQL Server data sources for a configured data store and prepares a database before
 * model synchronization. Both the normal and the admin data source come from the same default
 * setup of host or URL, credentials and driver options; only the normal one is bound to the
 * configured database. createDatabase creates the database after confirming it is absent.
 * getInitialDatabaseCommands compares the live snapshot isolation settings and the date and time
 * localization support with what the configuration wants, and returns the commands needed to
 * reconcile them.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStoreConfigurator;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.JDBCDataStoreConfiguration;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

public class SQLServerDataStoreConfigurator extends JDBCDataStoreConfigurator {

	public SQLServerDataStoreConfigurator(JDBCDataStoreConfiguration dsConfiguration, ILogNode log) {
		super(dsConfiguration, log);
	}

	/**
	 * Shared setup for both data sources; it fails early for one specific Java runtime version
	 * before any driver object is configured.
	 */
	private SQLServerDataSource createDefaultDataSource() {
		// JDK version 1.6.0_29 has a known issue with SQL Server connections, so refuse to connect.
		if ("1.6.0_29".equals(System.getProperty("java.version"))) {
			throw new ConnectionBusRuntimeException(
					"Cannot connect to SQL Server due to a known issue in JDK version 1.6.0_29."
							+ " Please check https://docs.example/display/refguide3/System+Requirements");
		}

		String userName = configuration.getUserName();
		String password = configuration.getPassword();

		SQLServerDataSource ds = new SQLServerDataSource();

		String jdbcUrl = configuration.getJdbcUrl();
		// An explicit JDBC URL replaces host, instance and port entirely; the database-name check
		// only applies when the URL is blank.
		if (StringUtils.isBlank(jdbcUrl)) {
			if (StringUtils.isBlank(configuration.getDatabaseName())) {
				throw new ConnectionBusRuntimeException("Database name is not set.");
			}
			String hostName = configuration.getHostName();
			// The regex splits on a backslash: "dbhost\\inst" gives server dbhost and instance
			// inst, "dbhost" gives only a server, and "a\\b\\c" is rejected.
			String[] hostNameParts = hostName.split("[\\\\]");
			ds.setServerName(hostNameParts[0]);
			if (hostNameParts.length == 2) {
				ds.setInstanceName(hostNameParts[1]);
			} else if (hostNameParts.length > 2) {
				throw new ConnectionBusRuntimeException("Invalid SQL Server host name '" + hostName + "'.");
			}
			int portNumber = configuration.getPortNumber();
			// A port of zero or less is not set, so the driver falls back to its own default or
			// instance lookup.
			if (portNumber > 0) {
				ds.setPortNumber(portNumber);
			}
		} else {
			ds.setURL(jdbcUrl);
		}

		// The field is read as a String; a null or any text other than true parses to false and
		// selects user and password login.
		String integratedSecuritySetting = (String) configuration.getField("integratedSecurity");
		if (Boolean.parseBoolean(integratedSecuritySetting)) {
			ds.setIntegratedSecurity(true);
		} else {
			ds.setUser(userName);
			ds.setPassword(password);
		}
		ds.setApplicationName("Dravivo"); // informs SQL Server about db connection usage
		ds.setLastUpdateCount(true); // force update counts, they are needed to find out whether a row version of an
										// object was updated or not

		// Adaptive response buffering is needed for being able to store large objects.
		ds.setResponseBuffering("adaptive");

		return ds;
	}

	@Override
	protected DataSource createDataSource() {
		SQLServerDataSource defaultDataSource = createDefaultDataSource();

		// Binding the database name here is the only difference from the admin data source.
		defaultDataSource.setDatabaseName(configuration.getDatabaseName());

		return defaultDataSource;
	}

	@Override
	protected DataSource createAdminDataSource() {
		// Without a database name the admin connection opens the login's default database, which
		// lets it create a database that does not exist yet.
		SQLServerDataSource adminDataSource = createDefaultDataSource();
		return adminDataSource;
	}

	@Override
	public Connection createStreamingConnection(Connection normalConnection) {
		return new SQLServerStreamingConnection(normalConnection);
	}

	@Override
	public void createDatabase() {
		String databaseName = getConfiguration().getDatabaseName();
		String query = "SELECT [name] FROM sys.databases ORDER BY [name]";

		Connection adminConnection = null;
		try {
			adminConnection = getAdminDataSource().getConnection();
			Statement adminStatement = adminConnection.createStatement();
			ResultSet rs = adminStatement.executeQuery(query);
			// The existence check throws ConnectionBusException from inside the try, so it reaches
			// the caller wrapped in ConnectionBusRuntimeException like any SQL error.
			while (rs.next()) {
				if (databaseName.equals(rs.getString(1))) {
					throw new ConnectionBusException("Error occurred. Database '" + databaseName
							+ "' must be created, but it exists already.");
				}
			}

			adminStatement = adminConnection.createStatement();
			// closing brackets are doubled so the name stays a single delimited identifier
			adminStatement.execute("CREATE DATABASE [" + databaseName.replace("]", "]]") + "]");
			adminStatement.close();
		} catch (Exception e) {
			throw new ConnectionBusRuntimeException(e);
		} finally {
			try {
				if (adminConnection != null) {
					adminConnection.close();
				}
			} catch (Throwable e) {
			}
		}
	}

	@Override
	public List<SQLCommand> getInitialDatabaseCommands(Configuration configuration) {
		List<SQLCommand> commands = new ArrayList<SQLCommand>();

		// default true
		boolean readCommittedSnapshotAllowed = true;
		Boolean readCommittedSnapshotSet = configuration.getReadCommittedSnapshot();
		if ((readCommittedSnapshotSet != null) && !readCommittedSnapshotSet) {
			readCommittedSnapshotAllowed = false;
			getLogger().debug("ReadCommittedSnapshot set in configuration: " + readCommittedSnapshotAllowed);
		}

		Connection connection = null;
		try {
			connection = getDataSource().getConnection();

			// A command is added only when the live read-committed snapshot state differs from the
			// wanted one, so a matching database produces none.
			if (SnapshotIsolationChecker.isReadCommittedSnapshotOn(connection) != readCommittedSnapshotAllowed) {
				commands.add(SnapshotIsolationChecker.getSQLCommand(connection.getCatalog(), readCommittedSnapshotAllowed));
			}

			if (!SnapshotIsolationLevelChecker.isSnapshotIsolationLevelOn(connection)) {
				commands.add(SnapshotIsolationLevelChecker.enablerCommand(connection.getCatalog()));
			}

			Boolean mustReturnOnlyNecessaryModifications = configuration.mustReturnOnlyNecessaryDDLCommands();

			// The flag is set to true before the localizer check runs, so later calls with the
			// same configuration skip that check.
			if ((mustReturnOnlyNecessaryModifications == null) || !mustReturnOnlyNecessaryModifications) {
				configuration.setReturnOnlyNecessaryDDLCommands(true);

				// Check whether the date and time localization assembly and function are present and up to date.
				DateTimeLocalizerChecker checker = DateTimeLocalizerChecker.check(connection);
				// When the CLR function is missing or outdated, all repair commands are queued;
				// when it is valid, the renderer is told through a static flag that it may use the
				// function.
				if (!checker.isValid()) {
					commands.addAll(checker.getAllCommands(configuration));
				} else {
					SQLServerRenderer.setHasClrDateTimeFunction(true);
				}
			}

		} catch (SQLException e) {
			throw new ConnectionBusRuntimeException(e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) { /* Exception can be ignored */
				}
			}

		}
		return commands;
	}

	@Override
	public String getSchemaPattern() {
		// Returning null places no schema restriction on metadata lookups.
		return null;
	}

}

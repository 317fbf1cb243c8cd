/*
 * Builds HSQLDB data sources and the SQL that prepares an HSQLDB database for use. Without a
 * configured JDBC URL, it derives a file URL from the built-in database path and the database
 * name. With a configured URL, it uses that URL and decides whether shutdown sends SHUTDOWN to the
 * database. createDataSource requires an existing database, while createDatabase may create one
 * and sets the file write delay. getInitialDatabaseCommands inspects the database and returns
 * commands to enable MVCC and to register the MX_TOLOCALDATETIME Java function, but only when
 * these are missing.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStoreConfigurator;
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.JDBCDataStoreConfiguration;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.hsqldb.jdbc.JDBCDataSource;

public class HsqldbDataStoreConfigurator extends JDBCDataStoreConfigurator {
	/**
	 * Stays true for derived file URLs; only a configured JDBC URL can clear it, in
	 * createDefaultDataSource.
	 */
	private boolean shouldShutdown = true;
	/**
	 * These are the schemes after the jdbc:hsqldb: prefix for which the database is left running
	 * on shutdown.
	 */
	private List<String> schemes = Arrays.asList("hsql", "hsqls", "http", "https");

	public HsqldbDataStoreConfigurator(JDBCDataStoreConfiguration configuration, ILogNode logger) {
		super(configuration, logger);
	}

	/**
	 * Create a dataSource.
	 * @param create If false, the database must already exist.
	 * @return DataSource created.
	 */
	private DataSource createDefaultDataSource(boolean create) {
		JDBCDataSource hsqldbDataSource = new JDBCDataSource();		
		String jdbcURL=configuration.getJdbcUrl();
		if (StringUtils.isBlank(jdbcURL)) {
			if (StringUtils.isBlank(configuration.getDatabaseName())) {
				throw new ConnectionBusRuntimeException("Database name is not set.");
			}
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append("jdbc:hsqldb:file:");
			String databaseName = configuration.getDatabaseName();
			// For the database name app, the URL becomes jdbc:hsqldb:file: followed by the
			// built-in path plus /hsqldb/app/app.
			urlBuilder.append(new File(configuration.getBuiltInDatabasePath(), "hsqldb/" + databaseName + "/" + databaseName).toString());
			if (!create) {
				// The HSQLDB property ifexists=true makes the connection fail instead of creating
				// a new empty database.
				urlBuilder.append(";ifexists=true");
			}
			hsqldbDataSource.setUrl(urlBuilder.toString());
		} else {
			hsqldbDataSource.setUrl(jdbcURL);
			// The URL is trimmed and lower-cased before the check, so scheme matching ignores case
			// and surrounding spaces.
			shouldShutdown = !shouldStayAlive(jdbcURL.trim().toLowerCase());
		}
		// User SA with an empty password is used for both derived URLs and configured URLs.
		hsqldbDataSource.setUser("SA");
		hsqldbDataSource.setPassword("");
		return hsqldbDataSource;
	}
	
	/**
	 * The database is not shut down for "mem:" URLs or for the "hsql", "hsqls",
	 * "http" and "https" schemes.
	 *  
	 * @param jdbcURL The JDBC url being used.
	 * @return If the database should stay alive, i.e. not be shut down.
	 */
	private boolean shouldStayAlive(String jdbcURL) {
		if (jdbcURL.contains(":mem:")) {
			return true;
		}		
		//Ex. jdbc:hsqldb:hsql://localhost:9001/
		int schemeEnd = jdbcURL.indexOf("://");
		if (schemeEnd < 12) {
			return false;
		}
		String schema = jdbcURL.substring(12, schemeEnd);
		return schemes.contains(schema);
	}

	@Override
	protected DataSource createDataSource() {
		return createDefaultDataSource(false);
	}

	@Override
	protected DataSource createAdminDataSource() {
		// no admin data source is used for HSQLDB
		return null;
	}
	
	@Override
	public Connection createStreamingConnection(Connection connection) {
		return new HsqldbStreamingConnection(connection);
	}

	@Override
	public void createDatabase() {
		// Passing true leaves out ifexists, so this connection creates the database files when
		// they are absent.
		try (Connection conn = createDefaultDataSource(true).getConnection();
				Statement stmt = conn.createStatement()) {
			stmt.execute("SET FILES WRITE DELAY 1;");
			stmt.close();
			conn.close();
		} catch (SQLException e) {
			throw new ConnectionBusRuntimeException("Error creating database", e);
		}
	}
	
	@Override
	public void shutdown() {
		if(shouldShutdown) {
			try {
				getDataSource().getConnection().createStatement().execute("SHUTDOWN");
			} catch (SQLException e) {
				getLogger().error("Error on shutdown HSQLDB database.", e);
			}
		}
		// The superclass shutdown always runs, whether or not SHUTDOWN was sent or failed.
		super.shutdown();
	}

	@Override
	public List<SQLCommand> getInitialDatabaseCommands(Configuration config) {
		List<SQLCommand> commands = new ArrayList<SQLCommand>();
		try (Connection conn = getDataSource().getConnection()) {
			// The enabling command is only added to the returned list; it is not executed here.
			if (!ConcurrencyControlModelChecker.isMvccOn(conn)) {
				commands.add(ConcurrencyControlModelChecker.enablerCommand());
			}
			boolean functionExists;
			try (ResultSet procedures = conn.getMetaData()
					.getProcedures(conn.getCatalog(), "PUBLIC", "MX_TOLOCALDATETIME")) {
				// Any row for the MX_TOLOCALDATETIME procedure in the PUBLIC schema counts as the
				// function already existing.
				functionExists = procedures.next();
				procedures.close();
			}
			conn.close();
			if (!functionExists) {
				String functionClass = DateTimeLocalizationConverter.class.getName();
				// The external name is the converter's class name joined to the name of its first
				// declared method, and CREATE FUNCTION references it on the classpath.
				Method functionMethod = DateTimeLocalizationConverter.class.getDeclaredMethods()[0];
				String functionExternalName = functionClass + '.' + functionMethod.getName();
				StringBuilder sb = new StringBuilder();
				sb.append("CREATE FUNCTION ");
				sb.append("MX_TOLOCALDATETIME");
				sb.append("(v TIMESTAMP, timeZoneId NVARCHAR(50)) RETURNS TIMESTAMP ");
				sb.append("LANGUAGE JAVA DETERMINISTIC NO SQL ");
				sb.append("EXTERNAL NAME 'CLASSPATH:");
				sb.append(functionExternalName);
				sb.append("'");
				commands.add(new SQLCommandImpl(sb.toString()));
			}
		} catch (SQLException e) {
			throw new ConnectionBusRuntimeException(e);
		}
		return commands;
	}

	@Override
	public String getSchemaPattern() {
		return null;
	}
}

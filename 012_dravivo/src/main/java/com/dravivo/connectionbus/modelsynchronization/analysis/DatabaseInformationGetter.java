/*
 * Reads database facts through one connection taken from the data store. It rejects a server older
 * than the mapper's minimum version, stores the actual version on the mapper, and copies the last
 * sync date, runtime version and pre-analysis migration version from the version table into a
 * DatabaseChangeInfo. The version table is queried only when JDBC metadata lists it. SQL and query
 * rendering failures are rethrown as ConnectionBusRuntimeException.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseChangeInfo;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/*
* PRE-CONDITION:
* - It is assumed that a connection to the database to test can be established
* 
* REQUIRED JDBC CAPABILITY:
* - It is expected that the result set column naming returns the names as given in the queries
*/
public class DatabaseInformationGetter
{
	private final Mapper mapper;
	private final JDBCDataStore dataStore;
	private final MappingConstants mc;
	private final ILogNode logger;

	public DatabaseInformationGetter(JDBCDataStore dataStore)
	{
		this.dataStore = dataStore;
		mapper = dataStore.getMapper();
		// Built from the mapper. It supplies the version table name and the column names that
		// result columns are matched against.
		mc = new MappingConstants(mapper);
		logger = this.dataStore.getComponent().core().getLogger("ConnectionBus");
	}

	/**
	 * Checks the database version against the required minimum and reads the version information
	 * and last synchronization date from the version table.
	 */
	protected void getDatabaseinformation(DatabaseChangeInfo dci)
	{
		logger.debug(getInfo());

		int majorVersion, minorVersion;
		String sProductVersion;
		int requiredMajor, requiredMinor;

		Connection connection = null;
		try
		{
			connection = dataStore.getConnection();

			// get database version
			DatabaseMetaData databaseMetaData = connection.getMetaData();

			majorVersion = databaseMetaData.getDatabaseMajorVersion();
			minorVersion = databaseMetaData.getDatabaseMinorVersion();
			sProductVersion = databaseMetaData.getDatabaseProductName() + ' ' + databaseMetaData.getDatabaseProductVersion();

			requiredMajor = mapper.getMinimumMajorVersion();
			requiredMinor = mapper.getMinimumMinorVersion(); 

			// Example: with a required version of 9.4, server 9.2 is rejected, while 10.0 passes
			// because a higher major version ignores the minor one.
			if(majorVersion < requiredMajor || (majorVersion == requiredMajor && minorVersion < requiredMinor))
			{
				throw new ConnectionBusRuntimeException("Minimal database version must be " + requiredMajor + '.' + requiredMinor + ". You have connected to version " + sProductVersion + '.');
			}

			// The mapper receives the version only after the check passes, so a rejected server
			// leaves it unchanged.
			mapper.setMajorDatabaseVersion(majorVersion);
			mapper.setMinorDatabaseVersion(minorVersion);

			// Uses the same connection, before the finally block closes it.
			getVersionsAndLastSyncDate(dci, connection);
		}
		catch (SQLException sql)
		{
			throw new ConnectionBusRuntimeException(sql);
		}
		finally
		{
			if(connection != null)
			{
				try
				{
					connection.close();
				}
				catch (SQLException e)
				{
					// A failure while closing is only logged, so that it does not hide the
					// outcome of the read.
					logger.warn("Exception occurred during closing connection", e);
				}
			}
		}

	}

	private void getVersionsAndLastSyncDate(DatabaseChangeInfo dci, Connection connection) throws SQLException
	{
		// Without a version table the change info keeps whatever it held and no error is raised.
		if(!hasVersionTable(connection))
		{
			return;
		}

		SelectQuery select = new SelectQuery();
		// A select of all columns from the version table, rendered to SQL by the data store's
		// query renderer under a system context.
		SelectColumns selectcols = new SelectColumns(new SelectorLocation("*"));
		select.setSelectColumns(selectcols);
		FromClause from = new FromClause(new FromLocation(mc.getVersion()));
		select.setFrom(from);

		String queryString;
		try
		{
			queryString = dataStore.getQueryRenderer().render(dataStore.getComponent().core().createSystemContext(), select).toString();
		}
		catch (InvalidQueryException e)
		{
			throw new ConnectionBusRuntimeException(e);
		}

		Statement statement = connection.createStatement();
		ResultSet resultSet = null;
		try
		{
		resultSet = statement.executeQuery(queryString);

		// Only the first row is read; an empty version table is treated as an error.
		if(resultSet.next())
		{
			ResultSetMetaData md = resultSet.getMetaData();
			for(int i = 1; i <= md.getColumnCount(); i++)
			{
				// Names are matched with case-sensitive equals, as the class comment's JDBC
				// requirement expects. A column whose reported name differs is skipped without
				// notice, and the matching field of dci is left unset.
				String column = md.getColumnName(i);

				if(mc.getVersionLastsyncdate().equals(column))
				{
					dci.setLastSyncDate(resultSet.getTimestamp(i));
				}
				else if(mc.getVersionVersionnumber().equals(column))
				{
					dci.setRuntimeVersion(Version.parse(resultSet.getString(i)));
				}
				else if(mc.getVersionPreAnalysisMigrationVersionNumber().equals(column))
				{
					dci.setPreAnalysisMigrationVersionNumber(Version.parse(resultSet.getString(i)));
				}
			}
		}
		else
		{
			throw new ConnectionBusRuntimeException("Could not retrieve version information from system tables");
		}

		}
		finally
		{
			// The result set is closed before its statement. A failure while closing propagates as
			// SQLException to getDatabaseinformation, which wraps it.
			if(resultSet != null)
			{
				resultSet.close();
			}
			statement.close();
		}
	}

	protected boolean hasVersionTable(Connection connection)
	{
		boolean hasVersionTable = false;

		try
		{
			DatabaseMetaData metaData = connection.getMetaData();
			// Searches all catalogs, the configured schema pattern and the version table name,
			// restricted to type TABLE. Any returned row means the table exists.
			ResultSet tables = metaData.getTables(null, dataStore.getConfigurator().getSchemaPattern(), mc.getVersion(), new String []{"TABLE"});
			hasVersionTable = tables.next();
			tables.close();
		}
		catch (SQLException e)
		{
			throw new ConnectionBusRuntimeException(e);
		}

		return hasVersionTable;
	}

	private String getInfo()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Database: ");
		sb.append('\'');
		sb.append(dataStore.getIdentifier());
		sb.append('\'');

		return sb.toString();
	}
}

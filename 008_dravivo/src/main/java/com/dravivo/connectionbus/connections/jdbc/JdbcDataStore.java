package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.DatabaseProfiler;
import com.dravivo.basis.connectionbus.requests.ConnectionBusConfig;
import com.dravivo.basis.connectionbus.requests.StoreType;
import com.dravivo.connectionbus.ConnectionBusCache;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.executionmanagement.ConnectionCloser;
import com.dravivo.connectionbus.connections.jdbc.executionmanagement.ResultSetToDataTableConverter;
import com.dravivo.connectionbus.connections.jdbc.executionmanagement.StatementHolder;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.data.InternalDataColumnSchema;
import com.dravivo.connectionbus.data.InternalDataRow;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.data.InternalDataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.mapping.DsSelectorLocation;
import com.dravivo.connectionbus.retrieve.query.mapping.ObjectAccessCaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.store.InternalStoreRequest;
import com.dravivo.connectionbus.util.SqlExceptionUtils;
import com.dravivo.core.internal.ICore;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.datastorage.TransactionContext;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import com.dravivo.systemwideinterfaces.core.UserException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import scala.Option;
import scala.concurrent.duration.Deadline;

public class JdbcDataStore extends JdbcDataStoreBase
{
	private static final String SQL = "SQL";

	private final JdbcDataStoreConfigurator configurator;
	private final DbmsType dbmsType;
	private final ConnectionManager connectionManager;
	private final TransactionConnectionManager transactionConnectionManager;
	private String databaseInfo;
	private String driverInfo;
	private final Map<Long, StatementHolder> statementHolders = Collections.synchronizedMap(new HashMap<>());
	private final AtomicLong statementCounter = new AtomicLong();
	private final ILogNode logger;
	private final ILogNode loggerRetrieve;
	private final ILogNode loggerQueries;
	private final DatabaseProfiler databaseProfiler;
	private final Integer logMinDurationQuery;

	/**
	 * @param core The core in which the connection bus runs.
	 * @param connectionManager The manager for the JDBC connection (pool).
	 * @param cache The cached generator
	 * @param executor A {@link ScheduledThreadPoolExecutor} backed by a threadpool to enable scheduled tasks to be
	 *        cancelled upon transaction expiration.
	 */
	public JdbcDataStore(
		ICore core,
		ConnectionBusConfig config,
		ConnectionManager connectionManager,
		ConnectionBusCache cache,
		DatabaseProfiler databaseProfiler,
		Integer logMinDurationQuery,
		ScheduledThreadPoolExecutor executor
	)
	{
		super(core, config, connectionManager, cache, databaseProfiler);
		this.connectionManager = connectionManager;
		this.logMinDurationQuery = logMinDurationQuery;
		this.configurator = connectionManager.getConfigurator();
		this.databaseProfiler = databaseProfiler;
		logger = core.getLogger("ConnectionBus");
		loggerRetrieve = core.getLogger("ConnectionBus_Retrieve");
		loggerQueries = core.getLogger("ConnectionBus_Queries");
		// Transaction connections use the given executor, so their scheduled work can be cancelled
		// when a transaction expires.
		transactionConnectionManager = new TransactionConnectionManager(logger, connectionManager, executor);
		// Option.get throws if the configuration has no DBMS type, so construction fails early
		// instead of later.
		dbmsType = this.configurator.getConfiguration().dbmsType().get();
	}

	/**
	 * @return The identification string from the connection's configuration.
	 */
	public String getIdentifier() {
		return this.configurator.getConfiguration().databaseIdentifier();
	}

	public Integer getLogMinDurationQuery() {
		return logMinDurationQuery;
	}

	public InternalDataTable retrieve(
			ExecutionContext context, SelectQuery query, Option<Deadline> fetchDeadline)
			throws ConnectionBusException
	{
		try
		{
			return execRetrieveQueries(context, query, fetchDeadline);
		}
		catch (Exception ex)
		{
			// Every exception goes through getDetailedException, including the timeout
			// UserException.
			throw SqlExceptionUtils.getDetailedException("Exception occurred while retrieving data.", ex);
		}
	}

	private String sqlLog(ExecutionContext context, QueryStringBuilder query) {
		return sqlLog(context, query.toString());
	}

	private String sqlLog(ExecutionContext context, String query) {
		// With a query context, it formats the message. Otherwise the SQL is just prefixed with
		// "SQL: ".
		if (context.queryContext().isDefined()) {
			return context.queryContext().get().withQuery(SQL, query);
		} else {
			return SQL + ": " + query;
		}
	}

	private InternalDataTable execRetrieveQueries(
			ExecutionContext context,
			SelectQuery query,
			Option<Deadline> fetchDeadline)
			throws InvalidQueryException, SQLException, DravivoException
	{
		IContext actionContext = context.underlyingContext();
		// Create new queryRenderer for every retrieve (otherwise result of previous retrieve operation could mess up
		// second retrieve operation)
		IOqlRenderer queryRenderer = getQueryRenderer();
		// This must stay null until a retrieve succeeds, because the finally block uses it to
		// decide whether to close the connection.
		InternalDataTable dataTable = null;
		Connection connection = getConnection(context);
		try
		{
			RetrieveQueryExecutor retrieveQueryExecutor =
					this.configurator.createRetrieveQueryExecutor(loggerRetrieve, this, context);

			QueryStringBuilder queryString = queryRenderer.render(query);
			if (loggerRetrieve.isDebugEnabled()) {
				loggerRetrieve.debug(sqlLog(context, queryString));
			}

			SelectColumns selectColumns = getSelectColumns(query);
			if (selectColumns == null)
				throw new ConnectionBusRuntimeException("Query has no select columns.");

			// Each pass is one attempt. Only the connection-failure branch below loops again, with
			// a fresh connection; every other path returns or throws. The timeout is recomputed on
			// each pass, so a retry gets only what is left of the deadline.
			for (int nrOfTried = 1; ;nrOfTried++)
			{
				int timeoutSeconds = 0;
				if (fetchDeadline.isDefined()) {
					long remainingSeconds = fetchDeadline.get().timeLeft().toSeconds();
					// Lower bound to 1 second, so 0 remainingSeconds doesn't signify "no timeout" in the driver
					timeoutSeconds = Math.max((int) remainingSeconds, 1);
				}
				// let's mark this point on databaseProfiler
				Future<?> marker = databaseProfiler.logEnterDatabase(actionContext, queryString.toString());

				try
				{
					dataTable =
							retrieveQueryExecutor.execRetrieveQuery(
									connection, query, queryString, timeoutSeconds, selectColumns);

					if (loggerRetrieve.isTraceEnabled()) {
						loggerRetrieve.trace(sqlLog(context, dataTable.toString()));
					}
				}
				catch (SQLException sqlEx)
				{
					// Check if the connection can be fixed before returning error.
					// 08001 The connection could not be established.
					// 08003 Connection has been disconnected.
					// 57Pxx Admin shutdown.
					// 57014 Query statement cancelled, usually due to timeout.
					// 08S01 Communication link failure (MySQL)

					String sqlState = sqlEx.getSQLState();
					if (sqlState == null)
					{
						loggerRetrieve.error("JdbcDataStore::execRetrieveQuery caught SQLException without error number"
							+ "; broken JDBC driver? Message: " + sqlEx.getMessage(), sqlEx);
						throw sqlEx;
					}

					// && binds tighter than ||, so every 08xxx state is retried, and so is every
					// 57xxx state except 57014. 57014 falls through to the timeout branch.
					if (sqlState.startsWith("08") ||
						sqlState.startsWith("57") && !sqlState.equals("57014"))
					{
						loggerRetrieve.error("JdbcDataStore::execRetrieveQuery failed with SQLState: " + sqlState
							+ ", error code: " + sqlEx.getErrorCode() + ", message: " + sqlEx.getMessage(), sqlEx);

						// There are at most three attempts. The third connection-class failure is
						// thrown to the caller.
						if (nrOfTried == 3)
							throw sqlEx;

						// Wipe everything out and try again.
						loggerRetrieve.info("Trying to clean up and reset connection pooling mechanism...");

						// This throws when the context is in a transaction. So a retry with a new
						// connection only happens outside a transaction, where nothing is lost by
						// dropping the old connection.
						closeConnectionImmediately(context, connection);
						// This resets the whole pool, not just this connection, before taking a
						// new one.
						connection = getRecreatedConnection();
						continue;
					}
					else
					if (sqlState.equals("57014") || sqlState.equals("HY008"))
					{
						// Explicitly log the exception so the user can easily diagnose long running and hanging queries
						loggerRetrieve.warn(
							"Query timeout. Query execution took more time than " + timeoutSeconds + " seconds."
							+ System.lineSeparator()
							+ "Query: " + query.toString()
							+ System.lineSeparator()
							+ "Action stack metainfo: " + getActionStackMetaInfoAsString(actionContext)
							+ System.lineSeparator()
							+ "User: " + (context.sessionContext().userName() != null ? context.sessionContext().userName() : "undefined or system session")
							, sqlEx);

						throw new UserException(UserException.ExceptionCategory.Custom, "Timeout. The data took too long to load.", sqlEx);
					}
					else
						throw sqlEx; // Unknown state.
				}
				finally
				{
					// Enter and exit are paired once per attempt, whether the attempt succeeds,
					// retries or throws.
					databaseProfiler.logExitDatabase(actionContext, marker);
				}

				return dataTable;
			}
		}
		finally
		{
			// A table that read a binary column still needs the open connection, so it is not
			// closed here. On any exception dataTable is still null, so the connection is always
			// closed. Inside a transaction, closing is handed to the transaction connection
			// manager.
			if (dataTable == null || !dataTable.mustKeepConnection())
				closeConnection(context.transactionContext(), connection);
		}
	}

	/**
	 * Loads all the data from the provided <code>ResultSet</code> into a new
	 * datatable with the provided schema. (Make sure to close the resultSet, statement
	 * and database connection from the caller.)
	 *
	 * @param resultSet The result set that contains the data.
	 * @param selectColumns The expressions given to the select-part of
	 *        the query.
	 * @param dataTableName The name of the internal datatable.
	 * @return The internal datatable (with schema and data).
	 */
	public InternalDataTable generateDataTable(
		Option<TransactionContext> transactionContext,
		Connection connection,
		ResultSet resultSet,
		Statement statement,
		SelectColumns selectColumns,
		String dataTableName)
	throws SQLException, ConnectionBusException
	{
		InternalDataTable dataTable = getEmptyDataTable(dataTableName, selectColumns);

		PrimitiveType[] columnTypes = getPrimitiveTypes(selectColumns);

		int columnCount = selectColumns.size();

		Calendar utcCalendar = getUtcCalendar();

		boolean mustKeepConnection = false;

		// The converter gets the closer, so a value that outlives this loop can release the
		// statement and connection later.
		ConnectionCloser connectionCloser =
			new ConnectionCloser(transactionContext, this, connection, statement);

		ResultSetToDataTableConverter resultSetConverter =
			new ResultSetToDataTableConverter(getMapper());

		// Once a row has a binary column, reading stops after that row. The table is marked to
		// keep the connection, and the rest of the result set is left unread.
		while (resultSet.next())
		{
			InternalDataRow dataRow = dataTable.createRow();
			// This stays null for rows of a query with no ObjectAccessCaseExpr column. It is an
			// empty list when such columns exist but all of them are false.
			List metaObjectAccesses = null;

			for (int c = 0; c < columnCount; c++)
			{
				SelectColumn column = selectColumns.get(c);
				if (column instanceof ObjectAccessCaseExpr)
				{
					if (metaObjectAccesses == null)
						metaObjectAccesses = new ArrayList<>();

					// JDBC columns are 1-based, so column c of the select list is read at c + 1.
					if (resultSet.getBoolean(c + 1))
						metaObjectAccesses.add(((ObjectAccessCaseExpr) selectColumns.get(c)).getMetaObjectAccess());
				}
				else
				{
					PrimitiveType type = columnTypes[c];

					if (Objects.equals(PrimitiveType.Binary, type))
					{
						// A binary column keeps the connection open; reading stops after this row.
						mustKeepConnection = true;
					}

					Object value = resultSetConverter.getResultSetValue(resultSet, utcCalendar, c, type, connectionCloser);
					dataRow.setValue(c, value);
				}
			}

			dataRow.setMetaObjectAccessList(metaObjectAccesses);
			dataTable.addRow(dataRow);

			if (mustKeepConnection)
			{
				dataTable.setKeepConnection(true);
				break;
			}
		}

		return dataTable;
	}

	/**
	 * Returns the {@link PrimitiveType}s of all elements in {@code selectColumns}.
	 * @param selectColumns the select columns to extract the types from.
	 * @return a new array containing all the types.
	 */
	private PrimitiveType[] getPrimitiveTypes(SelectColumns selectColumns)
	{
		PrimitiveType[] columnPrimitiveTypes;
		int columnCount = selectColumns.size();
		columnPrimitiveTypes = new PrimitiveType[columnCount];
		for (int i = 0; i != columnCount; ++i)
			columnPrimitiveTypes[i] = selectColumns.get(i).getPrimitiveType();
		return columnPrimitiveTypes;
	}

	/**
	 * Takes the {@code SelectColumns} belonging to the provided {@code SelectQuery}.
	 * For a query with a {@code UnionExpr}, the {@code SelectColumns} of the first
	 * {@code SelectQuery} belonging to the union are used.
	 * @param selectQuery the {@code SelectQuery} to take the {@code SelectColumns} from
	 * @return the {@code SelectColumns}
	 */
	private SelectColumns getSelectColumns(SelectQuery selectQuery)
	{
		SelectColumns selectColumns = selectQuery.getSelectColumns();
		// A union may have no select columns of its own. Then the first subquery's columns stand
		// for all of them. This returns null when neither source has any, and the caller rejects
		// that.
		if (selectColumns == null && selectQuery.isUnion()) {
			// It is a union so the SelectColumns of one subquery should be returned
			List<SelectQuery> selectQueries = selectQuery.getSelectQueries();
			if (selectQueries != null && selectQueries.size() > 0) {
				selectColumns = selectQueries.get(0).getSelectColumns();
			}
		}
		return selectColumns;
	}

	/**
	 * Generates a new, empty datatable with the provided schema. The schema
	 * depends on the provided expressions (basically translated from a query).
	 *
	 * @param dataTableName The name of the internal datatable.
	 * @param selectColumns The query expressions.
	 * @return The new datatable.
	 */
	public InternalDataTable getEmptyDataTable(String dataTableName, SelectColumns selectColumns)
		throws ConnectionBusException
	{
		// Generate the datatable and its schema.
		InternalDataTableSchema dataTableSchema = new InternalDataTableSchema(dataTableName);

		int selectColumnsSize = selectColumns.size();

		for (int s = 0; s != selectColumnsSize; s++)
		{
			SelectColumn column = selectColumns.get(s);
			// ObjectAccessCaseExpr columns get no schema column. They feed the row's meta object
			// access list instead.
			if (!(column instanceof ObjectAccessCaseExpr))
				addDataColumnSchema(dataTableSchema, column);
		}

		InternalDataTable dataTable = new InternalDataTable(dataTableSchema, StoreType.READ);
		dataTable.setMustValidateSchema(false);

		return dataTable;
	}

	/**
	 * Adds a new data column to the provided schema. The properties of the column
	 * depend on the provided select expression.
	 *
	 * @param dataTableSchema The schama to add a column to.
	 * @param selectColumn The query expression for which to add the column for.
	 * @return The newly added column.
	 */
	private InternalDataColumnSchema addDataColumnSchema(
		InternalDataTableSchema dataTableSchema, SelectColumn selectColumn)
		throws ConnectionBusException
	{
		DsSelectorLocation location = getDsSelectorLocationIfNeeded(selectColumn);

		String columnName;
		// Only a plain location column takes its name from the location. Aggregates and subqueries
		// keep their alias even when location metadata is attached.
		if (selectColumn instanceof DsSelectorLocation)
			columnName = location.getColumnName();
		else
			columnName = selectColumn.getAlias();

		InternalDataColumnSchema dataColumnSchema;

		if (location == null)
			dataColumnSchema = dataTableSchema.addColumn(columnName);
		else
		{
			dataColumnSchema =
				dataTableSchema.addColumn(
					columnName,
					location.isPrimaryKey(),
					location.isForeignKey());

			dataColumnSchema.setMetaObjectName(location.getMetaObjectName());
			dataColumnSchema.setMetaPrimitive(location.getMetaPrimitive());
		}

		Set<SelectColumnInfo> securityColumns = selectColumn.getSecurityColumnNames();
		// A null set is passed through as null rather than turned into an empty set.
		if (securityColumns == null)
			dataColumnSchema.setSecurityColumnNames(null);
		else
			dataColumnSchema.setSecurityColumnNames(
				securityColumns.stream().map(SelectColumnInfo::getMemberName).collect(Collectors.toSet()));

		return dataColumnSchema;
	}

	private DsSelectorLocation getDsSelectorLocationIfNeeded(SelectColumn column) throws ConnectionBusException
	{
		if (column instanceof DsSelectorLocation)
			return (DsSelectorLocation) column;

		if (column instanceof AggregateExpr)
		{
			AggregateExpr aggregateExpr = (AggregateExpr) column;
			if (aggregateExpr.getExpr() instanceof DsSelectorLocation)
			{
				switch (aggregateExpr.getAggregateFunction())
				{
					// MIN and MAX return one of the column's own values, so the underlying
					// location's type and meta name still apply.
					case MIN:
					case MAX:
						return (DsSelectorLocation) aggregateExpr.getExpr();
					default:
						break; // Cannot determine type or meta name of other aggregates.
				}
			}
		}
		else if (column instanceof SubQuery)
		{
			SubQuery subQuery = (SubQuery) column;
			// Only the first select column of the subquery is used. A subquery with no select
			// columns falls through and yields null.
			if (subQuery.getQuery() != null &&
				subQuery.getQuery().getSelectColumns() != null &&
				subQuery.getQuery().getSelectColumns().size() > 0)
			{
				DsSelectorLocation location = getDsSelectorLocationIfNeeded(
					subQuery.getQuery().getSelectColumns().get(0));

				if (location != null)
				{
					// We need a copy.
					location = location.clone();

					// A primary key read through a subquery is marked as a foreign key in the
					// outer table.
					if (location.isPrimaryKey())
					{
						location.setPrimaryKey(false);
						location.setForeignKey(true);
					}
				}

				return location;
			}
		}

		return null;
	}

	public void store(InternalStoreRequest request, Collection<InternalDataTable> dataTables)
		throws ConnectionBusException
	{
		// Tables are handled in the collection's order. READ and any other non-write type are
		// rejected, even after earlier tables were already stored.
		for (InternalDataTable dataTable : dataTables)
			switch (dataTable.getStoreType())
			{
				case CREATE:
					execCreateQueries(request, dataTable);
					break;

				case UPDATE:
					execUpdateQueries(request, dataTable);
					break;

				case DELETE:
					execDeleteQueries(request, dataTable);
					break;

				default:
					throw new ConnectionBusRuntimeException(dataTable.getStoreType() + " store type not allowed here.");
			}
	}

	public void postInitialize()
	{
		// Database info and the mapper's version numbers are set before the configurator's
		// post-initialization runs.
		updateDatabaseInfo();
		try
		{
			this.configurator.postInitialize();
		}
		catch (Exception ex)
		{
			throw SqlExceptionUtils.getDetailedRuntimeException("Exception occurred during post-initialization.", ex);
		}
	}

	private void updateDatabaseInfo()
	{
		logger.debug("Trying to create initial database connection...");
		logger.debug(getInfo());

		try (Connection connection = getConnection())
		{
			DatabaseMetaData metaData = connection.getMetaData();
			// Major and minor versions go to the mapper. The name and version strings are only
			// used by getInfo.
			databaseInfo = metaData.getDatabaseProductName() + ' ' + metaData.getDatabaseProductVersion();
			driverInfo = metaData.getDriverName() + ' ' + metaData.getDriverVersion();
			Mapper mapper = this.getMapper();
			mapper.setMajorDatabaseVersion(metaData.getDatabaseMajorVersion());
			mapper.setMinorDatabaseVersion(metaData.getDatabaseMinorVersion());
		}
		catch (SQLException e)
		{
			// A failure to open the first connection is thrown as a runtime exception, so startup
			// does not continue without a database.
			throw new ConnectionBusRuntimeException(e);
		}

		logger.info(getInfo());
	}

	/**
	 * Obtains a connection from the connection pool resource or starts a transaction
	 * @param executionContext The executionContext context that can be checked for a transaction
	 * @return the created connection
	 */
	public Connection getConnection(ExecutionContext executionContext)
			throws SQLException
	{
		Connection c;

		if (executionContext.isInTransaction())
			c = transactionConnectionManager.getConnection(executionContext);
		else
			c = getConnection();

		return c;
	}

	@Override
	public Connection getConnection(InternalStoreRequest storeRequest)
			throws SQLException
	{
		Connection c;

		// An open transaction on the execution context wins. After that, a request that must use a
		// transaction gets one connection with auto-commit off, stored on the request so that
		// later tables of the same request reuse it. Otherwise a pooled connection is used.
		if (storeRequest.getExecutionContext().isInTransaction())
			c = transactionConnectionManager.getConnection(storeRequest.getExecutionContext());
		else
		if (storeRequest.mustUseTransaction())
		{
			c = storeRequest.getConnection();
			if (c == null)
			{
				c = getConnection();
				c.setAutoCommit(false);
				storeRequest.setConnection(c);
			}
		}
		else
			c = getConnection();

		return c;
	}

	/**
	 * Obtains a connection from the connection pool resource
	 * @return the created connection
	 */
	public Connection getConnection()
			throws SQLException
	{
		return connectionManager.getConnection();
	}

	private Connection getRecreatedConnection()
		throws SQLException
	{
		connectionManager.reset();
		return getConnection();
	}

	@Override
	public StatementHolder registerStatement(Statement statement, String query)
	{
		return registerStatement(statement, query, null);
	}

	public StatementHolder registerStatement(Statement statement, String query, List<ValueUnknown> parameterValues)
	{
		// Ids come from a counter that only increases, so each registered statement has its own
		// key in the map.
		StatementHolder statementHolder = new StatementHolder(
				statement, query, statementCounter.getAndIncrement(), parameterValues);

		statementHolders.put(statementHolder.getId(), statementHolder);

		return statementHolder;
	}

	@Override
	public void unregisterStatement(ExecutionContext context, StatementHolder statementHolder)
	{
		if (statementHolder != null)
		{
			// A null or negative threshold turns slow-query logging off. A threshold of 0 logs
			// every query.
			if (this.logMinDurationQuery != null && this.logMinDurationQuery > -1) {
				// Example: 2,345,000,000 ns elapsed gives 2345 ms, logged as 2 seconds and 345
				// milliseconds.
				long elapsedTimeMillis = (System.nanoTime() - statementHolder.getStartTime()) / 1000000;

				if (elapsedTimeMillis >= this.logMinDurationQuery) {
					long seconds = elapsedTimeMillis / 1000;
					int millis = (int)elapsedTimeMillis % 1000;
					String logMessage = String.format("Query executed in %d seconds and %d milliseconds: %s", seconds, millis, statementHolder.getQuery());
					this.loggerQueries.warn(logMessage);
					if (loggerQueries.isDebugEnabled()) {
						List<ValueUnknown> parameterValues = statementHolder.getParameterValues();
						if (parameterValues != null) {
							for (int idx = 0; idx != parameterValues.size(); idx++) {
								ValueUnknown vu = parameterValues.get(idx);
								// Parameters are numbered from 1 in the log to match JDBC
								// placeholder positions.
								loggerQueries.debug(String.format("Query param: %d: '%s'", idx + 1, getStringValue(vu.getParameterValue())));
							}
						}
					}
					if (loggerQueries.isTraceEnabled()) {
						IContext actionContext = context.underlyingContext();
						loggerQueries.trace(
							"Query: " + statementHolder.getQuery()
							+ System.lineSeparator()
							+ "Action stack metainfo: " + getActionStackMetaInfoAsString(actionContext)
							+ System.lineSeparator()
							+ "User: " + (context.sessionContext().userName() != null ? context.sessionContext().userName() : "undefined or system session")
						);
					}
				}
			}
			// The holder is removed whether or not it was logged, so shutdown only cancels
			// statements still running.
			statementHolders.remove(statementHolder.getId());
		}
	}

	@Override
	public void resetConnection()
	{
		connectionManager.reset();
	}

	/**
	 * Closes the JDBC statement. No connection is closed when it is hooked to a transaction context.
	 * @param tc the transaction context
	 */
	public final void closeConnection(Option<TransactionContext> tc, Connection connection, Statement statement)
	{
		// Inside a transaction the statement is closed here, but the connection belongs to the
		// transaction connection manager.
		if (tc.isDefined())
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (SQLException ex)
				{
					logger.error("Error on closing JDBC statement.", ex);
				}
			}
			// Connection should be closed by the transaction connection manager.
			transactionConnectionManager.closeConnection(tc.get());
		}
		else
			closeConnection(connection, statement);
	}

	/**
	 * Closes the JDBC statement and parent connection.
	 */
	public final void closeConnection(Connection connection, Statement statement)
	{
		// With a statement present, the statement and its connection are closed together. With
		// neither present, nothing happens.
		if (statement != null)
			connectionManager.closeStatementAndConnection(statement);
		else
		if (connection != null)
			closeConnection(connection);
	}

	/**
	 * Closes the transaction context and closes the JDBC connection back to the pool.
	 * @param tc the transaction context
	 */
	public void closeConnection(Option<TransactionContext> tc, Connection connection)
	{
		if (tc.isDefined())
			transactionConnectionManager.closeConnection(tc.get());
		else
			closeConnection(connection);
	}

	/**
	 * Closes the JDBC connection while handling any unexpected exception.
	 */
	public void closeConnection(Connection connection)
	{
		connectionManager.closeConnection(connection);
	}

	/**
	 * Closes the JDBC statement. No connection is closed when it is hooked to a transaction.
	 */
	@Override
	public final void closeConnection(InternalStoreRequest request, Connection connection, Statement statement)
	{
		// For a request with its own transaction connection, only the statement is closed. The
		// connection stays on the request until that transaction ends.
		if (!request.mustUseTransaction())
			closeConnection(request.getExecutionContext().transactionContext(), connection, statement);
		else
		if (statement != null)
		{
			try
			{
				statement.close();
			}
			catch (SQLException ex)
			{
				logger.error("Error on closing JDBC statement.", ex);
			}
		}
	}

	/**
	 * Closes the connection immediately because the connection has become invalid.
	 * @param executionContext Cannot be within a transaction, otherwise should be rolledbacked manually.
	 * @param connection The connection to be closed.
	 */
	private final void closeConnectionImmediately(ExecutionContext executionContext, Connection connection)
	{
		// A broken connection inside a transaction cannot be swapped out, because the
		// transaction's work is tied to it.
		if (executionContext.isInTransaction())
			throw new ConnectionBusRuntimeException(
				"Connection is invalid, but it is subject of a transaction.");

		try
		{
			connection.close();
		}
		catch (SQLException ex)
		{
			// If close fails, the pool is told the connection is invalid so it is not handed out
			// again.
			connectionManager.invalidateConnection(connection);
			// We can probably continue the caller.
			logger.error("Error on closing JDBC connection. " + ex.getLocalizedMessage());
		}
	}

	/**
	 * Commit transaction and immediately close the connection that is part of the transaction.
	 * @param transactionId the transaction id to commit
	 */
	public void commitTransaction(UUID transactionId)
	{
		transactionConnectionManager.commitTransaction(transactionId);
	}

	/**
	 * Start a transaction
	 */
	public UUID startTransaction() {
		return transactionConnectionManager.startTransaction();
	}

	/**
	 * Add a new savepoint to an existing transaction
	 * @param transactionId The transaction to append the savepoint to
	 * @return The SavepointId
	 */
	public UUID addSavepoint(UUID transactionId) {
		return transactionConnectionManager.addSavepoint(transactionId);
	}

	/**
	 * Remove a savepoint for an existing transaction
	 * @param transactionId the transactionId
	 * @param savePointId the savepointId
	 */
	public void removeSavepoint(UUID transactionId, UUID savePointId) {
		transactionConnectionManager.removeSavepoint(transactionId, savePointId);
	}

	/**
	 * Rolls back the transaction
	 * @param transactionId the transactionId to roll back.
	 */
	public void rollbackTransaction(UUID transactionId)
	{
		transactionConnectionManager.rollbackTransaction(transactionId);
	}

	/**
	 * Rolls back the transaction to a savepoint
	 * @param transactionId The transactionId to roll back to
	 * @param savePointId  the savepointId to which the roll back takes place
	 */
	public void rollbackSavepoint(UUID transactionId, UUID savePointId) {
		transactionConnectionManager.rollbackSavepoint(transactionId, savePointId);
	}

	/**
	 * Returns true if the transaction is available for some time
	 * @param transactionId the transactionId to check
	 * @return true if the transaction is still available, otherwise false
	 */
	public boolean isTransactionAlive(UUID transactionId) {
		return transactionConnectionManager.isTransactionAlive(transactionId);
	}

	public DbmsType getDbmsType()
	{
		return this.dbmsType;
	}

	public JdbcDataStoreConfigurator getConfigurator()
	{
		return this.configurator;
	}

	public DatabaseConfiguration getConfiguration()
	{
		return this.configurator.getConfiguration();
	}

	/**
	 * @return A short string identifiying the connection.
	 */
	@Override
	public String toString()
	{
		return getInfo();
	}

	/**
	 * @return A short string identifiying the connection.
	 */
	public String getInfo()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Database: ");
		// Before updateDatabaseInfo has run, the product part is left out and only the identifier
		// is shown.
		if (databaseInfo != null)
		{
			sb.append(databaseInfo);
			sb.append(", name: ");
		}
		sb.append('\'');
		sb.append(getIdentifier());
		sb.append('\'');
		sb.append(System.lineSeparator());
		sb.append("Driver: ");
		sb.append(driverInfo);
        return sb.toString();
	}

	/**
	 * Shuts down the data store, cancel all open queries and stop all transactions.
	 */
	public void shutdown()
	{

		// A snapshot list is taken so that cancelling works over a fixed set while statements
		// unregister themselves.
		ArrayList<StatementHolder> queries = new ArrayList<>(statementHolders.values());
		if (queries.size() > 0)
		{
			logger.warn(queries.size() + (queries.size() == 1 ? " query" : " queries") + " will be canceled.");
			for (StatementHolder query : queries)
			{
				query.cancel();
			}
		}

		// Running queries are cancelled before the transactions are rolled back.
		transactionConnectionManager.rollbackAll();
	}

	public ConnectionManager getConnectionManager()
	{
		return this.connectionManager;
	}

	/**
	 * Retrieves MetaInfo of the ActionStack contained in the given IContext and returns its String value.
	 * @param context the IContext object containing an ActionStack.
	 * @return String value of all Metainfo objects found in the stack.
	 */
	public final String getActionStackMetaInfoAsString(IContext context) {
		StringBuilder sb = new StringBuilder();
		// Each action on the stack contributes one line.
		for (ICoreAction action: context.getActionStack()) {
			sb.append(action.getMetaInfo().toString()).append(System.lineSeparator());
		}
		return sb.toString();
	}
}

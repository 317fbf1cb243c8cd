/*
 * Runs select, insert, update and delete queries against one JDBC database and returns selected
 * rows as DataSet tables. Query objects are rendered to SQL by the lazily created renderer,
 * parameters are bound in placeholder order, and statements run on connections from the pooled
 * ConnectionManager, or from the TransactionConnectionManager when the execution context is in a
 * transaction. Retrieval goes retrieve, execRetrieveQueries, execRetrieveQuery, fillDataTable;
 * store sends each table by its store type to the create, update or delete pair, where the outer
 * method retries once after a connection-class failure. Running statements are tracked in
 * statementHolders for slow-query logging and for cancelling at shutdown. initialize must run
 * before any close path, because it creates the close actions that closing hands statements and
 * connections to.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusCache;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.ConnectionBusStatistics;
import com.dravivo.connectionbus.connections.jdbc.executionmanagement.ConnectionCloser;
import com.dravivo.connectionbus.connections.jdbc.executionmanagement.ResultSetToDataTableConverter;
import com.dravivo.connectionbus.connections.jdbc.executionmanagement.StatementHolder;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOQLRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.data.DataColumnSchema;
import com.dravivo.connectionbus.data.DataRow;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.DataTable;
import com.dravivo.connectionbus.data.DataTableSchema;
import com.dravivo.connectionbus.data.FixedInputStream;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.RequestData;
import com.dravivo.connectionbus.retrieve.query.mapping.DSSelectorLocation;
import com.dravivo.connectionbus.retrieve.query.mapping.ObjectAccessCaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.InsertTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerms;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.util.ProfileUtil;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.datastorage.TransactionContext;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.DBMSType;
import com.dravivo.systemwideinterfaces.connectionbus.JDBCDataStoreConfiguration;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IStoreRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SystemUtils;

import scala.Option;

/**
 * This JDBCDataStore is a JDBC connection to a database, it contains a
 * ConnectionManager to manage (db) connections.
 *
 */
public class JDBCDataStore {

    /**
     * Millisecond-precision pattern that getStringValue uses, in the UTC zone, to print Timestamp
     * parameters in log lines.
     */
    private static final String LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private final JDBCDataStoreConfigurator configurator;

    /**
     * Set only by initialize from the configuration; null until then.
     */
    private DBMSType dbmsType;

    private final Mapper mapper;

    /**
     * Created on first call to getQueryRenderer and reused for every later query.
     */
    private IOQLRenderer queryRenderer;

    private final ConnectionManager connectionManager;

    private final TransactionConnectionManager transactionConnectionManager;

    /**
     * Set with the version and driver fields by updateDatabaseInfo; getInfo leaves the product
     * part out while this is still null.
     */
    private String databaseInfo;

    private int majorVersion;

    private int minorVersion;

    private String driverInfo;

    /**
     * Created and started in initialize; closeConnection(Connection, Statement) queues statements
     * here instead of closing them on the calling thread.
     */
    private StatementAndConnectionCloseAction statementAndConnectionCloseAction;

    /**
     * Created and started in initialize; closeConnection(Connection) queues bare connections here.
     */
    private ConnectionCloseAction connectionCloseAction;

    /**
     * Statements currently executing, keyed by the id that registerStatement draws from
     * statementCounter. registerStatement adds each entry, unregisterStatement removes it, and
     * shutdown cancels whatever is left. The map is synchronized because several threads may run
     * queries on this store at once.
     */
    private final Map<Long, StatementHolder> statementHolders = Collections.synchronizedMap(new HashMap<Long, StatementHolder>());

    /**
     * Source of statement ids; getAndIncrement gives ids 0, 1, 2 and so on, unique within this
     * instance.
     */
    private final AtomicLong statementCounter = new AtomicLong();

    /**
     * Placeholder value that insert, update and delete queries put in each spot that later gets a
     * bound parameter.
     */
    private final ValueUnknown VALUE_UNKNOWN = ValueUnknown.getInstance();

    private final ILogNode logger;

    /**
     * Separate logger names let update SQL, select SQL and slow-query reports be switched on
     * independently of the general "ConnectionBus" log.
     */
    private final ILogNode loggerUpdate;

    private final ILogNode loggerRetrieve;

    private final ILogNode loggerQueries;

    /**
     * Template UTC calendar. getUTCCalendar hands out clones so each JDBC call gets its own
     * mutable Calendar.
     */
    private final Calendar utcCalendar = TimeZoneUtil.getNewUTCCalendar();

    /**
     * Shared cache of rendered insert and delete SQL, so each table shape is rendered only once.
     */
    private final ConnectionBusCache connectionBusCache;

    private final LocalComponent component;

    private final ICore core;

    /**
     * Only wires collaborators and loggers and opens no connection. initialize and
     * updateDatabaseInfo are separate steps, and the transaction manager is built on the same
     * ConnectionManager so both draw from one pool.
     */
    public JDBCDataStore(LocalComponent component, ConnectionManager manager, ConnectionBusCache connectionBusCache, Mapper mapper) {
        this.component = component;
        this.core = component.core();
        logger = core.getLogger("ConnectionBus");
        loggerUpdate = core.getLogger("ConnectionBus_Update");
        loggerRetrieve = core.getLogger("ConnectionBus_Retrieve");
        loggerQueries = core.getLogger("ConnectionBus_Queries");
        this.connectionBusCache = connectionBusCache;

        connectionManager = manager;
        configurator = manager.getConfigurator();
        this.mapper = mapper;
        transactionConnectionManager = new TransactionConnectionManager(component.core(), manager);
    }

    public LocalComponent getComponent() {
        return component;
    }

    public String getIdentifier() {
        return configurator.getConfiguration().getIdentifier();
    }

    /**
     * Only JDBCRequestData is accepted; any other request type, null included, fails with a
     * runtime exception instead of a checked one.
     */
    public DataSet retrieve(ExecutionContext executionContext, RequestData requestData) throws ConnectionBusException {
        if (requestData instanceof JDBCRequestData) {
            return retrieve(executionContext, (JDBCRequestData) requestData);
        } else {
            throw new ConnectionBusRuntimeException("No valid JDBC data store request data type ('" + requestData + "'.");
        }
    }

    /**
     * Every failure from the query loop, including the timeout UserException and runtime
     * exceptions, is wrapped by getCorrectException into a ConnectionBusException that carries SQL
     * state and error code when the cause is an SQLException.
     */
    private DataSet retrieve(ExecutionContext executionContext, JDBCRequestData requestData) throws ConnectionBusException {
        try {
            return execRetrieveQueries(executionContext, requestData);
        } catch (final Exception e) {
            throw getCorrectException("Exception occurred while retrieving data.", e);
        }
    }

    /**
     * All queries of one request share one connection, and their tables are added to the DataSet
     * in query order. A failure in any query stops the loop and closes the connection in the
     * finally block, unless an earlier table asked to keep it.
     */
    private DataSet execRetrieveQueries(ExecutionContext executionContext, final JDBCRequestData requestData)
            throws InvalidQueryException, SQLException, DravivoException {
        final IContext context = (IContext) executionContext.underlyingContext();
        final IOQLRenderer renderer = getQueryRenderer();
        final DataSet dataSet = new DataSet();
        // Not final because the retry path swaps in a connection from a reset pool.
        Connection conn = getConnection(executionContext);
        try {
            for (final SelectQuery selectQuery : requestData.getQueries()) {
                final QueryStringBuilder builder = renderer.render(context, selectQuery);
                if (loggerRetrieve.isTraceEnabled()) {
                    loggerRetrieve.trace("SQL: " + builder);
                }

                // Needed to build the empty result table and to read each column's type; a union
                // takes the columns of its first branch.
                final SelectColumns selectColumns = getSelectColumns(selectQuery);
                if (selectColumns == null) {
                    throw new ConnectionBusRuntimeException("Query has no select columns.");
                }

                // Each query runs up to three times. Only connection-class failures start another
                // attempt, and every other outcome ends the loop by success or by throwing.
                boolean retry = true;
                int attempt = 1;
                while (retry) {
                    // Every attempt is bracketed by profiling enter and exit calls; the finally
                    // block closes the bracket even when the attempt throws.
                    Future future = ProfileUtil.logEnterDatabase(context, builder.toString());
                    try {
                        final DataTable dataTable = execRetrieveQuery(executionContext, conn, selectQuery, selectColumns,
                                builder);
                        dataSet.addTable(dataTable);
                        // A table that must keep its connection, as fillDataTable marks when a
                        // binary column is read, makes the whole DataSet keep it, which stops the
                        // outer finally block from closing the connection.
                        if (dataTable.mustKeepConnection()) {
                            dataSet.setKeepConnection(true);
                        }
                        retry = false;
                    } catch (SQLException e) {
                        final String sqlState = e.getSQLState();

                        // Without a SQL state the failure cannot be classified, so it is logged
                        // and rethrown without any retry.
                        if (sqlState == null) {
                            loggerRetrieve.error(
                                    "JDBCDataStore::execRetrieveQuery caught SQLException without error number; broken JDBC driver? Message: "
                                            + e.getMessage(),
                                    e);
                            throw e;
                        }
                        // connection errors (class 08) and class 57 errors other than a cancelled query are retried
                        if (sqlState.startsWith("08")
                                || (sqlState.startsWith("57") && !sqlState.equals("57014"))) {
                            loggerRetrieve.error(
                                    "JdbcDataStore::execRetrieveQuery failed with SQLState: " + sqlState + ", error code: "
                                            + e.getErrorCode() + ", message: " + e.getMessage(),
                                    e);
                            // Trace: attempt 1 fails, so the connection is closed and the pool
                            // reset, attempt 2 runs and fails, the same happens again, attempt 3
                            // runs, and if that fails too the exception propagates.
                            if (attempt == 3) {
                                retry = false;
                                throw e;
                            }
                            loggerRetrieve.info("Trying to clean up and reset connection pooling mechanism...");
                            // Throws a runtime exception when the context is in a transaction, so
                            // a transactional retrieve is never retried on a fresh connection.
                            closeConnectionImmediately(executionContext, conn);
                            // Resets the whole ConnectionManager, not just this connection, before
                            // taking a new one.
                            conn = getRecreatedConnection();
                            ++attempt;
                        } else if (sqlState.equals("57014") || sqlState.equals("HY008")) {
                            loggerRetrieve.warn("Query timeout. Query execution took more time than " + selectQuery.getExecutionTimeout()
                                    + " seconds." + SystemUtils.LINE_SEPARATOR + "Query: " + selectQuery.toString()
                                    + SystemUtils.LINE_SEPARATOR + "Action stack metainfo: "
                                    + getActionStackMetaInfoAsString(context) + SystemUtils.LINE_SEPARATOR + "User: "
                                    + (executionContext.sessionContext().userName() != null
                                    ? executionContext.sessionContext().userName() : "undefined or "
                                            + "system session"),
                                    e);
                            throw new UserException(UserException.ExceptionCategory.Custom, "Timeout. The data took too long to load.", e);
                        } else {
                            retry = false;
                            throw e;
                        }
                    } finally {
                        ProfileUtil.logExitDatabase(context, future);
                    }
                }
            }
        } finally {
            // When the DataSet keeps its connection, the connection is not closed here even on
            // failure.
            if (!dataSet.mustKeepConnection()) {
                closeConnection(executionContext.transactionContext(), conn);
            }
        }
        return dataSet;
    }

    /**
     * Queries without parameters use a plain Statement, and others use a PreparedStatement with
     * every value bound first. The statement is registered so its timeout is set, then
     * unregistered in the finally block right after execution, so slow-query logging measures
     * execution only and not row fetching.
     */
    private DataTable execRetrieveQuery(ExecutionContext executionContext, Connection conn, SelectQuery query,
            SelectColumns selectColumns, QueryStringBuilder builder) throws SQLException, DravivoException {
        final List<ValueUnknown> paramValues = builder.getParameterValues();
        Statement stat = null;
        ResultSet resultSet;
        StatementHolder holder = null;

        // Counted once per attempt, so a retried select is counted again.
        ConnectionBusStatistics.COUNT_SELECTS.getAndIncrement();
        try {
            if (paramValues == null || paramValues.size() == 0) {
                stat = conn.createStatement();
                holder = registerStatement(stat, builder.toString(), query.getExecutionTimeout());
                resultSet = stat.executeQuery(builder.toString());
            } else {
                final PreparedStatement preparedStatement = conn.prepareStatement(builder.toString());
                stat = preparedStatement;
                final int count = paramValues.size();
                // JDBC parameters are 1-based, so list index 0 is bound as parameter 1.
                for (int i = 0; i != count; ++i) {
                    final Object obj = paramValues.get(i).getParameterValue();
                    if (loggerRetrieve.isTraceEnabled()) {
                        loggerRetrieve.trace(String.format("Adding select query param: %d: '%s'", i + 1, getStringValue(obj)));
                    }
                    // Timestamps are bound with a UTC calendar so the driver reads and stores them
                    // as UTC wall-clock values whatever the JVM's default zone.
                    if (obj instanceof Timestamp) {
                        preparedStatement.setTimestamp(i + 1, (Timestamp) obj, getUTCCalendar());
                    } else {
                        preparedStatement.setObject(i + 1, obj);
                    }
                }
                // Registering after binding but before execution applies the timeout to this run
                // and records the parameters for the slow-query log.
                holder = registerStatement(preparedStatement, builder.toString(), query.getExecutionTimeout(), paramValues);
                // A positive position means the wanted result set is not the first one the
                // statement produces. With position 2 the statement runs, getMoreResults is called
                // twice, and the third result is read.
                if (builder.getResultSetPosition() > 0) {
                    preparedStatement.execute();
                    for (int i = 0; i < builder.getResultSetPosition(); i++) {
                        preparedStatement.getMoreResults();
                    }
                    resultSet = preparedStatement.getResultSet();
                } else {
                    resultSet = preparedStatement.executeQuery();
                }
            }
        } catch (final Exception e) {
            closeStatementQuietly(stat);
            throw e;
        } finally {
            unregisterStatement(executionContext, holder);
        }
        // The schema omits ObjectAccessCaseExpr columns, which become a per-row meta object access
        // list instead of values.
        final DataTable table = getEmptyDataTable(query.getName(), selectColumns);

        try {
            fillDataTable(executionContext.transactionContext(), conn, resultSet, stat, selectColumns, table);
        } catch (final Exception e) {
            closeStatementQuietly(stat);
            throw e;
        }

        // A table that streams a binary value needs its statement and result set open, so only
        // tables that do not keep the connection close the statement here.
        if (!table.mustKeepConnection()) {
            stat.close();
        }
        return table;
    }

    /**
     * Reads rows until the result set ends or a binary column is met. A binary column marks the
     * table to keep its connection and stops after the current row, so such a table holds at most
     * one row. ObjectAccessCaseExpr columns are read as booleans, and each true one adds that
     * column's meta object access to the row's list. All other columns go through the converter
     * with the type taken from the select column at the same index.
     */
    private void fillDataTable(Option<TransactionContext> transaction, Connection conn, ResultSet resultSet, Statement stat,
            SelectColumns selectColumns, DataTable table) throws SQLException {
        final IMetaPrimitive.PrimitiveType[] primitiveTypes = getPrimitiveTypes(selectColumns);
        final int columnCount = selectColumns.size();
        final Calendar calendar = getUTCCalendar();
        boolean breakLoop = false;
        // Handed to the converter with the transaction, the connection and the statement, so a
        // value can be tied to them after this method returns.
        final ConnectionCloser connectionCloser = new ConnectionCloser(transaction, this, conn, stat);
        final ResultSetToDataTableConverter converter = new ResultSetToDataTableConverter(mapper);
        while (resultSet.next()) {
            final DataRow row = table.createRow();
            List list = null;
            for (int i = 0; i != columnCount; ++i) {
                if (selectColumns.get(i) instanceof ObjectAccessCaseExpr) {
                    // Created only when the row has at least one such column; rows without them
                    // get a null list.
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    if (resultSet.getBoolean(i + 1)) {
                        list.add(((ObjectAccessCaseExpr) selectColumns.get(i)).getMetaObjectAccess());
                    }
                } else {
                    final IMetaPrimitive.PrimitiveType primitiveType = primitiveTypes[i];
                    // ObjectUtils.equals is null-safe, so a column without a primitive type is
                    // simply not binary.
                    if (ObjectUtils.equals(IMetaPrimitive.PrimitiveType.Binary, primitiveType)) {
                        table.setKeepConnection(true);
                        breakLoop = true;
                    }
                    row.setValue(i, converter.getResultSetValue(resultSet, calendar, i, primitiveType, connectionCloser));
                }
            }
            row.setMetaObjectAccessList(list);
            table.addRow(row);
            // The break comes after the row is added, so the row holding the binary value is
            // always part of the table.
            if (breakLoop) {
                break;
            }
        }
    }

    /**
     * A null statement is ignored, and a failing close is logged and swallowed so it cannot hide
     * the exception the caller is about to rethrow.
     */
    private void closeStatementQuietly(Statement stat) {
        if (stat != null) {
            try {
                stat.close();
            } catch (final SQLException e) {
                logger.error("Error on closing JDBC statement.", e);
            }
        }
    }

    /**
     * Returns one type per select column, at the same index, so fillDataTable can look types up by
     * column position.
     */
    private IMetaPrimitive.PrimitiveType[] getPrimitiveTypes(SelectColumns selectColumns) {
        final int count = selectColumns.size();
        IMetaPrimitive.PrimitiveType[] types = new IMetaPrimitive.PrimitiveType[count];
        for (int i = 0; i != count; ++i) {
            types[i] = selectColumns.get(i).getPrimitiveType();
        }
        return types;
    }

    /**
     * Falls back to the first branch of a union when the union has no columns of its own; returns
     * null when neither exists, which execRetrieveQueries rejects.
     */
    SelectColumns getSelectColumns(SelectQuery selectQuery) {
        SelectColumns columns = selectQuery.getSelectColumns();
        if (columns == null && selectQuery.isUnion()) {
            final List<SelectQuery> list = selectQuery.getSelectQueries();
            if ((list != null) && (list.size() > 0)) {
                columns = list.get(0).getSelectColumns();
            }
        }
        return columns;
    }

    /**
     * Builds a READ table with one schema column per select column except ObjectAccessCaseExpr, in
     * select order. Schema validation is turned off for rows added to it.
     */
    private DataTable getEmptyDataTable(String name, SelectColumns selectColumns) throws ConnectionBusException {
        final DataTableSchema schema = new DataTableSchema(name);
        final int columnCount = selectColumns.size();
        for (int i = 0; i != columnCount; ++i) {
            final SelectColumn selectColumn = selectColumns.get(i);
            if (!(selectColumn instanceof ObjectAccessCaseExpr)) { // ObjectAccessCaseExpr is converted to metaObjectAccess
                addDataColumnSchema(schema, selectColumn);
            }
        }
        final DataTable table = new DataTable(schema, StoreType.READ);
        table.setMustValidateSchema(false);
        return table;
    }

    /**
     * A plain DSSelectorLocation is named by its column name, and every other select column by its
     * alias, even when a location was found inside it. When getDSSelectorLocationIfNeeded finds a
     * location, the column also gets its key flags, meta object name and meta primitive; otherwise
     * it is a bare named column.
     */
    private DataColumnSchema addDataColumnSchema(DataTableSchema schema, SelectColumn selectColumn) throws ConnectionBusException {
        final DSSelectorLocation dsSelectorLocation = getDSSelectorLocationIfNeeded(selectColumn);
        String alias;
        if (selectColumn instanceof DSSelectorLocation) {
            alias = dsSelectorLocation.getColumnName();
        } else {
            alias = selectColumn.getAlias();
        }

        DataColumnSchema columnSchema;
        if (dsSelectorLocation == null) {
            columnSchema = schema.addColumn(alias);
        } else {
            columnSchema = schema.addColumn(alias, dsSelectorLocation.isPrimaryKey(), dsSelectorLocation.isForeignKey());
            columnSchema.setMetaObjectName(dsSelectorLocation.getMetaObjectName());
            columnSchema.setMetaPrimitive(dsSelectorLocation.getMetaPrimitive());
        }

        // Security column names are copied for every column, whether or not a location was found.
        columnSchema.setSecurityColumnInfos(selectColumn.getSecurityColumnNames());

        return columnSchema;
    }

    /**
     * Finds the stored column behind a select column so its key and meta information can be kept.
     * A direct location is returned as is. MAX or MIN over a location also counts, since their
     * result is one of that column's values, while other aggregates return null. A subquery uses
     * its first select column, found recursively, and gets back a clone in which a primary key
     * becomes a foreign key, because the subquery's value points at a row in another table.
     * Cloning leaves the subquery's own location untouched. Anything else returns null.
     */
    private DSSelectorLocation getDSSelectorLocationIfNeeded(SelectColumn selectColumn) throws ConnectionBusException {
        if (selectColumn instanceof DSSelectorLocation) {
            return (DSSelectorLocation) selectColumn;
        } else if (selectColumn instanceof AggregateExpr) {
            final AggregateExpr aggregateExpr = ((AggregateExpr) selectColumn);
            if (aggregateExpr.getExpr() instanceof DSSelectorLocation) {
                switch (aggregateExpr.getAggregateFunction()) {
                case MAX:
                case MIN:
                    return (DSSelectorLocation) aggregateExpr.getExpr();
                default:
                    break;
                }
            }
        } else if (selectColumn instanceof SubQuery) {
            final SubQuery subQuery = (SubQuery) selectColumn;
            if (subQuery.getQuery() != null && subQuery.getQuery().getSelectColumns() != null
                    && subQuery.getQuery().getSelectColumns().size() > 0) {
                final SelectColumn sel = subQuery.getQuery().getSelectColumns().get(0);
                final DSSelectorLocation dsSelectorLocation = getDSSelectorLocationIfNeeded(sel);
                if (dsSelectorLocation != null) {
                    final DSSelectorLocation dsSelectorLocationClone = dsSelectorLocation.clone();
                    if (dsSelectorLocationClone.isPrimaryKey()) {
                        dsSelectorLocationClone.setPrimaryKey(false);
                        dsSelectorLocationClone.setForeignKey(true);
                    }
                    return dsSelectorLocationClone;
                }
                return dsSelectorLocation;
            }
        }
        return null;
    }

    /**
     * Stores tables in DataSet order, each with its own statement and, outside a transaction, its
     * own connection. A failure stops the loop, and tables already stored are not undone by this
     * method. READ tables are rejected because they come from retrieval.
     */
    public void store(IStoreRequest storeRequest, DataSet dataSet) throws ConnectionBusException {
        for (final DataTable dataTable : dataSet.getTables()) {
            switch (dataTable.getStoreType()) {
            case CREATE:
                execCreateQueries(storeRequest, dataTable);
                break;
            case UPDATE:
                execUpdateQueries(storeRequest, dataTable);
                break;
            case DELETE:
                execDeleteQueries(storeRequest, dataTable);
                break;
            case READ:
                throw new ConnectionBusRuntimeException("READ store type not allowed here.");
            }
        }
    }

    /**
     * Renders the insert SQL once per table shape and caches it. The cache key is the schema name
     * plus '&' plus the first column's name, so a table T whose first column is C is cached as T&C
     * and does not collide with another shape of the same name; a schema without columns uses its
     * name alone. A connection-class failure resets the pool and retries once, and any other
     * failure, or a second failure, is wrapped.
     */
    private void execCreateQueries(IStoreRequest storeRequest, DataTable dataTable) throws ConnectionBusException {
        final DataTableSchema schema = dataTable.getSchema();
        final IOQLRenderer renderer = getQueryRenderer();
        String schemaCacheName = schema.getName();
        if (schema.getColumnCount() > 0) {
            final DataColumnSchema columnSchema = schema.getColumnSchema(0);
            schemaCacheName += '&' + columnSchema.getName(); // Prevent collision in cache
        }
        final IContext context = (IContext) storeRequest.getExecutionContext().underlyingContext();
        String sql = connectionBusCache.getCreateSQL(schemaCacheName);
        if (sql == null) {
            final QueryStringBuilder queryStringBuilder = renderer.render(context, getInsertQuery(schema));
            sql = queryStringBuilder.toString();

            connectionBusCache.addCreateSQL(schemaCacheName, sql);
        }
        Future future = ProfileUtil.logEnterDatabase(context, sql);
        try {
            execCreateQueries(storeRequest, schema, dataTable, sql);
        } catch (final SQLException e) {
            if (e.getSQLState() != null && e.getSQLState().startsWith("08")) {
                resetConnection();
                try {
                    execCreateQueries(storeRequest, schema, dataTable, sql);
                } catch (final SQLException e1) { // Only SQL Exceptions will be thrown by execCreateQueries
                    throw getCorrectException("Exception occurred while inserting data.", e1);
                }
            } else {
                throw getCorrectException("Exception occurred while inserting data.", e);
            }
        } finally {
            ProfileUtil.logExitDatabase(context, future);
        }
    }

    /**
     * Several rows are inserted as one batch. When the connection is in auto-commit mode,
     * auto-commit is switched off for the batch, the batch is committed, and auto-commit is turned
     * back on, so all rows land together or the batch is rolled back. A single row runs as one
     * executeUpdate without touching auto-commit. Zero rows take the batch path with an empty
     * batch.
     */
    private void execCreateQueries(IStoreRequest storeRequest, DataTableSchema schema, DataTable dataTable, String sql)
            throws SQLException {
        if (loggerUpdate.isTraceEnabled()) {
            loggerUpdate.trace("SQL: " + sql);
        }
        Connection conn = null;
        PreparedStatement statement = null;
        boolean autoCommitDisabled = false;
        StatementHolder holder = null;
        try {
            conn = getConnection(storeRequest);
            if (dataTable.getRowCount() > 1) {
                if (conn.getAutoCommit()) {
                    autoCommitDisabled = true;
                    conn.setAutoCommit(false);
                }
            }
            statement = conn.prepareStatement(sql);
            holder = registerStatement(statement, sql, storeRequest.getQueryTimeout());
            final int columnCount = schema.getColumnCount();
            int rowCount = dataTable.getRowCount();
            if (rowCount == 1) {
                copyCreateRowValuesToStatement(dataTable.getRows().get(0), statement, schema, columnCount);
                ConnectionBusStatistics.COUNT_INSERTS.getAndIncrement();
                statement.executeUpdate();
            } else {
                for (final IDataRow dataRow : dataTable) {
                    copyCreateRowValuesToStatement(dataRow, statement, schema, columnCount);
                    statement.addBatch();
                }
                // Counted once per table, not once per inserted row.
                ConnectionBusStatistics.COUNT_INSERTS.getAndIncrement();
                statement.executeBatch();
            }
            if (autoCommitDisabled) {
                conn.commit();
                conn.setAutoCommit(true);
            }
        } catch (final SQLException e) {
            if (conn != null && autoCommitDisabled) {
                conn.rollback();
            }
            throw e;
        } finally {
            // The statement is handed to the close path before it is unregistered; unregistering
            // only logs and removes the map entry.
            closeConnection(storeRequest, conn, statement);
            unregisterStatement(storeRequest.getExecutionContext(), holder);
        }
    }

    /**
     * Binds each schema column to parameter column index plus one, in the order getInsertQuery put
     * the placeholders. Timestamps get the UTC calendar. Streams are bound as binary, with the
     * declared length for FixedInputStream (cast to int). A null in a Binary-typed column is bound
     * as SQL NULL of type BINARY, and every other value goes through setObject. Any binding
     * failure is rethrown as a runtime exception naming the parameter number, table.column and
     * value.
     */
    private void copyCreateRowValuesToStatement(IDataRow dataRow, PreparedStatement stat, DataTableSchema schema, int columnCount) {
        for (int columnIx = 0; columnIx < columnCount; ++columnIx) {
            final Object obj = dataRow.getValue(null, columnIx);
            try {
                if (obj instanceof Timestamp) {
                    stat.setTimestamp(columnIx + 1, (Timestamp) obj, getUTCCalendar());
                } else if (obj instanceof InputStream) {
                    if (obj instanceof FixedInputStream) {
                        final FixedInputStream fixedInputStream = (FixedInputStream) obj;
                        stat.setBinaryStream(columnIx + 1, fixedInputStream, (int) fixedInputStream.getLength());
                    } else {
                        stat.setBinaryStream(columnIx + 1, (InputStream) obj);
                    }
                } else {
                    if (loggerUpdate.isTraceEnabled()) {
                        Class<?> clazz = null;
                        if (obj != null) {
                            clazz = obj.getClass();
                        }
                        loggerUpdate.trace(String.format("Trying to insert query param: %d: '%s' of type %s", columnIx + 1, obj, clazz)); //$NON-NLS-1$
                    }
                    final IMetaPrimitive metaPrimitive = schema.getColumnSchema(columnIx).getNewMetaPrimitive();
                    if ((obj == null) && (metaPrimitive != null)
                            && IMetaPrimitive.PrimitiveType.Binary.equals(metaPrimitive.getType())) {
                        stat.setNull(columnIx + 1, Types.BINARY);
                    } else {
                        stat.setObject(columnIx + 1, obj);
                    }
                }
            } catch (final Exception e) {
                final String columnName = schema.getColumnSchema(columnIx).getName();
                throw new ConnectionBusRuntimeException(String.format("Error on setting parameter value %d, %s.%s = '%s'", columnIx + 1,
                        schema.getName(), columnName, obj), e);
            }
            if (loggerUpdate.isTraceEnabled()) {
                loggerUpdate.trace(String.format("Insert query param added: %d: '%s'", columnIx + 1, getStringValue(obj)));
            }
        }
    }

    /**
     * One placeholder per schema column, in schema order, on the table's data store name;
     * copyCreateRowValuesToStatement binds values in the same order.
     */
    private InsertQuery getInsertQuery(DataTableSchema schema) {
        final InsertQuery query = new InsertQuery();
        query.setLocation(schema.getDataStoreName());
        final InsertTerms insertTerms = query.getInsertTerms();
        for (final DataColumnSchema columnSchema : schema.getColumnSchemas()) {
            insertTerms.addTerm(new UpdateTerm(new SelectorLocation(columnSchema.getDataStoreName()), VALUE_UNKNOWN));
        }
        return query;
    }

    /**
     * Unlike insert and delete, the update SQL is rendered on every call instead of being taken
     * from the cache. Retry and wrapping follow the same rule as the insert path.
     */
    private void execUpdateQueries(IStoreRequest storeRequest, DataTable dataTable) throws ConnectionBusException {
        final DataTableSchema schema = dataTable.getSchema();
        final UpdateQuery query = getUpdateQuery(schema);
        final IContext context = (IContext) storeRequest.getExecutionContext().underlyingContext();
        final IOQLRenderer renderer = getQueryRenderer();
        final QueryStringBuilder builder = renderer.render(context, query);
        final String sql = builder.toString();
        if (loggerUpdate.isTraceEnabled()) {
            loggerUpdate.trace("SQL: " + sql);
        }

        Future future = ProfileUtil.logEnterDatabase(context, sql);
        try {
            execUpdateQueries(storeRequest, schema, dataTable, sql);
        } catch (final SQLException e) {
            if (e.getSQLState() != null && e.getSQLState().startsWith("08")) {
                resetConnection();
                try {
                    execUpdateQueries(storeRequest, schema, dataTable, sql);
                } catch (final SQLException e1) {
                    throw getCorrectException("Exception occurred while updating data.", e1);
                }
            } else {
                throw getCorrectException("Exception occurred while updating data.", e);
            }
        } finally {
            ProfileUtil.logExitDatabase(context, future);
        }
    }

    /**
     * Runs one update or a batch, keeping the count of changed rows for each row, with no
     * auto-commit change. When the schema has a meta object name, each row whose count is 0 is
     * checked with a select on its id. If that finds nothing, the object was removed meanwhile and
     * a user-facing exception names its type and id; if the row still exists, a 0 count is
     * accepted. Drivers may report batch counts as other negative codes, which are not checked.
     */
    private void execUpdateQueries(IStoreRequest storeRequest, DataTableSchema schema, DataTable dataTable, String sql)
            throws SQLException, ConnectionBusException {
        final int columnCount = schema.getColumnCount();
        Connection conn = null;
        PreparedStatement statement = null;
        StatementHolder holder = null;
        try {
            conn = getConnection(storeRequest);
            statement = conn.prepareStatement(sql);
            holder = registerStatement(statement, sql, storeRequest.getQueryTimeout());
            int[] res;
            ConnectionBusStatistics.COUNT_UPDATES.getAndIncrement();
            if (dataTable.getRowCount() == 1) {
                copyUpdateRowValuesToStatement(dataTable.getRows().get(0), statement, schema, columnCount);
                res = new int[] { statement.executeUpdate() };
            } else {
                for (final IDataRow dataRow : dataTable) {
                    copyUpdateRowValuesToStatement(dataRow, statement, schema, columnCount);
                    statement.addBatch();
                }
                res = statement.executeBatch();
            }
            if (schema.getMetaObjectName() != null) {
                // Batch counts come back in the order rows were added, so res index ix1 is row
                // index ix1.
                for (int ix1 = 0; ix1 < res.length; ++ix1) {
                    if (res[ix1] == 0) {
                        // Column 0 must hold the id as a Long, since the cast would fail
                        // otherwise.
                        final long id = (Long) ((DataRow) dataTable.getRows().get(ix1)).getValue(null, 0);
                        final SelectorLocation idSelector = new SelectorLocation(schema.getColumnSchema(0).getName());
                        final SelectQuery select = new SelectQuery();
                        select.setSelectColumns(new SelectColumns(idSelector));
                        select.setFrom(new FromClause(new FromLocation(schema.getName())));
                        final WhereClause clause = new WhereClause();
                        select.setWhere(clause);
                        clause.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, idSelector, new ValueInt(id)));
                        final IContext context = (IContext) storeRequest.getExecutionContext().underlyingContext();
                        final IOQLRenderer renderer = getQueryRenderer();
                        final QueryStringBuilder builder = renderer.render(context, select);
                        final String selectQuery = builder.toString();
                        // This check statement is not registered, so it gets no query timeout and
                        // no slow-query logging.
                        final Statement statRes = conn.createStatement();
                        final ResultSet resSet = statRes.executeQuery(selectQuery);
                        boolean isUpdateSuccessful = resSet.next();
                        resSet.close();
                        statRes.close();
                        if (!isUpdateSuccessful) {
                            IDravivoIdentifier mxId = core.createDravivoIdentifier(id);
                            throw new ConnectionBusException(new UserException(UserException.ExceptionCategory.Custom,
                                    "Object of type '" + mxId.getObjectType() + "' with guid '" + mxId.toLong()
                                            + "' cannot be updated, as it does not exist anymore"));
                        }
                    }
                }
            }

        } finally {
            closeConnection(storeRequest, conn, statement);
            unregisterStatement(storeRequest.getExecutionContext(), holder);
        }
    }

    /**
     * Column 0 is the id and moves to the end: columns 1 to n-1 bind to parameters 1 to n-1, and
     * the id binds to parameter n for the WHERE clause. For four columns id, a, b, c this gives
     * a=1, b=2, c=3, id=4, matching the order getUpdateQuery uses.
     */
    private void copyUpdateRowValuesToStatement(IDataRow dataRow, PreparedStatement stat, DataTableSchema schema, int columnCount)
            throws SQLException {
        for (int ix = 1; ix < columnCount; ++ix) {
            final Object obj = dataRow.getValue(null, ix);
            try {
                if (obj instanceof Timestamp) {
                    stat.setTimestamp(ix, (Timestamp) obj, getUTCCalendar());
                } else if (obj instanceof InputStream) {
                    if (obj instanceof FixedInputStream) {
                        final FixedInputStream fixedInputStream = (FixedInputStream) obj;
                        stat.setBinaryStream(ix, fixedInputStream, (int) fixedInputStream.getLength());
                    } else {
                        stat.setBinaryStream(ix, (InputStream) obj);
                    }
                } else {
                    final IMetaPrimitive metaPrimitive = schema.getColumnSchema(ix).getNewMetaPrimitive();
                    if ((obj == null) && (metaPrimitive != null)
                            && IMetaPrimitive.PrimitiveType.Binary.equals(metaPrimitive.getType())) {
                        stat.setNull(ix, Types.BINARY);
                    } else {
                        stat.setObject(ix, obj);
                    }
                }
            } catch (final Exception e) {
                final String columnName = schema.getColumnSchema(ix).getName();
                throw new ConnectionBusRuntimeException(String.format("Error on setting parameter value %d, %s.%s = '%s'", ix,
                        schema.getName(), columnName, obj), e);
            }
            if (loggerUpdate.isTraceEnabled()) {
                loggerUpdate.trace(String.format("Update query param added: %d: '%s'", ix, getStringValue(obj)));
            }
        }
        final long value = (Long) dataRow.getValue(null, 0);
        stat.setLong(columnCount, value);
        if (loggerUpdate.isTraceEnabled()) {
            loggerUpdate.trace(String.format("Update query param added: %d: '%s'", columnCount, value));
        }
    }

    /**
     * Sets every column except the first and matches the row on the first column, taken as the id,
     * so the SQL has n-1 SET placeholders followed by one WHERE placeholder.
     */
    private UpdateQuery getUpdateQuery(DataTableSchema schema) {
        final UpdateQuery query = new UpdateQuery(new FromLocation(schema.getName()));
        final UpdateTerms terms = new UpdateTerms();
        boolean ignore = true;
        for (final DataColumnSchema columnSchema : schema.getColumnSchemas()) {
            final String columnName = columnSchema.getName();
            if (ignore) {
                ignore = false;
                continue;
            }
            terms.addTerm(new UpdateTerm(new SelectorLocation(columnName), VALUE_UNKNOWN));
        }
        query.setUpdateTerms(terms);
        final WhereClause where = new WhereClause();
        final WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
        final String idColumnName = schema.getColumnSchema(0).getName();
        whereTerm.setLeftElementField(new SelectorLocation(idColumnName));
        whereTerm.setRightElementField(VALUE_UNKNOWN);
        where.addItem(whereTerm);
        query.setWhereClause(where);
        return query;
    }

    /**
     * Caches the delete SQL per schema, then runs it with the same one-retry rule as insert and
     * update.
     */
    private void execDeleteQueries(IStoreRequest storeRequest, DataTable dataTable) throws ConnectionBusException {
        final IContext context = (IContext) storeRequest.getExecutionContext().underlyingContext();
        final DataTableSchema schema = dataTable.getSchema();
        String sql = connectionBusCache.getDeleteSQL(schema);

        if (sql == null) {
            final DeleteQuery query = getDeleteQuery(dataTable.getSchema());
            final IOQLRenderer renderer = getQueryRenderer();
            final QueryStringBuilder builder = renderer.render(context, query);
            sql = builder.toString();
            connectionBusCache.addDeleteSQL(schema, sql);
        }

        if (loggerUpdate.isTraceEnabled()) {
            loggerUpdate.trace("SQL: " + sql);
        }

        Future future = ProfileUtil.logEnterDatabase(context, sql);
        try {
            execDeleteQueries(storeRequest, schema, dataTable, sql);
        } catch (final SQLException e) {
            if (e.getSQLState() != null && e.getSQLState().startsWith("08")) {
                resetConnection();
                try {
                    execDeleteQueries(storeRequest, schema, dataTable, sql);
                } catch (final SQLException e1) { // Only SQL Exceptions will be thrown by execDeleteQueries
                    throw getCorrectException("Exception occurred while deleting data.", e1);
                }
            } else {
                throw getCorrectException("Exception occurred while deleting data.", e);
            }
        } finally {
            ProfileUtil.logExitDatabase(context, future);
        }
    }

    /**
     * Deletes one row with executeUpdate or several as one batch, with the same auto-commit
     * switch, commit and rollback as the insert path, so a multi-row delete applies fully or not
     * at all.
     */
    private void execDeleteQueries(IStoreRequest storeRequest, DataTableSchema schema, DataTable dataTable, String sql)
            throws SQLException {
        final int columnCount = schema.getColumnCount();
        Connection conn = null;
        boolean autoCommitDisabled = false;
        PreparedStatement statement = null;
        StatementHolder holder = null;
        try {
            conn = getConnection(storeRequest);
            final int rowCount = dataTable.getRowCount();
            if (rowCount > 1) {
                if (conn.getAutoCommit()) {
                    autoCommitDisabled = true;
                    conn.setAutoCommit(false);
                }
            }

            statement = conn.prepareStatement(sql);
            holder = registerStatement(statement, sql, storeRequest.getQueryTimeout());
            ConnectionBusStatistics.COUNT_DELETES.getAndIncrement();
            if (rowCount == 1) {
                fillPreparedDeleteStatement(statement, dataTable.getRows().get(0), columnCount);
                statement.executeUpdate();
            } else {
                for (int rowIx = 0; rowIx != rowCount; ++rowIx) {
                    fillPreparedDeleteStatement(statement, dataTable.getRows().get(rowIx), columnCount);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            if (autoCommitDisabled) {
                conn.commit();
                conn.setAutoCommit(true);
            }
        } catch (final SQLException e) {
            if (conn != null && autoCommitDisabled) {
                conn.rollback();
            }
            throw e;
        } finally {
            closeConnection(storeRequest, conn, statement);
            unregisterStatement(storeRequest.getExecutionContext(), holder);
        }
    }

    /**
     * Binds every column value to the matching equality term of getDeleteQuery, so a row is
     * deleted only when all of its columns match.
     */
    private void fillPreparedDeleteStatement(PreparedStatement stat, DataRow dataRow, int columnCount) throws SQLException {
        for (int columnIx = 0; columnIx != columnCount; ++columnIx) {
            final Object obj = dataRow.getValue(null, columnIx);

            if (loggerUpdate.isTraceEnabled()) {
                loggerUpdate.trace(String.format("Adding delete param: %d: '%s'", columnIx + 1, obj));
            }

            if (obj instanceof Timestamp) {
                stat.setTimestamp(columnIx + 1, (Timestamp) obj, getUTCCalendar());
            } else {
                stat.setObject(columnIx + 1, obj);
            }
        }
    }

    /**
     * Builds a WHERE clause that ANDs one equality placeholder per schema column, in schema order.
     */
    private DeleteQuery getDeleteQuery(DataTableSchema schema) {
        final DeleteQuery query = new DeleteQuery();
        query.setLocation(new FromLocation(schema.getName()));
        final WhereClause where = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
        for (final DataColumnSchema columnSchema : schema.getColumnSchemas()) {
            final String columnName = columnSchema.getName();
            final WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
            whereTerm.setLeftElementField(new SelectorLocation(columnName));
            whereTerm.setRightElementField(VALUE_UNKNOWN);
            where.addItem(whereTerm);
        }
        query.setWhereClause(where);
        return query;
    }

    /**
     * Formats values for log output only: Timestamps in UTC with the log pattern, using a new
     * formatter each call because SimpleDateFormat is not thread-safe; null stays null.
     */
    private String getStringValue(Object obj) {
        String string = null;
        if (obj instanceof Timestamp) {
            final Timestamp timestamp = (Timestamp) obj;
            final SimpleDateFormat format = new SimpleDateFormat(LOG_DATE_FORMAT);
            format.setTimeZone(TimeZoneUtil.getUTCTimeZone());
            string = format.format(timestamp);
        } else if (obj != null) {
            string = obj.toString();
        }
        return string;
    }

    /**
     * Must run before any query is closed, since every closeConnection path needs the two close
     * actions it creates and starts here.
     */
    public void initialize() {
        final JDBCDataStoreConfiguration configuration = configurator.getConfiguration();

        dbmsType = configuration.getDBMSType();
        statementAndConnectionCloseAction = new StatementAndConnectionCloseAction(core, connectionManager);
        statementAndConnectionCloseAction.start();
        connectionCloseAction = new ConnectionCloseAction(core, connectionManager);
        connectionCloseAction.start();

    }

    /**
     * Opens one pooled connection to read the product, driver and version data, then passes the
     * version numbers to the mapper. try-with-resources closes that connection directly instead of
     * through the close actions. An SQLException becomes a runtime exception.
     */
    public void updateDatabaseInfo() {
        logger.debug("Trying to create initial database connection...");
        logger.debug(getInfo());
        try (Connection conn = getConnection()) {
            final DatabaseMetaData metaData = conn.getMetaData();
            majorVersion = metaData.getDatabaseMajorVersion();
            minorVersion = metaData.getDatabaseMinorVersion();
            databaseInfo = metaData.getDatabaseProductName() + ' ' + metaData.getDatabaseProductVersion();
            driverInfo = metaData.getDriverName() + ' ' + metaData.getDriverVersion();
            /** Needed information for different Mappers */
            Mapper objMapper = getMapper();
            objMapper.setMajorDatabaseVersion(getMajorVersion());
            objMapper.setMinorDatabaseVersion(getMinorVersion());

        } catch (final SQLException e) {
            throw new ConnectionBusRuntimeException(e);
        }
        logger.info(getInfo());
    }

    // Simple getConnection
    Connection getConnection(ExecutionContext exeContext) throws SQLException {
        final Connection conn;
        if (exeContext.isInTransaction()) {
            conn = transactionConnectionManager.getConnection(exeContext);
        } else {
            conn = getConnection();
        }
        return conn;
    }

    // getConnection by IStoreRequest
    private Connection getConnection(IStoreRequest storeRequest) throws SQLException {
        final Connection conn;
        if (storeRequest.getExecutionContext().isInTransaction()) {
            conn = transactionConnectionManager.getConnection(storeRequest.getExecutionContext());
        } else if (storeRequest.mustUseTransaction()) {
            conn = storeRequest.getConnection();
            if (conn == null) {
                final Connection conn2 = getConnection();
                conn2.setAutoCommit(false);
                storeRequest.setConnection(conn2);
                return conn2;
            } else {
                return conn;
            }
        } else {
            return getConnection();
        }
        return conn;
    }

    public Connection getConnection() throws SQLException {
        return connectionManager.getConnection();
    }

    public Connection getAdminConnection() throws SQLException {
        return connectionManager.getAdminConnection();
    }

    /**
     * Resets the whole pool first, so a connection taken after a connection-class failure is not a
     * stale pooled one.
     */
    private Connection getRecreatedConnection() throws SQLException {
        connectionManager.reset();
        return getConnection();
    }

    private StatementHolder registerStatement(Statement stat, String sql, int queryTimeout) throws SQLException {
        return registerStatement(stat, sql, queryTimeout, null);
    }

    /**
     * Ids come from statementCounter, and the holder is entered in statementHolders before the
     * statement runs. A timeout of 0 or less leaves the driver's default timeout untouched.
     */
    private StatementHolder registerStatement(Statement stat, String sql, int queryTimeout, List<ValueUnknown> parameterValues)
            throws SQLException {
        StatementHolder holder = new StatementHolder(stat, sql, statementCounter.getAndIncrement(), parameterValues);
        statementHolders.put(holder.getId(), holder);
        if (queryTimeout > 0) {
            stat.setQueryTimeout(queryTimeout);
        }
        return holder;
    }

    /**
     * Logs slow statements and always drops the holder from statementHolders. The threshold is the
     * core's minimum logged duration in milliseconds: null or a negative value disables logging,
     * and 0 logs every query. Duration is measured from the holder's start time; for example 2345
     * ms over a threshold of 1000 gives 2 seconds and 345 milliseconds. Debug level adds bound
     * parameters, and trace level adds the action stack and user name.
     */
    private void unregisterStatement(ExecutionContext exeContext, StatementHolder holder) {
        if (holder != null) {
            final Integer option = core.getConfiguration().getLogMinDurationQuery();
            if ((option != null) && (option.intValue() > -1)) {
                long duration = (System.nanoTime() - holder.getStartTime()) / 1000000;
                if (duration >= option.intValue()) {
                    final long seconds = duration / 1000;
                    final int millis = ((int) duration) % 1000;
                    final String message = String.format("Query executed in %d seconds and %d milliseconds: %s", seconds, millis,
                            holder.getQuery());
                    loggerQueries.warn(message);
                    if (loggerQueries.isDebugEnabled()) {
                        final List<ValueUnknown> parameterValues = holder.getParameterValues();
                        if (parameterValues != null) {
                            for (int i = 0; i != parameterValues.size(); ++i) {
                                final Object obj = parameterValues.get(i).getParameterValue();
                                loggerQueries.debug(String.format("Query param: %d: '%s'", i + 1, getStringValue(obj)));
                            }
                        }
                    }
                    if (loggerQueries.isTraceEnabled()) {
                        final IContext context = (IContext) exeContext.underlyingContext();
                        loggerQueries.trace("Query: " + holder.getQuery() + SystemUtils.LINE_SEPARATOR + "Action stack metainfo: "
                                + getActionStackMetaInfoAsString(context) + SystemUtils.LINE_SEPARATOR + "User: "
                                + (exeContext.sessionContext().userName() != null ? exeContext.sessionContext().userName()
                                        : "undefined or "
                                                + "system session"));
                    }
                }
            }
            statementHolders.remove(holder.getId());
        }
    }

    /**
     * Resets the whole connection pool; used before the single retry of a failed insert, update or
     * delete.
     */
    public void resetConnection() {
        connectionManager.reset();
    }

    /**
     * In a transaction the statement is closed at once and the connection is left to the
     * transaction manager. Outside one, closing is queued on the close actions.
     */
    public final void closeConnection(Option<TransactionContext> transactionContext, Connection conn, Statement stat) {
        if (transactionContext.isDefined()) {
            if (stat != null) {
                try {
                    stat.close();
                } catch (final SQLException e) {
                    logger.error("Error on closing JDBC statement.", e);
                }
            }
            transactionConnectionManager.closeConnection(transactionContext.get());
        } else {
            closeConnection(conn, stat);
        }
    }

    /**
     * With a statement, only the statement is queued and the connection is not queued separately.
     * Without a statement, the connection itself is queued. Passing both as null does nothing.
     */
    public final void closeConnection(Connection conn, Statement stat) {
        if (stat != null) {
            statementAndConnectionCloseAction.addStatement(stat);
        } else if (conn != null) {
            closeConnection(conn);
        }
    }

    /**
     * Closes at once instead of queueing, since the retry path takes a new connection right away.
     * A connection that belongs to a transaction must not be swapped, so that case throws. A
     * failed close marks the connection invalid in the manager.
     */
    private final void closeConnectionImmediately(ExecutionContext exeContext, Connection conn) {
        if (exeContext.isInTransaction()) {
            throw new ConnectionBusRuntimeException("Connection is invalid, but it is subject of a transaction.");
        }
        try {
            conn.close();
        } catch (final SQLException e) {
            connectionManager.invalidateConnection(conn);
            logger.error("Error on closing JDBC connection. " + e.getLocalizedMessage());
        }
    }

    /**
     * Used by retrieval, which has no statement to close here; the transaction manager closes a
     * transactional connection.
     */
    private void closeConnection(Option<TransactionContext> transactionContext, Connection conn) {
        if (transactionContext.isDefined()) {
            transactionConnectionManager.closeConnection(transactionContext.get());
        } else {
            closeConnection(conn);
        }
    }

    /**
     * Closing is queued on connectionCloseAction and not done on the calling thread.
     */
    public void closeConnection(Connection conn) {
        connectionCloseAction.addConnection(conn);
    }

    /**
     * A request that must use a transaction owns its connection, as set up by
     * getConnection(IStoreRequest), so only its statement is closed and the connection stays open
     * for the request's later tables.
     */
    private final void closeConnection(IStoreRequest storeRequest, Connection conn, Statement stat) {
        if (!(storeRequest.mustUseTransaction())) {
            closeConnection(storeRequest.getExecutionContext().transactionContext(), conn, stat);
        } else if (stat != null) {
            try {
                stat.close();
            } catch (final SQLException e) {
                logger.error("Error on closing JDBC statement.", e);
            }
        }

    }

    /**
     * The connection is closed even when commit throws, and the commit exception still propagates.
     */
    public final void commitAndCloseConnection(Option<TransactionContext> transactionContext, Connection conn) throws SQLException {
        try {
            conn.commit();
        } finally {
            closeConnection(transactionContext, conn);
        }
    }

    /**
     * Transactions and savepoints are addressed by UUID and handled entirely by the transaction
     * manager.
     */
    public void commitTransaction(UUID transactionId) {
        transactionConnectionManager.commitTransaction(transactionId);
    }

    public void addSavepoint(UUID transactionId, UUID savepointName) {
        transactionConnectionManager.addSavepoint(transactionId, savepointName);
    }

    public void removeSavepoint(UUID transactionId, UUID savepointName) {
        transactionConnectionManager.removeSavepoint(transactionId, savepointName);
    }

    public void rollbackTransaction(UUID transactionId) {
        transactionConnectionManager.rollbackTransaction(transactionId);
    }

    public void rollbackSavepoint(UUID transactionId, UUID savepointName) {
        transactionConnectionManager.rollbackSavepoint(transactionId, savepointName);
    }

    /**
     * Builds a message with the SQL state and error code and appends every further throwable from
     * the SQLException's iteration. Element 0 is the exception itself and is skipped. For example,
     * a chain of three gives "... (SQL State: s, Error Code: n) Detail Message: second, third".
     * Other exception types keep just the message. The original exception is kept as the cause.
     */
    ConnectionBusException getCorrectException(String message, Exception exp) {
        final StringBuilder builder = new StringBuilder();
        builder.append(message);

        if (exp instanceof SQLException) {
            final SQLException sqlExp = (SQLException) exp;
            builder.append(" ");
            builder.append("(SQL State: ");
            builder.append(sqlExp.getSQLState());
            builder.append(", Error Code: ");
            builder.append(sqlExp.getErrorCode());
            builder.append(')');
            final List<Throwable> chain = Lists.newArrayList(sqlExp);
            if (chain.size() > 1) {
                for (int i = 1; i < chain.size(); i++) {
                    if (i == 1) {
                        builder.append(" Detail Message: ");
                    } else {
                        builder.append(", ");
                    }
                    builder.append(chain.get(i));
                }
            }
        }

        return new ConnectionBusException(builder.toString(), exp);
    }

    public DBMSType getDBMSType() {
        return dbmsType;
    }

    public Mapper getMapper() {
        return mapper;
    }

    /**
     * Created from the configurator and mapper on first use, so the mapper is in place before any
     * query is rendered.
     */
    public IOQLRenderer getQueryRenderer() {
        if (queryRenderer == null) {
            queryRenderer = configurator.createQueryRenderer(mapper);
        }
        return queryRenderer;
    }

    public JDBCDataStoreConfigurator getConfigurator() {
        return configurator;
    }

    public JDBCDataStoreConfiguration getConfiguration() {
        return configurator.getConfiguration();
    }

    @Override
    public String toString() {
        return getInfo();
    }

    /**
     * Before updateDatabaseInfo the product part is left out and the driver part prints as "null",
     * because appending a null String appends that word.
     */
    public String getInfo() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Database: ");
        if (databaseInfo != null) {
            builder.append(databaseInfo);
            builder.append(", name: ");
        }
        builder.append('\'');
        builder.append(getIdentifier());
        builder.append('\'');
        builder.append(SystemUtils.LINE_SEPARATOR);
        builder.append("Driver: ");
        builder.append(driverInfo);
        return builder.toString();
    }

    /**
     * A clone for each call, so Calendar state changed by one caller or driver never reaches
     * another.
     */
    private Calendar getUTCCalendar() {
        return (Calendar) utcCalendar.clone();
    }

    /**
     * Order matters: running statements are cancelled first, then open transactions are rolled
     * back, then the close actions stop, and the pool shuts down last. The holders are copied
     * first so cancelling does not iterate the live synchronized map while other threads
     * unregister.
     */
    public void shutdown() {
        final ArrayList<StatementHolder> list = new ArrayList<>(statementHolders.values());
        if (list.size() > 0) {
            logger.warn(list.size() + (list.size() == 1 ? " query" : " queries") + " will be canceled.");
            for (StatementHolder shd : list) {
                shd.cancel();
            }
        }
        transactionConnectionManager.rollbackAll();
        statementAndConnectionCloseAction.stop();
        connectionCloseAction.stop();
        connectionManager.shutdown();
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * Lists each action's meta info on its own line, from the bottom of the stack to the top,
     * because a Stack iterates from index 0. Used only in timeout and slow-query log messages.
     */
    public final String getActionStackMetaInfoAsString(IContext context) {
        final StringBuilder out = new StringBuilder();
        final Stack<CoreAction> actionStack = (Stack<CoreAction>) (Stack) context.getActionStack();
        for (final CoreAction coreAction : actionStack) {
            out.append(coreAction.getMetaInfo().toString()).append(SystemUtils.LINE_SEPARATOR);
        }
        return out.toString();
    }
}

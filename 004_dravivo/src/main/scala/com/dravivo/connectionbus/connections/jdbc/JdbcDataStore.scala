/*
 * Runs reads and writes for the connection bus against a relational database over JDBC. A retrieve
 * renders a SelectQuery to SQL, runs it with up to three attempts on connection errors, and turns
 * the result set into an InternalDataTable. A store sends each table to the insert, update or
 * delete path. Each path builds a query object, renders and sometimes caches its SQL, and binds
 * row values. It then runs one row or a batch inside withPreparedStatement, retries once on lost
 * connections, maps unique-key violations and checks update counts for concurrent changes.
 * Connections come from the connection manager or, inside a transaction, the transaction manager.
 * Running statements are kept in a shared map so shutdown can cancel them, and postInitialize must
 * run before database and driver details are known.
 */
package com.dravivo.connectionbus.connections.jdbc

import com.dravivo.basis.connectionbus.ConnectionBusException
import com.dravivo.basis.connectionbus.ConnectionBusStatistics
import com.dravivo.basis.connectionbus.DatabaseProfiler
import com.dravivo.basis.connectionbus.requests.AggregateFunction
import com.dravivo.basis.connectionbus.requests.ConnectionBusConfig
import com.dravivo.basis.connectionbus.requests.StoreType
import com.dravivo.connectionbus.ConnectionBusCache
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.IDomainModelUtil
import com.dravivo.connectionbus.configuration.DataStorageConfiguration
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore._
import com.dravivo.connectionbus.connections.jdbc.ModificationTypes.Delete
import com.dravivo.connectionbus.connections.jdbc.ModificationTypes.Insert
import com.dravivo.connectionbus.connections.jdbc.ModificationTypes.ModificationType
import com.dravivo.connectionbus.connections.jdbc.ModificationTypes.Update
import com.dravivo.connectionbus.connections.jdbc.executionmanagement.ConnectionCloser
import com.dravivo.connectionbus.connections.jdbc.executionmanagement.ResultSetToDataTableConverter
import com.dravivo.connectionbus.connections.jdbc.executionmanagement.StatementHolder
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder
import com.dravivo.connectionbus.data.FixedInputStream
import com.dravivo.connectionbus.data.InternalDataColumnSchema
import com.dravivo.connectionbus.data.InternalDataRow
import com.dravivo.connectionbus.data.InternalDataTable
import com.dravivo.connectionbus.data.InternalDataTableSchema
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.mapping.SqlState
import com.dravivo.connectionbus.retrieve.query.mapping.DsSelectorLocation
import com.dravivo.connectionbus.retrieve.query.mapping.ObjectAccessCaseExpr
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery
import com.dravivo.connectionbus.retrieve.query.oql.FromClause
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnBase
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause.WhereClauseOperatorType
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm.WhereTermOperatorType
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm
import com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery.ToLegacyOqlConverter
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.connectionbus.store.InternalStoreRequest
import com.dravivo.connectionbus.store.NullBinaryField
import com.dravivo.connectionbus.util.SqlExceptionUtils
import com.dravivo.connectionbus.retrieve.query.oql.InsertTerms
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerms
import com.dravivo.core.internal.ICore
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.datastorage.TransactionContext
import com.dravivo.datastorage.exception.ConcurrentModificationException
import com.dravivo.datastorage.exception.UniqueConstraintViolationException
import com.dravivo.datastorage.exception.UpdateConflictException
import com.dravivo.datastorage.model.Model.ModelAccessRule
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.ICoreAction
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.UserException

import java.io.InputStream
import java.sql.BatchUpdateException
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.SQLTransactionRollbackException
import java.sql.Statement
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util
import java.util.UUID
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicLong
import java.util.stream.Collectors
import java.util.Calendar
import java.util.TimeZone
import org.apache.commons.io.input.BoundedInputStream

import scala.collection.immutable.ArraySeq
import scala.collection.mutable
import scala.concurrent.duration.Deadline
import scala.concurrent.duration.FiniteDuration
import scala.jdk.CollectionConverters._
import scala.util.Failure
import scala.util.Success
import scala.util.Try
import scala.util.Using

/**
 * The store shares its connection manager, cache, profiler and statistics with its caller. It owns
 * only the transaction connection manager and the statement registry created below.
 */
class JdbcDataStore(
  core: ICore,
  val config: ConnectionBusConfig,
  val dataStorageConfiguration: DataStorageConfiguration,
  connectionManager: ConnectionManager,
  connectionBusCache: ConnectionBusCache,
  databaseProfiler: DatabaseProfiler,
  scheduledThreadPool:ScheduledThreadPoolExecutor,
  val statistics: ConnectionBusStatistics,
  domainModelUtil: IDomainModelUtil) {

  /**
   * General logger for connection, statement and initialization events; the retrieve, query and
   * update loggers below split output by concern so each can be tuned separately.
   */
  private val logger: ILogNode = core.getLogger("ConnectionBus")

  private val loggerRetrieve: ILogNode = core.getLogger("ConnectionBus_Retrieve")
  /**
   * Used only by unregisterStatement to report queries slower than the configured minimum
   * duration.
   */
  private val loggerQueries: ILogNode = core.getLogger("ConnectionBus_Queries")
  /**
   * Traces parameter binding and statement outcomes for insert, update and delete statements.
   */
  private val loggerUpdate: ILogNode = getCore.getLogger("ConnectionBus_Update")

  private val configurator: JdbcDataStoreConfigurator = connectionManager.getConfigurator
  /**
   * Resolved once at construction; if no DBMS type is configured, get throws and the store cannot
   * be built.
   */
  private val dbmsType: DbmsType = configurator.getConfiguration.dbmsType.get
  /**
   * Handles connections bound to transactions, started and ended through the transaction methods
   * further down, using the configured transaction timeout.
   */
  private val transactionConnectionManager: TransactionConnectionManager =
    new TransactionConnectionManager(logger, connectionManager, scheduledThreadPool, statistics, dataStorageConfiguration.transactionTimeout)
  /**
   * A concurrent map viewed as a Scala map, so statements can be added and removed from many
   * threads; keys come from statementCounter, so each registered statement gets its own id.
   */
  private val statementHolders: mutable.Map[Long, StatementHolder] = new util.concurrent.ConcurrentHashMap[Long, StatementHolder]().asScala
  private val statementCounter: AtomicLong = new AtomicLong(0)
  /**
   * Shared parameter placeholder used when building insert, update and delete queries; each use
   * becomes one positional parameter in the rendered SQL.
   */
  private val ? = ValueUnknown.getInstance()
  /**
   * Stays null until updateDatabaseInfo runs during postInitialize; getInfo leaves the product
   * part out while it is null.
   */
  private var databaseInfo: String = _
  private var driverInfo: String = _

  def getIdentifier: String = configurator.getConfiguration.databaseIdentifier
  def getDomainModelUtil: IDomainModelUtil = domainModelUtil

  def getLogMinDurationQuery: Option[FiniteDuration] = dataStorageConfiguration.logMinDurationQuery

  /**
   * Util conversion method converting new Select query to SelectQuery
   */
  def convertToSelectQuery(select: Select): SelectQuery = {
    val converter = new ToLegacyOqlConverter(domainModelUtil, Option(getMapper), getDbmsType, false)
    converter.convert(select)
  }

  /**
   * Only SQLException is wrapped with detail here. Runtime exceptions such as
   * UpdateConflictException or UserException from the timeout path pass through unchanged.
   */
  def retrieve(executionContext: ExecutionContext, selectQuery: SelectQuery, deadline: Option[Deadline]): InternalDataTable = {
    try {
      return execRetrieveQueries(executionContext, selectQuery, deadline)
    }
    catch {
      case e: SQLException => {
        throw SqlExceptionUtils.getDetailedException("Exception occurred while retrieving data.", e)
      }
    }
  }

  /**
   * Renders the SQL once, then loops until a table is produced. A connection error swaps in a
   * fresh connection and loops again, while every other error throws and leaves the loop.
   */
  private def execRetrieveQueries(executionContext: ExecutionContext, selectQuery: SelectQuery, deadline: Option[Deadline]): InternalDataTable = {
    var dataTable: InternalDataTable = null
    // A var because handleConnectionError may replace it; the finally block must close whichever
    // connection is current.
    var connection: Connection = getConnection(executionContext)
    try {
      val retrieveQueryExecutor = configurator.createRetrieveQueryExecutor(loggerRetrieve, this, executionContext)
      val sqlBuilder: QueryStringBuilder = getQueryRenderer.render(selectQuery)
      val selectColumns = getSelectColumns(selectQuery)
      // A union query without its own columns borrows them from its first branch; null here means
      // neither gave any.
      if (selectColumns == null) {
        throw new ConnectionBusRuntimeException("Query has no select columns.")
      }

      var attempt = 1
      while (dataTable == null) {
        // The seconds left before the deadline are passed as the query timeout, with 0 when there
        // is no deadline. For example, 2.4 s left gives 2, while 0.3 s or an overdue deadline
        // gives 1, so a timeout near the deadline never becomes 0.
        val timeout = deadline.fold(0) { d => Math.max(d.timeLeft.toSeconds.asInstanceOf[Int], 1) }

        val context = executionContext.underlyingContext
        // Profiling is entered and exited around every attempt, so a retried query shows up once
        // per try.
        val profileFuture = databaseProfiler.logEnterDatabase(context, sqlBuilder.toString)
        try {
          dataTable = retrieveQueryExecutor.execRetrieveQuery(connection, selectQuery, sqlBuilder, timeout, selectColumns)
        } catch {
          case e:SQLException =>

            val sqlState = e.getSQLState
            if (sqlState == null) {
              handleUnknownStateError(e)
            }
            else if (isConnectionError(sqlState)) {
              // Returns a new connection and leaves dataTable null, so the loop tries again. On
              // the third attempt handleConnectionError rethrows instead.
              connection = handleConnectionError(executionContext, connection, attempt, e, sqlState)
            }
            else if (isTimeoutError(sqlState)) {
              handleTimeoutError(executionContext, selectQuery, timeout, e)
            }
            else if (isSerializationFailure(e)){
              throw new UpdateConflictException(e)
            }
            else {
              throw e;
            }

        } finally {
          databaseProfiler.logExitDatabase(context, profileFuture)
        }

        attempt += 1
      }
    } finally {
      // A table that streams binary values still needs the connection open. The connection is then
      // closed later through the ConnectionCloser given to the converter, and it is closed here in
      // every other case, including failure.
      if (dataTable == null || !dataTable.mustKeepConnection) {
        closeConnection(executionContext.transactionContext, connection)
      }
    }

    dataTable
  }

  /**
   * Declared Nothing: it logs and always rethrows, so the caller's branch never falls through to
   * the next attempt.
   */
  private def handleUnknownStateError(e: SQLException): Nothing = {
    val msg = "JdbcDataStore::execRetrieveQuery caught SQLException without error number; broken JDBC driver? Message: " + e.getMessage
    loggerRetrieve.error(msg, e)
    throw e
  }

  // connection exception or operator intervention, excluding query canceled (57014)
  private def isConnectionError(sqlState: String): Boolean =
    // Examples: "08006" and "57P01" count as connection errors, while "57014" does not and is
    // handled as a timeout instead.
    sqlState.startsWith("08") || (sqlState.startsWith("57") && sqlState != "57014")

  /**
   * Trace with attempt counting from 1: a failure on attempt 1 or 2 closes the old connection,
   * resets the pool and returns a fresh one. A failure on attempt 3 is logged and rethrown, so
   * there are at most three tries.
   */
  private def handleConnectionError(executionContext: ExecutionContext, connection: Connection, attempt: Int, e: SQLException, sqlState: String): Connection = {
    val msg = s"JdbcDataStore::execRetrieveQuery failed with SQLState: $sqlState, error code: ${e.getErrorCode}, message: ${e.getMessage}"
    loggerRetrieve.error(msg, e)
    if (attempt == 3) {
      throw e
    }
    loggerRetrieve.info("Trying to clean up and reset connection pooling mechanism...")
    closeConnectionImmediately(executionContext, connection)
    // Resets the connection manager before asking for a connection, so the new one does not come
    // from a pool that may hold dead connections.
    getRecreatedConnection
  }

  private def isTimeoutError(sqlState: String): Boolean =
    // "57014" is the standard query-cancelled state, and "HY008" is the operation-cancelled state
    // some drivers report instead.
    sqlState == "57014" || sqlState == "HY008"

  /**
   * Logs the full query, the action stack and the user for diagnosis, then throws a user-facing
   * exception with a short message that leaves the SQL out.
   */
  private def handleTimeoutError(executionContext: ExecutionContext, selectQuery: SelectQuery, timeout: Int, e: SQLException): Nothing = {
    val nl = System.lineSeparator
    val userName = Option(executionContext.sessionContext().userName).getOrElse("undefined or system session")
    val stack = getActionStackMetaInfoAsString(executionContext.underlyingContext);

    val msg = s"Query timeout. Query execution took more time than $timeout seconds.$nl" +
      s"Query: $selectQuery$nl" +
      s"Action stack metainfo: $stack$nl" +
      s"User: $userName"

    loggerRetrieve.warn(msg, e)
    throw new UserException(UserException.ExceptionCategory.Custom, "Timeout. The data took too long to load.", e)
  }

  /**
   * Reads rows until the result set ends or a binary column is met. Access-rule case columns feed
   * the row's model access rules, sort columns are skipped, and other values are stored at the
   * position of their select column.
   */
  private[jdbc] def generateDataTable(transactionContext: Option[TransactionContext], connection: Connection, resultSet: ResultSet, statement: Statement, selectColumns: SelectColumns, tableName: String): InternalDataTable = {
    val dataRowsAppender = getEmptyDataTable(tableName, selectColumns)
    val types: Seq[IMetaPrimitive.PrimitiveType] = getPrimitiveTypes(selectColumns)
    val count: Int = selectColumns.size
    // One UTC calendar copy is made per call and reused for every row of this result set.
    val calendar: Calendar = getUtcCalendar
    var mustReturnImmediately: Boolean = false
    // Passed to the converter so binary streams can close the statement and connection once they
    // are read, since the finally block in execRetrieveQueries leaves them open in that case.
    val connectionCloser = new ConnectionCloser(transactionContext, this, connection, statement)
    val resultSetToDataTableConverter = new ResultSetToDataTableConverter(getMapper)

    while (!mustReturnImmediately && resultSet.next) {
      val dataRow = dataRowsAppender.createRow()
      // Created lazily so rows from queries without access-rule columns never get an empty rule
      // list assigned.
      var rowAccessRules: mutable.Builder[ModelAccessRule, Seq[ModelAccessRule]] = null

      0.until(count).foreach {
        i =>
          val column = selectColumns.get(i)

          if (column.isInstanceOf[ObjectAccessCaseExpr]) {
            if (rowAccessRules == null)
              rowAccessRules = Seq.newBuilder[ModelAccessRule]

            val hasRights = resultSet.getBoolean(i + 1) // when using a resultset, the index starts at 1, meaning that often the i+1 notation is found
            if (hasRights)
              rowAccessRules.addAll(column.asInstanceOf[ObjectAccessCaseExpr].accessRules)
          }
          else if (!column.isSortColumn) {
            val primitiveType = types(i)
            if (primitiveType == IMetaPrimitive.PrimitiveType.Binary) {
              // Binary values are read as streams from the result set, so the connection is kept open
              // and no further rows are read.
              dataRowsAppender.setKeepConnection(true)
              // The loop over this row's columns still finishes and the row is still appended;
              // only the outer while stops before reading the next row.
              mustReturnImmediately = true
            }

            val value = resultSetToDataTableConverter.getResultSetValue(resultSet, calendar, i, primitiveType, connectionCloser)
            dataRow.setValue(i, value)
          }
      }

      // Only set access rules when the query selected any
      if (rowAccessRules != null)
        dataRow.setModelAccessRules(rowAccessRules.result())

      dataRowsAppender.addRow(dataRow)
    }

    dataRowsAppender
  }

  /**
   * Copied into an ArraySeq so the per-column lookup types(i) inside the row loop takes constant
   * time.
   */
  private def getPrimitiveTypes(selectColumns: SelectColumns): Seq[IMetaPrimitive.PrimitiveType] = {
    selectColumns.asScala.map(_.getPrimitiveType).to(ArraySeq)
  }

  /**
   * Gets the select columns from a query.
   * If it has a union, it returns the select columns
   * from the first select query.
   */
  private def getSelectColumns(selectQuery: SelectQuery): SelectColumns = {
    var selectColumns = selectQuery.getSelectColumns

    if (selectColumns == null && selectQuery.isUnion) {
      val selectQueries = selectQuery.getSelectQueries
      if (selectQueries != null && selectQueries.size > 0)
        selectColumns = selectQueries.get(0).getSelectColumns
    }

    selectColumns
  }

  /**
   * Access-rule case columns and sort columns get no schema column, so the schema can have fewer
   * columns than the query selects. Schema validation is turned off on the returned table.
   */
  def getEmptyDataTable(tableName: String, selectColumns: SelectColumns): InternalDataTable = {
    val dataTableSchema = new InternalDataTableSchema(tableName)
    selectColumns.forEach( (selectColumn: SelectColumn) => {
      if (!selectColumn.isInstanceOf[ObjectAccessCaseExpr] && !selectColumn.isSortColumn) {
        addDataColumnSchema(dataTableSchema, selectColumn)
      }
    })

    val dataTable = new InternalDataTable(dataTableSchema, StoreType.READ)
    dataTable.setMustValidateSchema(false)
    dataTable
  }

  /**
   * The column name comes from the data-store column only when the select column itself is a
   * DsSelectorLocation. Aggregates and subqueries keep their alias even when a location is found
   * for their metadata.
   */
  private def addDataColumnSchema(dataTableSchema: InternalDataTableSchema, selectColumn: SelectColumn): InternalDataColumnSchema = {
    val specializedSelectColumn: DsSelectorLocation = getDsSelectorLocationIfNeeded(selectColumn)
    val columnName = if (selectColumn.isInstanceOf[DsSelectorLocation]) specializedSelectColumn.getColumnName else selectColumn.getAlias
    val dataColumnSchema = if (specializedSelectColumn == null) dataTableSchema.addColumn(columnName)
    else {
      val dcs = dataTableSchema.addColumn(columnName, specializedSelectColumn.isPrimaryKey, specializedSelectColumn.isForeignKey)
      dcs.setMetaObjectName(specializedSelectColumn.getMetaObjectName)
      dcs.setMetaPrimitive(specializedSelectColumn.getMetaPrimitive)
      dcs
    }
    val securityColumnInfos = Option(selectColumn.getSecurityColumnNames)
    // Reduces the security column infos to the set of their member UUIDs; when the column has
    // none, null is stored instead of an empty set.
    val securityColumnIds = securityColumnInfos.map(infos => infos.stream().map[UUID]((info) => info.getMemberUUID()).collect(Collectors.toSet[UUID]()))
    dataColumnSchema.setSecurityColumnIds(securityColumnIds.orNull)
    dataColumnSchema
  }

  /**
   * Get DsSelectorLocation that can be used to generate a data row schema.
   * Some nodes (e.g. AggregateExpr(COUNT), ValueLiteral) would result in a new column, instead of a reference to a
   * column in the underlying query
   */
  private def getDsSelectorLocationIfNeeded(selectColumn: SelectColumn): DsSelectorLocation = selectColumn match {
    case column: DsSelectorLocation => column
    case expr: AggregateExpr => expr.getExpr match {
      case location: DsSelectorLocation if Set(AggregateFunction.MIN, AggregateFunction.MAX).contains(expr.getAggregateFunction) => location
      case _ => null
    }
    case query: SubQuery if query.getQuery != null && query.getQuery.getSelectColumns != null && query.getQuery.getSelectColumns.size > 0 =>
      val specializedSelectColumn = getDsSelectorLocationIfNeeded(query.getQuery.getSelectColumns.get(0))
      if (specializedSelectColumn != null) {
        // Cloned so that changing key flags does not alter the column inside the subquery. A
        // primary key seen through a subquery is a reference to another row, so it is marked as a
        // foreign key.
        val sscClone = specializedSelectColumn.clone
        if (sscClone.isPrimaryKey) {
          sscClone.setPrimaryKey(false)
          sscClone.setForeignKey(true)
        }
        sscClone
      } else specializedSelectColumn
    case _ => null
  }

  /**
   * Tables run one by one in the collection's order; the first failure stops the rest, and any
   * other store type, such as READ, is rejected.
   */
  def store(request: InternalStoreRequest, dataSet: util.Collection[InternalDataTable]): Unit = {
    dataSet.forEach { dataTable =>
      dataTable.getStoreType match {
        case StoreType.CREATE =>
          execCreateQueries(request, dataTable)
        case StoreType.UPDATE =>
          execUpdateQueries(request, dataTable)
        case StoreType.DELETE =>
          execDeleteQueries(request, dataTable)
        case _ =>
          throw new ConnectionBusRuntimeException(dataTable.getStoreType + " store type not allowed here.")
      }
    }
  }

  /**
   * Must run before the store is used. It first opens a test connection to read database details,
   * then lets the configurator finish its own setup, and wraps any SQLException from that step.
   */
  def postInitialize(): Unit = {
    updateDatabaseInfo()
    try {
      configurator.postInitialize()
    }
    catch {
      case e: SQLException =>
        throw SqlExceptionUtils.getDetailedRuntimeException("Exception occurred during post-initialization.", e)
    }
  }

  private def updateDatabaseInfo(): Unit = {
    // create an initial connection, to ensure everything is working and to determine some
    // db/driver specific information
    logger.debug("Trying to create initial database connection...")
    // Logged before the connection attempt, when databaseInfo and driverInfo are still null, so a
    // failed start still shows which identifier was tried.
    logger.debug(getInfo)

    try {
      // Using.resource closes the connection even if reading the metadata throws.
      Using.resource(getConnection()) { connection =>
        val metaData = connection.getMetaData
        databaseInfo = metaData.getDatabaseProductName + " " + metaData.getDatabaseProductVersion
        driverInfo = metaData.getDriverName + " " + metaData.getDriverVersion
        val mapper = getMapper
        // The mapper is given the server's major and minor version, which it can use for
        // version-dependent behaviour.
        mapper.setMajorDatabaseVersion(metaData.getDatabaseMajorVersion)
        mapper.setMinorDatabaseVersion(metaData.getDatabaseMinorVersion)
      }
    } catch {
      case e: SQLException =>
        throw new ConnectionBusRuntimeException(e)
    }

    logger.info(getInfo)
  }

  /**
   * Inside a transaction every call is given that transaction's connection; otherwise a new one
   * comes from the connection manager.
   */
  def getConnection(executionContext: ExecutionContext): Connection = {
    if (executionContext.isInTransaction) transactionConnectionManager.getConnection(executionContext)
    else getConnection()
  }

  /**
   * Three cases: a transaction connection; a connection kept on the request with auto-commit off,
   * so that several statements of one request share it; or a plain connection for a single use.
   */
  private def getConnection(request: InternalStoreRequest): Connection = {

    if (request.getExecutionContext.isInTransaction) {
      transactionConnectionManager.getConnection(request.getExecutionContext)
    } else if (request.mustUseTransaction) {
      // Reuse the connection of the request if it already has one
      Option(request.getConnection).getOrElse {
        val connection = getConnection()
        connection.setAutoCommit(false)
        request.setConnection(connection)
        connection
      }
    } else {
      getConnection()
    }
  }

  /**
   * Every call asks the connection manager again. The caller owns the result and must give it back
   * through one of the closeConnection methods.
   */
  def getConnection(): Connection = connectionManager.getConnection

  private def getRecreatedConnection: Connection = {
    connectionManager.reset()
    getConnection()
  }

  /**
   * Registers with no parameter values, so a slow-query log for this statement lists none.
   */
  private def registerStatement(statement: Statement, query: String): StatementHolder = {
    registerStatement(statement, query, Iterable.empty)
  }

  /**
   * Each holder gets the next counter value as its id, so ids are unique even when two statements
   * are registered at once.
   */
  private[jdbc] def registerStatement(statement: Statement, query: String, parameterValues: Iterable[ValueUnknown]): StatementHolder = {
    val holder = new StatementHolder(statement, query, statementCounter.getAndIncrement, parameterValues)
    statementHolders += (holder.getId -> holder)
    holder
  }

  /**
   * Null-tolerant so finally blocks can call it when registration never happened. The slow-query
   * log runs only when a minimum duration is configured, and the holder is always removed
   * afterwards.
   */
  private[jdbc] def unregisterStatement(executionContext : ExecutionContext, statementHolder: StatementHolder): Unit = {
    if (statementHolder != null) {
      getLogMinDurationQuery.foreach { minDuration: FiniteDuration =>
        // Elapsed nanoseconds divided by one million; for example, 2345 ms gives "2 seconds and
        // 345 milliseconds".
        val durationMs = (System.nanoTime - statementHolder.getStartTime) / 1000000
        if (durationMs >= minDuration.toMillis) {
          val seconds = durationMs / 1000
          val ms = durationMs.intValue % 1000
          val message = s"Query executed in $seconds seconds and $ms milliseconds: ${statementHolder.getQuery}"
          loggerQueries.warn(message)
          if (loggerQueries.isDebugEnabled) {
            statementHolder.getParameterValues.zipWithIndex.foreach { case (value, i) =>
              loggerQueries.debug("Query param: " + (i + 1) + ": '" + getStringValue(value.getParameterValue) + "'")
            }
          }

          if (loggerQueries.isTraceEnabled) {
            val context = executionContext.underlyingContext
            val userName = Option(executionContext.sessionContext().userName).getOrElse("undefined or system session")
            loggerQueries.trace(s"Query: ${statementHolder.getQuery}${System.lineSeparator}" +
              s"Action stack metainfo: ${getActionStackMetaInfoAsString(context)}${System.lineSeparator}" +
              s"User: $userName"
            )
          }

        }
      }

      // Removing it here means shutdown will no longer try to cancel this statement.
      statementHolders -= statementHolder.getId
    }
  }

  private def resetConnection(): Unit = connectionManager.reset()

  /**
   * Inside a transaction only the statement is closed here; what happens to the connection is left
   * to the transaction manager. Outside a transaction both are released through the connection
   * manager.
   */
  def closeConnection(transactionContext: Option[TransactionContext], connection: Connection, statement: Statement): Unit = {
    if (transactionContext.isDefined) {
      if (statement != null) {
        try {
          statement.close()
        }
        catch {
          case e: SQLException =>
            logger.error("Error on closing JDBC statement.", e)
        }
      }
      transactionConnectionManager.closeConnection(transactionContext.get)
    }
    else closeConnection(connection, statement)
  }

  /**
   * When a statement exists, the connection manager closes it together with its connection;
   * otherwise only the connection is closed. Either may be null.
   */
  def closeConnection(connection: Connection, statement: Statement): Unit = {
    if (statement != null) {
      connectionManager.closeStatementAndConnection(statement)
    }
    else if (connection != null) {
      closeConnection(connection)
    }
  }

  def closeConnection(transactionContext: Option[TransactionContext], connection: Connection): Unit = {
    if (transactionContext.isDefined) transactionConnectionManager.closeConnection(transactionContext.get)
    else closeConnection(connection)
  }

  def closeConnection(connection: Connection): Unit = {
    connectionManager.closeConnection(connection)
  }

  /**
   * A request that keeps its own transaction connection only has its statement closed. The
   * connection stays on the request so the next statement can reuse it through
   * getConnection(request).
   */
  private def closeConnection(storeRequest: InternalStoreRequest, connection: Connection, statement: Statement): Unit = {
    if (!storeRequest.mustUseTransaction) {
      closeConnection(storeRequest.getExecutionContext.transactionContext, connection, statement)
    } else {
      if (statement != null) {
        try statement.close()
        catch {
          case e: SQLException =>
            logger.error("Error on closing JDBC statement.", e)
        }
      }
    }
  }

  /**
   * Only for connections outside transactions, because closing a transaction's connection would
   * lose its work. If closing fails, the connection is marked invalid so the pool does not hand it
   * out again.
   */
  private def closeConnectionImmediately(executionContext: ExecutionContext, connection: Connection): Unit = {
    if (executionContext.isInTransaction) {
      throw new ConnectionBusRuntimeException("Connection is invalid, but it is subject of a transaction.")
    }
    try connection.close()
    catch {
      case e: SQLException =>
        connectionManager.invalidateConnection(connection)
        logger.error("Error on closing JDBC connection. " + e.getLocalizedMessage)
    }
  }

  /**
   * The transaction and savepoint methods below delegate unchanged to the transaction connection
   * manager, which holds the connection for each transaction id.
   */
  def commitTransaction(transactionId: UUID): Unit = transactionConnectionManager.commitTransaction(transactionId)

  def startTransaction:UUID = transactionConnectionManager.startTransaction()

  def addSavepoint(transactionId: UUID):UUID = transactionConnectionManager.addSavepoint(transactionId)

  def removeSavepoint(transactionId: UUID, savepointId: UUID): Unit

  = transactionConnectionManager.removeSavepoint(transactionId, savepointId)

  def rollbackTransaction(transactionId: UUID): Unit = transactionConnectionManager.rollbackTransaction(transactionId)

  def rollbackSavepoint(transactionId: UUID, savepointId: UUID): Unit = transactionConnectionManager.rollbackSavepoint(transactionId, savepointId)

  def isTransactionAlive(transactionId: UUID): Boolean = transactionConnectionManager.isTransactionAlive(transactionId)

  def getDbmsType: DbmsType = dbmsType

  def getConfigurator: JdbcDataStoreConfigurator = configurator

  def getConfiguration: DatabaseConfiguration = configurator.getConfiguration

  override def toString(): String = getInfo

  /**
   * For example, "Database: <product> <version>, name: '<identifier>'" followed by a new line and
   * "Driver: <name> <version>". Before postInitialize the product part is left out and the driver
   * shows as null.
   */
  private def getInfo: String =
    "Database: " + (if (databaseInfo != null) databaseInfo + ", name: "
    else "") + "'" + getIdentifier + "'" + System.lineSeparator + "Driver: " +
      driverInfo

  /**
   * Cancels every statement still registered, logging how many, and then rolls back every open
   * transaction.
   */
  def shutdown(): Unit = {
    // Copied first, so statements that unregister during cancelling do not change the collection
    // being iterated.
    val statementHolderList = statementHolders.values.toSeq
    if (statementHolderList.nonEmpty) {
      logger.warn(statementHolderList.size + (if (statementHolderList.size == 1) " query"
      else " queries") + " will be canceled.")
      statementHolderList.foreach(statementHolder => statementHolder.cancel())
    }
    transactionConnectionManager.rollbackAll()
  }

  def getConnectionManager: ConnectionManager = this.connectionManager

  /**
   * One line per action on the context's action stack, in the stack's iteration order, used in
   * timeout and slow-query logs.
   */
  private def getActionStackMetaInfoAsString(context: IContext): String = {
    val sb = new StringBuilder
    context.getActionStack.forEach((action: ICoreAction[_]) => sb.append(action.getMetaInfo.toString).append(System.lineSeparator))
    sb.toString
  }

  def getCore: ICore = this.core
  /**
   * Looked up through the connection manager on each call rather than from the cached configurator
   * field.
   */
  def getMapper: Mapper = connectionManager.getConfigurator.getMapper
  def getQueryRenderer: IOqlRenderer = connectionManager.getConfigurator.getDmlRenderer

  /**
   * Builds one column-equals-placeholder term per schema column, in schema order.
   * copyCreateRowValuesToStatement binds the values in the same order, starting at parameter 1.
   */
  private[jdbc] def getInsertQuery(dataTableSchema: InternalDataTableSchema): InsertQuery = {
    val insertQuery = new InsertQuery
    insertQuery.setLocation(dataTableSchema.getDataStoreName)

    val insertTerms: InsertTerms = insertQuery.getInsertTerms
    val terms = dataTableSchema.getColumnSchemas.asScala.map { dcs =>
      val location = new SelectorLocation(dcs.getDataStoreName)
      new UpdateTerm(location, ?)
    }
    terms.foreach(insertTerms.addTerm(_))
    insertQuery
  }

  private def getUpdateableColumns(dataTableSchema: InternalDataTableSchema): List[InternalDataColumnSchema] = {
    // Relies on column 0 of every schema being the ID.
    dataTableSchema.getColumnSchemas().asScala.toList.drop(1) // drop the ID field, as we don't need to update it.
  }

  private def toUpdateTerms(dataColumnSchemas: List[InternalDataColumnSchema]): List[UpdateTerm] = {
    // The MxObjectVersion column is written as its own value plus one instead of a placeholder, so
    // the database raises the version itself on each update.
    def createParamOrOptimisticLockingUpdate(dcs: InternalDataColumnSchema): SelectColumnBase = {
      dcs.getName match {
        case "MxObjectVersion" =>
          new SelectColumnGroup(new SelectorLocation(dcs.getDataStoreName), new ValueInt(1L).setOperatorType(SelectColumn.OperatorType.ADDITION))
        case _ =>
          ?
      }
    }

    dataColumnSchemas.map {
      dcs =>
        val location = new SelectorLocation(dcs.getDataStoreName)
        val value = createParamOrOptimisticLockingUpdate(dcs)
        new UpdateTerm(location, value)
    }
  }

  /**
   * Returns an empty list for a null schema, so optional columns such as MxObjectVersion add no
   * term. The data-store name is preferred, with the logical name as fallback.
   */
  private def toWhereTermColumnEqualsParam(dataColumnSchema: InternalDataColumnSchema): List[WhereTerm] = {
    Option(dataColumnSchema).map { dcs =>
      new WhereTerm(WhereTermOperatorType.EQUAL,
        new SelectorLocation(Option(dcs.getDataStoreName).getOrElse(dcs.getName)),
        ?)
    }.toList
  }

  /**
   * Sets every column except the ID, and filters by the version when the schema has one and always
   * by the ID.
   */
  private[jdbc] def getUpdateQuery(dataTableSchema: InternalDataTableSchema): UpdateQuery = {
    val updateQuery: UpdateQuery = new UpdateQuery(new FromLocation(dataTableSchema.getName))

    // TERMS (which columns)
    val css = getUpdateableColumns(dataTableSchema)
    val uts = toUpdateTerms(css)
    updateQuery.setUpdateTerms(new UpdateTerms(uts:_*))

    // WHERE terms
    val id = dataTableSchema.getColumnSchema(0)
    val idWhereTerm = toWhereTermColumnEqualsParam(id) // e.g. WHERE ID = ?
    val mxObjectVersion = dataTableSchema.getColumnSchema("MxObjectVersion")
    val mxObjectVersionWhereTerm = toWhereTermColumnEqualsParam(mxObjectVersion) // e.g. WHERE MxObjectVersion = ?
    // Version term first, then the ID term; the version term is absent when the schema has no
    // MxObjectVersion column.
    val whereClause = new WhereClause((mxObjectVersionWhereTerm ++ idWhereTerm):_*)
    updateQuery.setWhereClause(whereClause)
  }

  private[jdbc] def getDeleteQuery(dataTableSchema: InternalDataTableSchema): DeleteQuery = {
    // SQL will roughly look like: DELETE FROM table WHERE column1 = ? AND column2 = ?
    // where the parameter is the previous value deleted from the datastore.
    val query = new DeleteQuery
    val location: FromLocation = new FromLocation(dataTableSchema.getName)
    query.setLocation(location)
    val whereClause = new WhereClause(WhereClauseOperatorType.AND)
    // Every column becomes an equality filter, so a row is deleted only if all its stored values
    // still match what was read.
    val whereTerms = dataTableSchema.getColumnSchemas.asScala.toList.flatMap(toWhereTermColumnEqualsParam(_))
    whereClause.addItems(whereTerms:_*)
    query.setWhereClause(whereClause)
  }

  /**
   * Binds each column's value to positions 1, 2, 3 and so on in list order; the list order must
   * therefore match the placeholder order of the rendered SQL.
   */
  private[jdbc] def convertRowValuesToStatement(columns: List[InternalDataColumnSchema],
                                                getValue: InternalDataColumnSchema => Any,
                                                statement: PreparedStatement,
                                                insertOrUpdateorDelete: ModificationType,
                                                tableName: String):Unit = {

    // LazyList.from(1) supplies 1-based JDBC parameter indexes; zip stops at the end of the column
    // list.
    val parameters = columns.zip(LazyList.from(1)).map { case (column, i) => (column, getValue(column), i) }

    if (loggerUpdate.isTraceEnabled) {
      val tag = s"${tagFor(statement)}: ${insertOrUpdateorDelete.modify}"
      // Trace output is split into lines of paramGroupSize values. For example, with a group size
      // of 10 and 23 parameters it logs "params 1-10", "params 11-20" and "params 21-23".
      parameters.grouped(dataStorageConfiguration.paramGroupSize).foreach { group =>
        val from = group.head._3
        val to = group.last._3
        val values = group.map(v => getStringValue(v._2))
        loggerUpdate.trace(s"$tag params $from-$to: ${values.mkString(", ")}")
      }
    }

    parameters.foreach { case (column, value, i) =>
      try {
        value match {
          case ts: Timestamp =>
            // Pass calendar, so that the timezone will be 'converted' to UTC (the correct
            // value will be inserted into the database, based on the UTC-time)
            statement.setTimestamp(i, ts, getUtcCalendar)

          // FixedInputStream carries its own length. Wrapping its proxy in a BoundedInputStream
          // stops the driver from reading past that length.
          case fis: FixedInputStream =>
            val length = fis.length
            // InputStream.available() cannot be used here, as its result does NOT indicate
            // the total length of the stream; setBinaryStream(..) is passed the total length
            statement.setBinaryStream(i, new BoundedInputStream(fis.proxy, length), length)

          case is: InputStream =>
            statement.setBinaryStream(i, is)

          // A marker for a binary value that is null, bound with an explicit BINARY SQL type,
          // which the setObject fallback would not supply.
          case NullBinaryField =>
            statement.setNull(i, java.sql.Types.BINARY)

          case _ =>
            // Fallback to default behavior
            statement.setObject(i, value)
        }
      } catch {
        // Any binding failure is rethrown with the parameter index, table and column name,
        // printable value and runtime class, so the failing value can be found.
        case e: Exception =>
          val valueType = Option(value).map(_.getClass.getName()).getOrElse("n/a")
          throw new ConnectionBusRuntimeException(s"Error on setting parameter value $i, $tableName.${column.getName} = '${getStringValue(value)}' of type $valueType", e)
      }
    }
  }

  /**
   * Binds all schema columns for an insert, with MxObjectVersion always given 1 whatever the row
   * holds, so every new object starts at version 1.
   */
  private[jdbc] def copyCreateRowValuesToStatement(dataRow: InternalDataRow,
                                                   statement: PreparedStatement,
                                                   dataTableSchema: InternalDataTableSchema): Unit = {
    convertRowValuesToStatement(dataTableSchema.getColumnSchemas.asScala.toList,
      (column) => if (column.getName == "MxObjectVersion") 1L else dataRow(column.getIndex),
      statement,
      Insert,
      dataTableSchema.getName)
  }

  /**
   * Binds the updateable columns from parameter 1 onward, then the ID at the next index. For
   * example, a schema of ID plus three columns binds those three at 1 to 3 and the ID at 4.
   */
  private def copyUpdateRowValuesToStatement(dataRow: InternalDataRow,
                                             statement: PreparedStatement,
                                             dataTableSchema: InternalDataTableSchema): Unit = {
    val columns = getUpdateableColumns(dataTableSchema)
    convertRowValuesToStatement(columns,
      (column) => dataRow(column.getIndex),
      statement,
      Update,
      dataTableSchema.getName)

    val paramIndex = columns.size + 1
    val id = dataRow(0).asInstanceOf[Long] // 0 is always ID, we always select this
    statement.setLong(paramIndex, id)
    if (loggerUpdate.isTraceEnabled) {
      loggerUpdate.trace(s"${tagFor(statement)} Update param $paramIndex: $id")
    }
  }

  /**
   * Insert SQL depends only on the schema, so it is rendered once and cached under the table name
   * joined by "&" to the first column's name.
   */
  private[jdbc] def execCreateQueries(request: InternalStoreRequest, dataTable: InternalDataTable): Unit =
  {
    val dataTableSchema: InternalDataTableSchema = dataTable.getSchema
    val renderer = getQueryRenderer
    val dataColumnSchema = dataTableSchema.getColumnSchema(0)
    val cacheKey = if (dataTableSchema.getColumnCount > 0) dataTableSchema.getName + "&" + dataColumnSchema.getName else dataTableSchema.getName
    val sql = Option(connectionBusCache.getCreateSql(cacheKey)).getOrElse {
      val query: InsertQuery = getInsertQuery(dataTableSchema)
      val sql = renderer.render(query).toString
      connectionBusCache.addCreateSql(cacheKey, sql)
      sql
    }

    // doInsert's counts are not checked against the rows, unlike updates and deletes.
    execModificationQueries(request, dataTableSchema, dataTable, sql, Insert)(doInsert)
  }

  /**
   * Statistics count one insert per call, whether it writes one row or a whole batch.
   */
  private def doInsert(dataTableSchema: InternalDataTableSchema, rows: Seq[InternalDataRow], statement: PreparedStatement) : Array[Int] = {
    statistics.incrementInserts()
    doModification(dataTableSchema, rows, statement, copyCreateRowValuesToStatement)
  }

  /**
   * Update SQL is rendered again on every call; no cache is used for it.
   */
  private[jdbc] def execUpdateQueries(request: InternalStoreRequest, dataTable: InternalDataTable): Unit = {
    val dataTableSchema = dataTable.getSchema
    val query: UpdateQuery = getUpdateQuery(dataTableSchema)
    val renderer = getQueryRenderer
    val sql = renderer.render(query).toString()

    execModificationQueries(request, dataTableSchema, dataTable, sql, Update)(doUpdate)
  }

  /**
   * Update counts are checked per row afterwards, so a row matched by no update becomes a
   * concurrency or missing-object error.
   */
  private def doUpdate(tableSchema: InternalDataTableSchema, rows: Seq[InternalDataRow], statement: PreparedStatement): Unit = {
    statistics.incrementUpdates()
    val updates = doModification(tableSchema, rows, statement, copyUpdateRowValuesToStatement)
    checkResults(tableSchema, rows, statement, Update, updates)
  }

  /**
   * Delete SQL is cached with the schema itself as the key.
   */
  private[jdbc] def execDeleteQueries(request: InternalStoreRequest, dataTable: InternalDataTable): Unit = {
    val dataTableSchema = dataTable.getSchema
    val renderer = getQueryRenderer

    val sql = Option(connectionBusCache.getDeleteSql(dataTableSchema)).getOrElse{
      val query = getDeleteQuery(dataTableSchema)
      val sql = renderer.render(query).toString
      connectionBusCache.addDeleteSql(dataTableSchema, sql)
      sql
    }

    execModificationQueries(request, dataTableSchema, dataTable, sql, Delete)(doDelete)
  }

  /**
   * The nested binder uses every schema column, matching the all-columns WHERE clause built by
   * getDeleteQuery.
   */
  private def doDelete(tableSchema: InternalDataTableSchema, rows: Seq[InternalDataRow], statement: PreparedStatement) : Unit = {
    def fillPreparedDeleteStatement(dataRow: InternalDataRow, statement: PreparedStatement, dataTableSchema: InternalDataTableSchema): Unit = {
      val columns = dataTableSchema.getColumnSchemas().asScala.toList
      convertRowValuesToStatement(columns,
        (column) => dataRow(column.getIndex),
        statement,
        Delete,
        dataTableSchema.getName)
    }

    statistics.incrementDeletes()

    val deletes = doModification(tableSchema, rows, statement, fillPreparedDeleteStatement)
    checkResults(tableSchema, rows, statement, Delete, deletes)
  }

  /**
   * Does a SQL statement that doesn't use data from an InternalDataTable.
   */
  def doSingleDeleteQuery(request: InternalStoreRequest, query: String): Unit = {
    def executeDeleteQuery(): Unit = {
      withPreparedStatement(request, false, query) { stmt =>
        stmt.executeUpdate()
      }
    }

    executeWithRetry(request, query, Delete, () => executeDeleteQuery())
  }

  /**
   * Wires one table's rows into the statement, unique-violation and retry layers. The
   * doModification argument is the type-specific step that binds rows, executes them and checks
   * counts.
   */
  private[jdbc] def execModificationQueries(request:InternalStoreRequest,
                              dataTableSchema:InternalDataTableSchema,
                              dataTable:InternalDataTable,
                              sql: String,
                              modificationType: ModificationType) (doModification: (InternalDataTableSchema, Seq[InternalDataRow], PreparedStatement) => Unit): Unit =
  {
    def doModificationQueries(): Unit = {

      // one update can be processed without transaction
      val rows = dataTable.getRows.asScala.toSeq
      // Several rows run as a batch, which must succeed or fail together; useTransaction asks
      // withPreparedStatement for its own transaction or a savepoint.
      val useTransaction = rows.size > 1

      val justExecute = (rs : Seq[InternalDataRow], statement : PreparedStatement) => doModification(dataTableSchema, rs, statement)

      // Each call prepares a new statement on a suitable connection, so the per-row fallback after
      // a unique violation starts from a rolled-back state with a fresh statement.
      val withNewSavepoint = (f: PreparedStatement => Unit) =>
        withPreparedStatement(request, useTransaction, sql){ statement =>
          f(statement)
        }

      executeWithUcViolationHandling(modificationType, rows, withNewSavepoint, justExecute)
    }

    executeWithRetry(request, sql, modificationType, () => doModificationQueries())
  }

  /**
   * Only connection errors (SQL state class "08") are retried. The pool is reset and the whole
   * block runs once more, with all its rows; any other SQLException, or a second failure, is
   * rethrown with detail.
   */
  private def executeWithRetry(request :InternalStoreRequest, sql: String, modificationType: ModificationType, doModificationQueries: () => Unit): Unit = {
    val context = request.getExecutionContext.underlyingContext
    val profileFuture = databaseProfiler.logEnterDatabase(context, sql)
    try {
      doModificationQueries()
    } catch {
      case e: SQLException =>
        val sqlState = e.getSQLState
        if (sqlState == null || !sqlState.startsWith("08")) {  // only connection exceptions (SQL state "08...") are retried
          throw SqlExceptionUtils.getDetailedException("Exception occurred while " + modificationType.modifying + " data.", e)
        } else {
          resetConnection()

          // Retry the modification once
          try doModificationQueries()
          catch {
            case e1: SQLException =>
              throw SqlExceptionUtils.getDetailedException("Exception occurred while " + modificationType.modifying + " data.", e1)
          }
        }
    } finally {
      databaseProfiler.logExitDatabase(context, profileFuture)
    }
  }

  /**
   * One row uses executeUpdate and returns its count in a one-element array. Any other number of
   * rows is added to a batch, so the returned array holds one count per row in row order.
   */
  private def doModification(tableSchema: InternalDataTableSchema, rows: Seq[InternalDataRow], statement: PreparedStatement, modificationStatement: (InternalDataRow, PreparedStatement, InternalDataTableSchema) => Unit): Array[Int] = {
    rows match {
      case Seq(row) =>
        modificationStatement(row, statement, tableSchema)
        Array(statement.executeUpdate())

      case _ =>
        for(row <- rows) {
          modificationStatement(row, statement, tableSchema)
          statement.addBatch()
        }
        statement.executeBatch()
    }
  }

  /**
   * Only tables with a meta object name are checked; the results of other tables are accepted as
   * they are.
   */
  private def checkResults(tableSchema: InternalDataTableSchema,
                           rows: Seq[InternalDataRow],
                           statement: PreparedStatement,
                           modificationType: ModificationType,
                           results: Array[Int]): Unit = {
    // Rows without an update count may have been modified or removed by someone else;
    // check these rows against the database
    if (tableSchema.getMetaObjectName.isDefined) {
      // A count of 0, or for a delete SUCCESS_NO_INFO (-2) when the driver gives no per-row count in
      // a batch, means the row has to be checked against the database; an update that succeeded has
      // already raised the version it would be compared with. Indexes line up with rows because
      // doModification returns one count per row in order.
      results.zipWithIndex.filter { case (result, _) =>
        result == 0 ||
        (result == Statement.SUCCESS_NO_INFO && modificationType == ModificationTypes.Delete)
      }.foreach { case (_, index) =>
        handleResult(tableSchema, rows, statement, modificationType, index)
      }
    }
  }

  /**
   * Looks up the row's current state by ID on the statement's own connection, so it sees the same
   * transaction. Inserts are not checked.
   */
  private def handleResult(tableSchema: InternalDataTableSchema,
                           rows: Seq[InternalDataRow],
                           statement: PreparedStatement,
                           modificationType: ModificationType,
                           index: Int): Unit = {
    val id = rows(index)(0).asInstanceOf[Long] // 0 is always ID, we always select this
    modificationType match {
      case ModificationTypes.Update =>
        val existenceDetailsFromDatabase = getExistenceDetailsFromDatabase(tableSchema, statement.getConnection, id)
        existenceDetailsFromDatabase match {
          // A row that still exists with a different version was changed by someone else. With the
          // same version, the update's zero count is accepted.
          case ExistenceDetails.ExistsWithVersion(actualVersion) =>
            val expectedVersion = rows(index)(tableSchema.getColumnSchema("MxObjectVersion").getIndex()).asInstanceOf[Long]
            checkConcurrentModification(id, actualVersion, expectedVersion, modificationType)

          case ExistenceDetails.ExistsWithoutVersion =>

          case ExistenceDetails.NonExisting =>
            handleNonExistentRecord(id, modificationType)
        }
      case ModificationTypes.Delete =>
        val existenceDetailsFromDatabase = getExistenceDetailsFromDatabase(tableSchema, statement.getConnection, id)
        existenceDetailsFromDatabase match {
          // The delete filtered on every stored value, so a row that still exists must have
          // changed since it was read; a row that is already gone counts as deleted.
          case ExistenceDetails.ExistsWithoutVersion =>
            throwConcurrentModificationException(id, modificationType)

          case ExistenceDetails.ExistsWithVersion(_) =>
            throwConcurrentModificationException(id, modificationType)

          case ExistenceDetails.NonExisting =>
        }
      case _ =>
    }
  }

  /**
   * For example, an expected version of 3 read earlier and an actual version of 4 in the database
   * throw; 3 and 3 pass.
   */
  private def checkConcurrentModification(id: Long, actualVersion: Long, expectedVersion: Long, modificationType: ModificationType): Unit = {
    if (actualVersion != expectedVersion)
      throwConcurrentModificationException(id, modificationType)
  }

  /**
   * The Long ID is turned into an identifier so the message can name the object type.
   */
  private def throwConcurrentModificationException(id: Long, modificationType: ModificationType): Nothing = {
      val identifier: IDravivoIdentifier = getCore.createDravivoIdentifier(id)

      throw new ConcurrentModificationException(
        "Object of type '" + identifier.getObjectType + "' with guid '" + identifier.toLong +
          "' cannot be " + modificationType.modified + ", as it is modified by someone else")
  }

  /**
   * Wrapped as a UserException inside ConnectionBusException, which signals a user-level error
   * rather than a concurrency conflict.
   */
  private def handleNonExistentRecord(id: Long, modificationType: ModificationType): Nothing = {
    def throwConnectionBusException(id: Long, modificationType: ModificationType): Nothing = {
      val identifier: IDravivoIdentifier = getCore.createDravivoIdentifier(id)

      throw new ConnectionBusException(new UserException(UserException.ExceptionCategory.Custom,
        "Object of type '" + identifier.getObjectType + "' with guid '" + identifier.toLong +
          "' cannot be " + modificationType.modified + ", as it does not exist anymore"))
    }

    throwConnectionBusException(id, modificationType)
  }

  /**
   * The three outcomes of looking an object up by ID: found with a version number, found when no
   * version is tracked, or not found.
   */
  private object ExistenceDetails {
    sealed trait ExistenceDetails
    case class ExistsWithVersion(version: Long) extends ExistenceDetails
    object ExistsWithoutVersion extends ExistenceDetails
    object NonExisting extends ExistenceDetails
  }

  /**
   * Selects the ID and either the MxObjectVersion column or the literal -1 when optimistic locking
   * is off or the column is missing. A -1 read back therefore means the object exists without a
   * version.
   */
  private def getExistenceDetailsFromDatabase(dataTableSchema: InternalDataTableSchema, connection: Connection, id: Long): ExistenceDetails.ExistenceDetails = {
    val idLocation = new SelectorLocation(dataTableSchema.getColumnSchema(0).getDataStoreName)

    val columnSchemaOption = if (config.enableOptimisticLocking) Option(dataTableSchema.getColumnSchema("MxObjectVersion")) else None
    val mxObjectVersion = columnSchemaOption.fold[SelectColumn](new ValueInt(-1L))(column => new SelectorLocation(column.getDataStoreName))

    val selectQuery = new SelectQuery()
          .setSelectColumns(new SelectColumns(idLocation, mxObjectVersion))
          .setFrom(new FromClause(new FromLocation(dataTableSchema.getDataStoreName)))
          .setWhere(new WhereClause(new WhereTerm(WhereTermOperatorType.EQUAL, idLocation, ValueUnknown.getInstance())))

    val selectSql = getQueryRenderer.render(selectQuery).toString
    // Using.resource closes both the statement and the result set, but not the connection, which
    // belongs to the running modification.
    Using.resource(connection.prepareStatement(selectSql)){ statement =>
      statement.setLong(1, id)
      Using.resource(statement.executeQuery()){ resultSet =>
        if (resultSet.next()){
          resultSet.getLong(2) match {
            case -1 => ExistenceDetails.ExistsWithoutVersion
            case version => ExistenceDetails.ExistsWithVersion(version)
          }
        } else {
          ExistenceDetails.NonExisting
        }
      }
    }
  }

  /**
   * Runs the rows once. If the failure is a unique violation that the handler can handle, it is
   * turned into a constraint exception or a per-row retry; any other failure is rethrown by get.
   */
  private def executeWithUcViolationHandling(
      modificationType: ModificationType,
      rows: Seq[InternalDataRow],
      withStatement: (PreparedStatement => Unit) => Unit,
      doExecution: (Seq[InternalDataRow], PreparedStatement) => Unit) : Unit = {

    val recover = recoverUniqueViolationException(modificationType, rows, withStatement, doExecution)
    Try{
      withStatement { statement =>
        doExecution(rows, statement)
      }
    }.recover(recover).get // rethrow the exception if it could not be recovered
  }

  // Builds an exception handler which checks for a unique key violation. Because of the fallback
  // to per-row execution, it is used recursively.
  private def recoverUniqueViolationException(
      modificationType: ModificationType,
      rows: Seq[InternalDataRow],
      withStatement: (PreparedStatement => Unit) => Unit,
      doExecution: (Seq[InternalDataRow], PreparedStatement) => Unit): PartialFunction[Throwable, Unit] = {

    // A def, so the first row's ID is read only when a non-batch violation needs it.
    def objectId: Long = rows.head(0).asInstanceOf[Long] // 0 is always ID, we always select this

    def getViolatingIdAndThrowException(ex: BatchUpdateException): Nothing = {
      // The mapper may find which batch row failed from the exception. That row's primary key is
      // then reported; otherwise the original batch exception is rethrown.
      val maybeIdOfViolatedObject = getMapper.getRowIndexOfViolatingObject(ex)
        .map(rows(_).getPrimaryKeyValue[Long])

      maybeIdOfViolatedObject match {
        case Some(id) => throwUniqueConstraintViolationException(ex, id)
        case None => throw ex
      }
    }

    // Runs a single row with a handler built for that one row. One row goes through executeUpdate,
    // so a violation there is not a batch exception and is reported with that row's ID.
    def executePerRow(statement: PreparedStatement, row: InternalDataRow): Unit = {
      val oneRowList: List[InternalDataRow] = List(row)
      val recover = recoverUniqueViolationException(modificationType, oneRowList, withStatement, doExecution)
      Try {
        doExecution(oneRowList, statement)
      }.recover(recover).get // rethrow the exception if it could not be recovered
    }

    // Execute the rows one by one to find the object that violates the unique constraint
    def fallbackToPerRowExecution(): Unit = {
      // Runs inside a new withStatement call. The failed batch has already been rolled back by
      // withPreparedStatement, so earlier rows run again before the violating row is reached.
      withStatement { statement =>
        rows.foreach { row =>
          executePerRow(statement, row)
        }
      }
    }

    {
      // Matches only SQLExceptions whose state and error code equal the mapper's unique-violation
      // state; any other throwable is not covered and stays a failure.
      case e: SQLException if isUniqueViolationException(e) =>
        e match {
          case ex: BatchUpdateException =>
            // The mapper decides per modification type whether rows are retried one by one or the
            // failing row is taken from the batch exception.
            if (getMapper.shouldFallbackToPerRowExecution(modificationType)) {
              fallbackToPerRowExecution()
            } else {
              getViolatingIdAndThrowException(ex)
            }

          case _ =>
            throwUniqueConstraintViolationException(e, objectId)
        }
    }
  }

  /**
   * Runs f with a prepared, registered statement. When useTransaction is set on an auto-commit
   * connection, this method starts, commits or rolls back the transaction itself; on a connection
   * already in a transaction it sets a savepoint instead.
   */
  private def withPreparedStatement[A](request:InternalStoreRequest, useTransaction: Boolean, sql: String)(f: PreparedStatement => A): A = {
    var connection: Connection = null
    var statement: PreparedStatement = null
    var statementHolder: StatementHolder = null
    var savepoint: Option[java.sql.Savepoint] = None
    var mustCommitTransaction = false
    try {
      connection = getConnection(request)
      if (useTransaction) {
        // Whether this call owns the transaction is decided here: auto-commit on means there is no
        // outside transaction, so it commits itself at the end.
        if (connection.getAutoCommit){
          mustCommitTransaction = true
          connection.setAutoCommit(false)
        } else {
          savepoint = Option(connection.setSavepoint())
        }
      }
      statement = connection.prepareStatement(sql)
      statementHolder = registerStatement(statement, sql)

      // A timeout is set only when the request gives a positive value; otherwise the driver's
      // default applies.
      if (request.getQueryTimeout > 0) {
        statement.setQueryTimeout(request.getQueryTimeout)
      }

      val result = withLogging(loggerUpdate, tagFor(statement), sql) {
        f(statement)
      }
      if (mustCommitTransaction){
        connection.commit()
        // Auto-commit is turned back on because the connection may be handed back and used by
        // others.
        connection.setAutoCommit(true)
      }

      result

    } catch {
      // This case skips the savepoint step of the general case below, but still rolls back and
      // restores auto-commit when this method owns the transaction. It is only turned into
      // UpdateConflictException when the mapper's serialization-failure state matches.
      case ex: SQLTransactionRollbackException =>
        if (mustCommitTransaction){
          connection.rollback()
          connection.setAutoCommit(true)
        }
        if (isSerializationFailure(ex)) {
          throw new UpdateConflictException(ex)
        }
        throw ex

      case ex: Exception =>
        // Undoes only this statement's work inside the caller's transaction, leaving earlier work
        // in that transaction in place.
        savepoint.foreach(connection.rollback)
        if (mustCommitTransaction){
          connection.rollback()
          connection.setAutoCommit(true)
        }
        if (isSerializationFailure(ex)) {
          throw new UpdateConflictException(ex)
        }
        throw ex
    } finally {
      // The statement is closed and unregistered on every path; the connection is released only
      // when the request does not keep it.
      closeConnection(request, connection, statement)
      unregisterStatement(request.getExecutionContext, statementHolder)
    }
  }

  private def isUniqueViolationException(sqlException: SQLException): Boolean = {
    val ucViolationState = getMapper.uniqueConstraintViolationState
    hasSqlState(sqlException, ucViolationState)
  }

  def isSerializationFailure(exception: Exception): Boolean = exception match {
    case sqlException: SQLException =>
      // The mapper may define no serialization-failure state, in which case nothing counts as one.
      getMapper.serializationFailureState exists (hasSqlState(sqlException, _))
    case _ =>
      false
  }

  /**
   * Both the SQL state and the vendor error code must match; the mapper extracts them from the
   * exception.
   */
  private def hasSqlState(sqlException: SQLException, sqlState: SqlState): Boolean = {
    val mapper = getMapper
    mapper.sqlState(sqlException) == sqlState.state && mapper.errorCode(sqlException) == sqlState.errorCode
  }

  /**
   * For a batch exception the chained next exception, when present, supplies the message;
   * otherwise the exception itself does. The mapper turns that message and the object ID into the
   * violation details.
   */
  private def throwUniqueConstraintViolationException(e: SQLException, currentObjectId: Long): Nothing = {
    val constraintException = Option(e)
      .filter(_.isInstanceOf[BatchUpdateException])
      .flatMap(a => Option(a.getNextException))
      .getOrElse[SQLException](e)
    val errorMsg = SqlExceptionUtils.getDetailedExceptionMsg(
      "Duplicate column value violates its unique constraint: " + constraintException.getMessage, e)
    val ucViolationDetails = getMapper.toUniqueConstraintViolationDetails(constraintException.getMessage, currentObjectId)

    throw new UniqueConstraintViolationException(errorMsg, ucViolationDetails)
  }
}

/**
 * Helpers shared with other classes in the jdbc package for logging statements and converting
 * times to UTC.
 */
object JdbcDataStore {

  /**
   * Gives a log tag such as "SQL@0001a2b3(T42-C00c4d5e6)" for statement, thread and connection.
   * Identity hashes are printed as eight hex digits, so lines from one statement or connection can
   * be matched.
   */
  private[jdbc] def tagFor(statement: PreparedStatement): String = {
    def idFor(ref: AnyRef): String =
      f"${System.identityHashCode(ref)}%08x"

    s"SQL@${idFor(statement)}(T${Thread.currentThread().getId}-C${idFor(statement.getConnection)})"
  }

  private val LOG_DATE_FORMAT: String = "yyyy-MM-dd HH:mm:ss.SSS"
  /**
   * Kept private and only handed out as clones through getUtcCalendar.
   */
  private val _utcCalendar: Calendar = {
    Calendar.getInstance(TimeZone.getTimeZone("UTC"))
  }
  private[jdbc] def getUtcCalendar: Calendar = {
    // Calendar is mutable; cloning to prevent concurrency weirdness.
    _utcCalendar.clone().asInstanceOf[Calendar]
  }

  /**
   * Null gives null. Timestamps are shown in UTC with millisecond precision; any other value uses
   * toString. A new SimpleDateFormat is made on each call because that class is not thread-safe.
   */
  private[jdbc] def getStringValue(value: Any): String = Option(value).map { value =>
    value match {
      case ts: Timestamp =>
        val sdf = new SimpleDateFormat(LOG_DATE_FORMAT)
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"))
        sdf.format(ts)
      case _ => value.toString
    }
  }.orNull

  /**
   * Logs the message at debug level before the block and its outcome at trace level after it. The
   * block runs exactly once, and get rethrows the block's own exception, so callers see the
   * original failure.
   */
  private[jdbc] def withLogging[A](logger: ILogNode, tag: String, message: String)(block: => A): A = {
    if (logger.isDebugEnabled) {
      logger.debug(tag + ": " + message)
    }
    val result = Try {
      block
    }
    if (logger.isTraceEnabled) {
      val output = result match {
        case Success(d) => s"Success: $d"
        // SQL errors show their state and vendor code so failures can be told apart in trace
        // output.
        case Failure(e: SQLException) => s"Error [${e.getSQLState}/${e.getErrorCode}]: $e"
        case Failure(e) => s"Exception: $e"
      }
      logger.trace(tag + ": " + output)
    }
    result.get
  }
}

/**
 * The wording for each kind of change: modify tags trace lines, modified completes conflict and
 * missing-object messages, and modifying completes wrapped SQL error messages.
 */
object ModificationTypes {
  sealed trait ModificationType {
    def modify: String
    def modified: String
    def modifying: String
  }

  object Insert extends ModificationType {
    override def modify: String = "Insert"
    override def modified: String = "inserted"
    override def modifying: String = "inserting"
  }

  object Update extends ModificationType {
    override def modify: String = "Update"
    override def modified: String = "updated"
    override def modifying: String = "updating"
  }

  object Delete extends ModificationType {
    override def modify: String = "Delete"
    override def modified: String = "deleted"
    override def modifying: String = "deleting"
  }
}

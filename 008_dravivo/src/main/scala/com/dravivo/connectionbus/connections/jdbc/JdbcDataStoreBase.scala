/*
 * Builds parameterised insert, update and delete SQL for the rows of an internal data table and
 * runs it over JDBC. Queries are assembled as OQL objects with placeholder values and rendered to
 * SQL text; insert and delete SQL is cached, while update SQL is rendered on each call. Each
 * execution goes through execModificationQueries, which profiles the call and retries once after a
 * connection-class SQL state; it then runs withPreparedStatement, which owns the connection,
 * transaction or savepoint and statement lifetime. Rows are bound by position, run singly or as a
 * batch, and zero-count results are checked by re-reading the row to tell a concurrent change from
 * a deletion. Unique-constraint failures are turned into UniqueConstraintViolationException,
 * falling back to per-row execution when the mapper asks for it.
 */
package com.dravivo.connectionbus.connections.jdbc

import com.dravivo.basis.connectionbus.requests.ConnectionBusConfig
import com.dravivo.basis.connectionbus.{ConnectionBusException, DatabaseProfiler}
import com.dravivo.connectionbus.connections.jdbc.executionmanagement.StatementHolder
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreBase._
import com.dravivo.connectionbus.data.FixedInputStream
import com.dravivo.connectionbus.data._
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.connectionbus.mapping.{Mapper, SqlState}
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.store.InternalStoreRequest
import com.dravivo.connectionbus.util.SqlExceptionUtils
import com.dravivo.connectionbus.{ConnectionBusCache, ConnectionBusRuntimeException, InternalConnectionBusStatistics}
import com.dravivo.core.internal.ICore
import com.dravivo.datastorage.exception.{ConcurrentModificationException, UniqueConstraintViolationException, UpdateConflictException}
import com.dravivo.logging.ILogNode
import com.dravivo.connectionbus.connections.jdbc.ModificationTypes.ModificationType
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.systemwideinterfaces.core.UserException

import java.io.InputStream
import java.sql.{BatchUpdateException, Connection, PreparedStatement, SQLException, SQLTransactionRollbackException, Savepoint, Statement, Timestamp, Types}
import java.text.SimpleDateFormat
import java.util.{Calendar, TimeZone}
import scala.jdk.CollectionConverters.ListHasAsScala
import scala.util.{Try, Using}

/**
 * Subclasses supply the connection handling through getConnection, registerStatement,
 * closeConnection, resetConnection and unregisterStatement; everything else here is shared query
 * building and execution.
 */
abstract class JdbcDataStoreBase(core: ICore, val config: ConnectionBusConfig,
                                 connectionManager: ConnectionManager,
                                 connectionBusCache: ConnectionBusCache,
                                 databaseProfiler: DatabaseProfiler) {

  /**
   * Lazy, so the logger is looked up from the core on first use and not while the object is being
   * constructed.
   */
  protected lazy val loggerUpdate: ILogNode =
    getCore.getLogger("ConnectionBus_Update")

  /**
   * Placeholder value put into query terms wherever a value is bound later by position on the
   * PreparedStatement.
   */
  protected val ? : ValueUnknown = ValueUnknown.getInstance()

  def getCore: ICore = core

  /**
   * The mapper supplies the database-specific SQL states, error codes and unique-violation details
   * used by the exception handling below.
   */
  def getMapper: Mapper = connectionManager.getConfigurator.getMapper

  def getQueryRenderer: IOqlRenderer =
    connectionManager.getConfigurator.getDmlRenderer

  /**
   * Produces one term per column in schema order, each with a placeholder;
   * copyCreateRowValuesToStatement binds the same full column list in the same order, so parameter
   * i matches column i.
   */
  private[jdbc] def getInsertQuery(
      dataTableSchema: InternalDataTableSchema): InsertQuery = {
    val insertQuery = new InsertQuery
    insertQuery.setLocation(dataTableSchema.getDataStoreName)
    val insertTerms: InsertTerms = insertQuery.getInsertTerms
    val terms =
      for (dcs <- dataTableSchema.getColumnSchemas.asScala)
        yield
          new UpdateTerm(new SelectorLocation(dcs.getDataStoreName),
                         ?)
    terms.foreach(insertTerms.addTerm)
    insertQuery
  }

  /**
   * Drops the first column, which the rest of this class treats as the id (column 0 in where
   * clauses, row slot 0 when binding the id); an empty schema yields an empty list.
   */
  private def getUpdateableColumns(dataTableSchema: InternalDataTableSchema) =
    dataTableSchema.getColumnSchemas.asScala.toList.drop(1)

  private def toUpdateTerms(dataColumnSchemas: List[InternalDataColumnSchema]) = {
    // the version column is incremented instead of being set from a parameter
    def createParamOrOptimisticLockingUpdate(
        dcs: InternalDataColumnSchema): SelectColumn = {
      // The version column is written as its current value plus one, so it gets no placeholder in
      // the SET list.
      if (dcs.getName == "MxObjectVersion")
        new SelectColumnGroup(
          new SelectorLocation(dcs.getDataStoreName),
          new ValueInt(1).setOperatorType(SelectColumn.OperatorType.ADDITION))
      else ?
    }

    for (dcs <- dataColumnSchemas) yield {
      val location: SelectorLocation = new SelectorLocation(
        dcs.getDataStoreName)
      val value = createParamOrOptimisticLockingUpdate(dcs)
      new UpdateTerm(location, value)
    }
  }

  /**
   * A null schema gives an empty list, so a missing column simply adds no condition; when the data
   * store name is null the logical name is used instead.
   */
  private def toWhereTermColumnEqualsParam(
      dataColumnSchema: InternalDataColumnSchema): List[WhereTerm] = {
    Option(dataColumnSchema).map { dcs =>
      new WhereTerm(
        WhereTerm.WhereTermOperatorType.EQUAL,
        new SelectorLocation(
          Option(dcs.getDataStoreName).getOrElse(dcs.getName)),
        ?
      )
    }.toList
  }

  /**
   * SET covers every column except the first; WHERE compares the version column and then the id to
   * parameters.
   */
  private[jdbc] def getUpdateQuery(
      dataTableSchema: InternalDataTableSchema): UpdateQuery = {
    val updateQuery = new UpdateQuery(
      new FromLocation(dataTableSchema.getName))

    val css = getUpdateableColumns(dataTableSchema)
    val uts = toUpdateTerms(css)
    updateQuery.setUpdateTerms(new UpdateTerms(uts.toArray: _*))

    val id = dataTableSchema.getColumnSchema(0)
    val idWhereTerm = toWhereTermColumnEqualsParam(id)

    // If this lookup returns null the WHERE clause holds only the id condition.
    val mxObjectVersion = dataTableSchema.getColumnSchema("MxObjectVersion")
    val mxObjectVersionWhereTerm = toWhereTermColumnEqualsParam(
      mxObjectVersion)

    // Version term comes first, so its parameter precedes the id parameter in the statement.
    val whereClause = new WhereClause(
      (mxObjectVersionWhereTerm ++ idWhereTerm).toArray: _*)

    updateQuery.setWhereClause(whereClause)
  }

  /**
   * Every column becomes an equality condition combined with AND, so a row is deleted only when
   * all its stored values, version included, equal the bound ones; doDelete binds all columns in
   * the same order.
   */
  private[jdbc] def getDeleteQuery(
      dataTableSchema: InternalDataTableSchema): DeleteQuery = {
    val query = new DeleteQuery
    val location = new FromLocation(dataTableSchema.getName)
    query.setLocation(location)
    val whereClause = new WhereClause(WhereClause.WhereClauseOperatorType.AND)
    val whereTerms = dataTableSchema.getColumnSchemas.asScala.toList
      .flatMap(dcs => toWhereTermColumnEqualsParam(dcs))

    whereClause.addItems(whereTerms.toArray: _*)
    query.setWhereClause(whereClause)
  }

  /**
   * Implemented by subclasses; withPreparedStatement calls it once per execution.
   */
  @throws[SQLException]
  protected def getConnection(request: InternalStoreRequest): Connection

  /**
   * The returned holder is passed back to unregisterStatement after the statement is closed.
   */
  @throws[SQLException]
  protected def registerStatement(statement: Statement,
                                  query: String): StatementHolder

  /**
   * Binds getValue(column) for each column at JDBC positions starting at 1, so the list's order
   * must match the placeholder order of the rendered SQL. Values are dispatched by type:
   * timestamps use a UTC calendar, streams are bound as binary, a null in a Binary column is set
   * as VARBINARY null, and everything else, other nulls included, goes through setObject.
   */
  private[jdbc] def convertRowValuesToStatement(
      columns: List[InternalDataColumnSchema],
      getValue: InternalDataColumnSchema => Any,
      statement: PreparedStatement,
      insertOrUpdateorDelete: ModificationType,
      tableName: String): Unit = {

    // Runs one bind, traces it when tracing is on, and wraps any failure with the position, table,
    // column, value and value class.
    def attempt(column: InternalDataColumnSchema,
                value: Any,
                i: Int,
                body: () => Unit,
                insertOrUpdateorDelete: ModificationType,
                tableName: String) = try {
      body()
      if (loggerUpdate.isTraceEnabled) loggerUpdate.trace(
        insertOrUpdateorDelete.modify.toLowerCase + " query param added: " + i + ": '" + getStringValue(
          value) + "'")
    } catch {
      case e: Exception =>
        // "n/a" is reported when the value is null, since there is no class to name.
        val valueType = Option(value).map(_.getClass.getName).getOrElse("n/a")

        throw new ConnectionBusRuntimeException(
          "Error on setting parameter value " + i + ", " + tableName + "." + column.getName + " = '" + getStringValue(
            value) + "' of type " + valueType,
          e)
    }

    // zip against an endless counter gives 1-based positions; the column list alone decides how
    // many parameters are bound.
    columns
      .zip(LazyList.from(1))
      .map {
        case (column, i) =>
          (column, getValue(column), i)
      }
      .foreach {
        case (column, value, i) =>
          attempt(column,
                  value,
                  i,
                  () =>
                    value match {
                      // Cases are tried in order, so a FixedInputStream takes its own branch, with
                      // a known length, before the general InputStream case, which binds without
                      // one.
                      case date: Timestamp =>
                        statement.setTimestamp(i, date, getUtcCalendar)
                      case x: FixedInputStream =>
                        statement.setBinaryStream(i, x.proxy, x.length)
                      case x: InputStream =>
                        statement.setBinaryStream(i, x)
                      case null
                          if Option(column.getNewMetaPrimitive)
                            .exists(
                              pr => pr.getType == PrimitiveType.Binary) =>
                        statement.setNull(i, Types.VARBINARY)
                      case _ =>
                        statement.setObject(i, value)
                  },
                  insertOrUpdateorDelete,
                  tableName)
      }
  }

  /**
   * Fills the insert statement; a new row always gets version 1 whatever the row holds, and every
   * other column is read from the row by its column index.
   */
  private[jdbc] def copyCreateRowValuesToStatement(
      dataRow: InternalDataRow,
      statement: PreparedStatement,
      dataTableSchema: InternalDataTableSchema): Unit = {

    def columnValue(
        column: InternalDataColumnSchema): Any =
      if (column.getName == "MxObjectVersion")
        1L
      else
        dataRow.apply(column.getIndex)

    convertRowValuesToStatement(dataTableSchema.getColumnSchemas.asScala.toList,
                                columnValue,
                                statement,
                                ModificationTypes.Insert,
                                dataTableSchema.getName)
  }

  /**
   * Binds each updateable column at positions 1..n and then the id at position n+1; for columns
   * id, a, b, a and b go to 1 and 2 and the id to 3.
   */
  @throws[SQLException]
  protected def copyUpdateRowValuesToStatement(
      dataRow: InternalDataRow,
      statement: PreparedStatement,
      dataTableSchema: InternalDataTableSchema): Unit = {

    val columns: List[InternalDataColumnSchema] =
      getUpdateableColumns(dataTableSchema)
    convertRowValuesToStatement(
      columns,
      (column: InternalDataColumnSchema) => dataRow.apply(column.getIndex),
      statement,
      ModificationTypes.Update,
      dataTableSchema.getName)

    val paramIndex = columns.size + 1
    // The id is read from row slot 0, the same slot that getUpdateableColumns leaves out.
    val id = dataRow.apply(0).asInstanceOf[Long]

    statement.setLong(paramIndex, id)

    if (loggerUpdate.isTraceEnabled)
      loggerUpdate.trace(
        "Update query param added: " + paramIndex + ": '" + id + "'")
  }

  /**
   * Called from withPreparedStatement's finally block, where the connection or statement can still
   * be null if opening failed.
   */
  protected def closeConnection(storeRequest: InternalStoreRequest,
                                connection: Connection,
                                statement: Statement): Unit

  /**
   * Invoked before the single retry when a modification fails with a connection-class SQL state.
   */
  protected def resetConnection(): Unit

  protected def unregisterStatement(executionContext: ExecutionContext,
                                    statementHolder: StatementHolder): Unit

  /**
   * Looks up the rendered insert SQL by table name plus first column name, or table name alone
   * when there are no columns, and renders and caches it on a miss.
   */
  private[jdbc] def execCreateQueries(request: InternalStoreRequest,
                                      dataTable: InternalDataTable): Unit = {
    val dataTableSchema = dataTable.getSchema
    val renderer = getQueryRenderer

    // Read before the column count is checked below.
    val dataColumnSchema = dataTableSchema.getColumnSchema(0)
    val cacheKey =
      if (dataTableSchema.getColumnCount > 0)
        dataTableSchema.getName + "&" + dataColumnSchema.getName
      else
        dataTableSchema.getName

    // A null from the cache means a miss; the SQL is then rendered once and stored under the same
    // key.
    val sql: String = Option(connectionBusCache.getCreateSql(cacheKey))
      .getOrElse {
        val query: InsertQuery = getInsertQuery(dataTableSchema)
        val renderedQuery = renderer.render(query).toString
        connectionBusCache.addCreateSql(cacheKey, renderedQuery)
        renderedQuery
      }
    execModificationQueries(request,
                            dataTableSchema,
                            dataTable,
                            sql,
                            ModificationTypes.Insert)(doInsert)
  }

  /**
   * Inserts are not checked for affected-row counts; the statistic rises once per call, not per
   * row.
   */
  private def doInsert(dataTableSchema: InternalDataTableSchema,
                       rows: Seq[InternalDataRow],
                       statement: PreparedStatement) = {
    InternalConnectionBusStatistics.COUNT_INSERTS.getAndIncrement()
    doModification(dataTableSchema,
                   rows,
                   statement,
                   copyCreateRowValuesToStatement)
  }

  /**
   * Unlike insert and delete, the update SQL is rendered anew on every call and never cached.
   */
  private[jdbc] def execUpdateQueries(request: InternalStoreRequest,
                                      dataTable: InternalDataTable): Unit = {
    val dataTableSchema = dataTable.getSchema
    val query = getUpdateQuery(dataTableSchema)
    val renderer = getQueryRenderer
    val sql = renderer.render(query).toString
    execModificationQueries(request,
                            dataTableSchema,
                            dataTable,
                            sql,
                            ModificationTypes.Update)(doUpdate)
  }

  /**
   * Runs the update and sends its per-row counts to checkResults to detect stale versions or
   * vanished rows.
   */
  private def doUpdate(tableSchema: InternalDataTableSchema,
                       rows: Seq[InternalDataRow],
                       statement: PreparedStatement) = {
    InternalConnectionBusStatistics.COUNT_UPDATES.getAndIncrement()
    val updates = doModification(tableSchema,
                                 rows,
                                 statement,
                                 copyUpdateRowValuesToStatement)
    checkResults(tableSchema,
                 rows,
                 statement,
                 ModificationTypes.Update,
                 updates)
  }

  private[jdbc] def execDeleteQueries(request: InternalStoreRequest,
                                      dataTable: InternalDataTable): Unit = {
    val dataTableSchema: InternalDataTableSchema = dataTable.getSchema
    val renderer = getQueryRenderer
    val sql = Option(connectionBusCache.getDeleteSql(dataTableSchema))
      .getOrElse({
        val query: DeleteQuery = getDeleteQuery(dataTableSchema)
        val renderedQuery = renderer.render(query).toString
        connectionBusCache.addDeleteSql(dataTableSchema, renderedQuery)
        renderedQuery
      })

    execModificationQueries(request,
                            dataTableSchema,
                            dataTable,
                            sql,
                            ModificationTypes.Delete)(doDelete)
  }

  /**
   * Binds every column, matching the WHERE clause of getDeleteQuery, then checks counts so a row
   * that is still present after a zero count is reported as concurrently modified.
   */
  private def doDelete(tableSchema: InternalDataTableSchema,
                       rows: Seq[InternalDataRow],
                       statement: PreparedStatement) = {
    def fillPreparedDeleteStatement(
        dataRow: InternalDataRow,
        statement: PreparedStatement,
        dataTableSchema: InternalDataTableSchema): Unit = {
      val columns: List[InternalDataColumnSchema] =
        dataTableSchema.getColumnSchemas.asScala.toList
      convertRowValuesToStatement(
        columns,
        (column: InternalDataColumnSchema) => dataRow.apply(column.getIndex),
        statement,
        ModificationTypes.Delete,
        dataTableSchema.getName)
    }

    InternalConnectionBusStatistics.COUNT_DELETES.getAndIncrement()
    val deletes = doModification(tableSchema,
                                 rows,
                                 statement,
                                 fillPreparedDeleteStatement)
    checkResults(tableSchema,
                 rows,
                 statement,
                 ModificationTypes.Delete,
                 deletes)
  }

  /**
   * Wraps a whole table's modification in profiler enter and exit calls. A SQLException whose
   * state starts with "08", the SQL standard's connection-exception class, resets the connection
   * and retries once; any other SQLException, or a failed retry, is rethrown with a detailed
   * message. Exceptions that are not SQLExceptions pass through unchanged.
   */
  private[jdbc] def execModificationQueries(request: InternalStoreRequest,
                              dataTableSchema: InternalDataTableSchema,
                              dataTable: InternalDataTable,
                              sql: String,
                              modificationType: ModificationType)(
      doModification: (InternalDataTableSchema,
                       Seq[InternalDataRow],
                       PreparedStatement) => Unit): Unit = {

    def doModificationQueries(
        dataTable: InternalDataTable,
        request: InternalStoreRequest,
        sql: String,
        doModification: (InternalDataTableSchema,
                         Seq[InternalDataRow],
                         PreparedStatement) => Unit,
        dataTableSchema: InternalDataTableSchema,
        modificationType: ModificationType): Unit = {

      val rows = dataTable.getRows.asScala.toSeq

      // Only multi-row tables get an explicit transaction or savepoint; a single row runs in
      // whatever mode the connection is in.
      val useTransaction = rows.size > 1

      // Partially applied so the unique-violation handling can open fresh statements and run row
      // subsets without knowing the request, SQL or schema.
      val withStatement: (PreparedStatement => Unit) => Unit =
        withPreparedStatement(request, useTransaction, sql)(_)
      val doExecution: (Seq[InternalDataRow], PreparedStatement) => Unit =
        doModification(dataTableSchema, _, _)

      executeWithUcViolationHandling(modificationType, rows, withStatement,
        doExecution)
    }

    if (loggerUpdate.isDebugEnabled) loggerUpdate.debug("SQL: " + sql)

    val context = request.getExecutionContext.underlyingContext
    // The future returned here is handed back in the finally block so every entry is matched by an
    // exit, even on failure.
    val profileFuture = databaseProfiler.logEnterDatabase(context, sql)

    try
      doModificationQueries(dataTable,
                            request,
                            sql,
                            doModification,
                            dataTableSchema,
                            modificationType)
    catch {
      case e: SQLException =>
        if (e.getSQLState != null && e.getSQLState.startsWith("08")) {
          resetConnection()
          try
            doModificationQueries(dataTable,
                                  request,
                                  sql,
                                  doModification,
                                  dataTableSchema,
                                  modificationType)
          catch {
            case e: SQLException =>
              throw SqlExceptionUtils.getDetailedException(
                "Exception occurred while " + modificationType.modifying + " data.",
                e)
          }
        } else {
          throw SqlExceptionUtils.getDetailedException(
            "Exception occurred while " + modificationType.modifying + " data.",
            e)
        }
    } finally {
      databaseProfiler.logExitDatabase(context, profileFuture)
    }
  }

  /**
   * Exactly one row runs through executeUpdate, its count wrapped in a one-element array; any
   * other row count, including zero, is added to a batch. The result array is indexed like rows,
   * which checkResults and handleResult rely on.
   */
  private def doModification(
      tableSchema: InternalDataTableSchema,
      rows: Seq[InternalDataRow],
      statement: PreparedStatement,
      modificationStatement: (
          InternalDataRow,
          PreparedStatement,
          InternalDataTableSchema) => Unit): Array[Int] =
    rows match {
      case Seq(row) =>
        modificationStatement(row, statement, tableSchema)
        Array(statement.executeUpdate)
      case _ =>
        for (row <- rows) {
          modificationStatement(row, statement, tableSchema)
          statement.addBatch()
        }
        statement.executeBatch()
    }

  private def checkResults(tableSchema: InternalDataTableSchema,
                           rows: Seq[InternalDataRow],
                           statement: PreparedStatement,
                           modificationType: ModificationType,
                           results: Array[Int]): Unit =
    // Tables without a meta object name are skipped entirely.
    if (!tableSchema.getMetaObjectName.isPresent)
      () //checking results only when there is an entity name attached
    else
      // Zero affected rows means the WHERE clause matched nothing. -2 is JDBC's SUCCESS_NO_INFO,
      // where the driver gives no count; then only a delete is re-read, because an update that
      // succeeded has already raised the version it would be compared with.
      for ((_, index) <- results.zipWithIndex.filter(result =>
             result._1 == 0 || (result._1 == -2 && modificationType == ModificationTypes.Delete))) {
        handleResult(tableSchema, rows, statement, modificationType, index)
      }

  /**
   * Re-reads the row at the given index on the same connection. For an update, an existing row
   * with a different version raises ConcurrentModificationException, a missing row raises
   * ConnectionBusException, and an equal version or no version passes silently. For a delete, a
   * row that still exists is a concurrent modification, while a missing one is accepted. Other
   * modification types are ignored.
   */
  private def handleResult(tableSchema: InternalDataTableSchema,
                           rows: Seq[InternalDataRow],
                           statement: PreparedStatement,
                           modificationType: ModificationType,
                           index: Int): Unit = {
    // Slot 0 of the row is treated as the object id.
    val id = rows(index)(0).asInstanceOf[Long]
    modificationType match {
      case ModificationTypes.Update ⇒
        getExistenceDetailsFromDatabase(tableSchema,
                                        statement.getConnection,
                                        id) match {
          case ExistenceDetails.ExistsWithVersion(actualVersion) ⇒
            // The expected version is the one held by the in-memory row, which the update's WHERE
            // clause compared against.
            val expectedVersion = rows(index)
              .apply(
                tableSchema
                  .getColumnSchema("MxObjectVersion")
                  .getIndex)
              .asInstanceOf[Long]
            checkConcurrentModification(id,
                                        actualVersion,
                                        expectedVersion,
                                        modificationType)
          case ExistenceDetails.ExistsWithoutVersion ⇒ ()
          case ExistenceDetails.NonExisting ⇒
            handleNonExistentRecord(id, modificationType)
        }
      case ModificationTypes.Delete ⇒
        getExistenceDetailsFromDatabase(tableSchema,
                                        statement.getConnection,
                                        id) match {
          case (ExistenceDetails.ExistsWithoutVersion |
              ExistenceDetails.ExistsWithVersion(_)) ⇒
            throwConcurrentModificationException(id, modificationType)
          case ExistenceDetails.NonExisting ⇒ ()
        }
      case _ ⇒ ()
    }
  }

  private def checkConcurrentModification(
      id: Long,
      actualVersion: Long,
      expectedVersion: Long,
      modificationType: ModificationType): Unit = {
    if (actualVersion != expectedVersion)
      throwConcurrentModificationException(id, modificationType)
  }

  /**
   * Converts the id to an identifier only to name the object type in the message; the return type
   * Nothing lets callers use it in any branch.
   */
  private def throwConcurrentModificationException(
      id: Long,
      modificationType: ModificationType): Nothing = {
    val identifier = getCore.createDravivoIdentifier(id)

    throw new ConcurrentModificationException(
      "Object of type '" + identifier.getObjectType + "' with guid '" + identifier.toLong + "' " +
        "cannot be " + modificationType.modified + ", as it is modified by someone else"
    )
  }

  /**
   * The message is wrapped in a UserException of category Custom inside a ConnectionBusException.
   */
  private def handleNonExistentRecord(
      id: Long,
      modificationType: ModificationType): Nothing = {
    def throwConnectionBusException(
        id: Long,
        modificationType: ModificationType) = {
      val identifier = getCore.createDravivoIdentifier(id)

      throw new ConnectionBusException(new UserException(
        UserException.ExceptionCategory.Custom,
        "Object of type '" + identifier.getObjectType + "' with guid '" + identifier.toLong + "' " +
          "cannot be " + modificationType.modified + ", as it does not exist anymore"
      ))
    }

    throwConnectionBusException(id, modificationType)
  }

  /**
   * Selects the id plus either the version column or the literal -1 when optimistic locking is off
   * or the table has no version column. Reading -1 back gives ExistsWithoutVersion; any other
   * value gives ExistsWithVersion; no row gives NonExisting.
   */
  private def getExistenceDetailsFromDatabase(
      dataTableSchema: InternalDataTableSchema,
      connection: Connection,
      id: Long): ExistenceDetails.ExistenceDetails = {

    import ExistenceDetails._
    // The id column's store name is used both as the first selected column and in the WHERE
    // condition.
    val idLocation = new SelectorLocation(
      dataTableSchema.getColumnSchema(0).getDataStoreName)

    val versionColumn: SelectColumn = (if (config.enableOptimisticLocking) {
      Option(
        dataTableSchema.getColumnSchema("MxObjectVersion"))
    } else {
      None
    }).map { versionSchema =>
        new SelectorLocation(versionSchema.getDataStoreName)
      }
      .getOrElse(new ValueInt(-1))

    // The id is embedded as a literal rather than a parameter because a plain Statement is used
    // here.
    val selectQuery = new SelectQuery()
      .setSelectColumns(
        new SelectColumns(idLocation, versionColumn)
      )
      .setFrom(
        new FromClause(new FromLocation(dataTableSchema.getDataStoreName)))
      .setWhere(
        new WhereClause(
          new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL,
                        idLocation,
                        new ValueInt(id))))

    val selectSql: String = getQueryRenderer.render(selectQuery).toString

    // Using.resource closes the result set and then the statement, even when reading fails; only
    // the first row is inspected.
    Using.resource(connection.createStatement) { st ⇒
      Using.resource(st.executeQuery(selectSql)) { rs ⇒
        if (rs.next) rs.getLong(2) match {
          case -1L => ExistsWithoutVersion
          case existingVersion => ExistsWithVersion(existingVersion)
        } else NonExisting
      }
    }
  }

  /**
   * Runs all rows in one statement; recover handles only unique-violation SQLExceptions, and any
   * other failure stays a Failure that get rethrows.
   */
  private def executeWithUcViolationHandling(
      modificationType: ModificationType,
      rows: Seq[InternalDataRow],
      withStatement: (PreparedStatement => Unit) => Unit,
      doExecution: (Seq[InternalDataRow], PreparedStatement) => Unit): Unit = {
    val recover = recoverUniqueViolationException(modificationType, rows,
      withStatement, doExecution)

    Try(withStatement(doExecution(rows, _))).recover(recover).get
  }

  /**
   * Matches only SQLExceptions whose state and error code equal the mapper's unique-violation
   * pair. A batch failure either reruns each row separately or asks the mapper which row failed; a
   * non-batch failure is reported against the first row's id.
   */
  private def recoverUniqueViolationException(
      modificationType: ModificationType,
      rows: Seq[InternalDataRow],
      withStatement: (PreparedStatement => Unit) => Unit,
      doExecution: (Seq[InternalDataRow], PreparedStatement) => Unit): PartialFunction[Throwable, Unit] = {
    // A def, so rows.head is evaluated only when a non-batch violation is actually handled.
    def objectId = rows.head(0).asInstanceOf[Long]

    def getViolatingIdAndThrowException(e: BatchUpdateException) = {
      val maybeIdOfViolatedObject =
        // The mapper may map the failure to a row index; that row's primary key becomes the
        // reported id, otherwise the original exception is rethrown.
        getMapper.getRowIndexOfViolatingObject(e).map { x =>
          rows(x).getPrimaryKeyValue.asInstanceOf[Long]
        }
      maybeIdOfViolatedObject match {
        case Some(id) ⇒
          throwUniqueConstraintViolationException(e, id)
        case None ⇒ throw e
      }
    }

    // retries the rows one by one so the violating row can be identified
    def fallbackToPerRowExecution = {
      // Opens a new statement through withStatement, so the retry has its own connection handling
      // and a multi-row table is again wrapped in a transaction, since useTransaction was fixed by
      // the original row count.
      withStatement { statement ⇒
        def executePerRow(stmt: PreparedStatement, row: InternalDataRow) = {
          val oneRowList: Seq[InternalDataRow] = List(row)
          val recover = recoverUniqueViolationException(modificationType,
            oneRowList, withStatement, doExecution)

          // Each single-row run takes the executeUpdate path, so a violation arrives as a plain
          // SQLException and is reported with that row's id.
          Try(doExecution(oneRowList, stmt)).recover(recover).get
        }

        rows.foreach(executePerRow(statement, _))
      }
    }

    {
      case e: SQLException if isUniqueViolationException(e) ⇒
        e match {
          case e: BatchUpdateException ⇒
            if (getMapper.shouldFallbackToPerRowExecution(modificationType))
              fallbackToPerRowExecution
            else
              getViolatingIdAndThrowException(e)
          case _ ⇒
            throwUniqueConstraintViolationException(e, objectId)
        }
    }
  }

  /**
   * When a transaction is needed and auto-commit is on, it is switched off, committed after f
   * succeeds and restored; when it is already off, a savepoint is set and rolled back to on
   * failure. On failure no rollback is attempted if the driver reports the transaction as already
   * rolled back, and serialization failures become UpdateConflictException. The connection is
   * always closed and the statement unregistered, possibly with null values.
   */
  private def withPreparedStatement[A](request: InternalStoreRequest,
                                       useTransaction: Boolean,
                                       sql: String)(f: PreparedStatement => A): A =
    {
      var connection: Connection = null
      var statement: PreparedStatement = null
      var statementHolder: StatementHolder = null
      var savepoint: Option[Savepoint] = None
      var mustCommitTransaction = false
      try {
        connection = getConnection(request)
        if (useTransaction) {
          if (connection.getAutoCommit) {
            mustCommitTransaction = true
            connection.setAutoCommit(false)
          } else {
            savepoint = Option(connection.setSavepoint())
          }
        }
        statement = connection.prepareStatement(sql)
        statementHolder = registerStatement(statement, sql)

        // A timeout of zero or less leaves the driver's default in place.
        if (request.getQueryTimeout > 0)
          statement.setQueryTimeout(request.getQueryTimeout)

        val result = f(statement)
        if (mustCommitTransaction) {
          connection.commit()
          connection.setAutoCommit(true)
        }
        result
      } catch {
        case ex: Exception ⇒
          // Rolling back a transaction the database has already rolled back is skipped.
          if (!isTransactionRollbacked(ex)) {
            savepoint.foreach(connection.rollback)
            if (mustCommitTransaction) {
              connection.rollback()
              connection.setAutoCommit(true)
            }
          }
          // Checked even when no rollback was attempted, so a serialization failure is always
          // reported as an update conflict.
          if (isSerializationFailure(ex)) throw new UpdateConflictException(ex)
          else throw ex
      } finally {
        closeConnection(request, connection, statement)
        unregisterStatement(request.getExecutionContext, statementHolder)
      }
    }

  /**
    * Check if a given exception indicated that the transaction for the exception
    * is already rolled back.
    *
    * This may be a different condition than the `ex.getErrorCode` being listed
    * as rollbacked transaction error code.
    */
  private def isTransactionRollbacked(ex: Exception): Boolean = ex match {
    // Any SQLTransactionRollbackException counts regardless of its code; other SQLExceptions count
    // only when the mapper lists their error code.
    case _: SQLTransactionRollbackException ⇒
      true
    case ex: SQLException ⇒
      val errorCode = ex.getErrorCode
      getMapper.rollbackedTransactionErrorCodes.contains(errorCode)
    case _ ⇒
      false
  }

  /**
   * Both the SQL state and the error code must equal the mapper's unique-violation values.
   */
  private def isUniqueViolationException(sqlException: SQLException) = {
    val ucViolationState = getMapper.uniqueConstraintViolationState
    hasSqlState(sqlException, ucViolationState)
  }

  /**
   * The mapper's serialization-failure state is optional; when absent, nothing is treated as a
   * serialization failure.
   */
  final def isSerializationFailure(
      exception: Exception): Boolean = exception match {
    case e: SQLException ⇒
      getMapper.serializationFailureState.exists(hasSqlState(e, _))
    case _ ⇒
      false
  }

  /**
   * State and code are read through the mapper rather than straight from the exception, and both
   * must match.
   */
  private def hasSqlState(sqlException: SQLException, sqlState: SqlState) = {
    val mapper = getMapper
    mapper.sqlState(sqlException) == sqlState.state &&
      mapper.errorCode(sqlException) == sqlState.errorCode
  }

  private def throwUniqueConstraintViolationException(
      e: SQLException,
      currentObjectId: Long): Nothing = {
    // For a BatchUpdateException the chained next exception, when present, supplies the message;
    // otherwise the given exception's own message is used.
    val constraintException = Option(e)
      .filter(_.isInstanceOf[BatchUpdateException])
      .flatMap(a => Option(a.getNextException))
      .getOrElse(e)

    val errorMsg = SqlExceptionUtils.getDetailedExceptionMsg(
      "Duplicate column value violates its unique constraint: " + constraintException.getMessage,
      e)

    // The mapper derives the violation details from that message together with the id of the row
    // being reported.
    val ucViolationDetails = getMapper.toUniqueConstraintViolationDetails(
      constraintException.getMessage,
      currentObjectId)

    throw new UniqueConstraintViolationException(errorMsg,
                                                 ucViolationDetails)
  }

  /**
   * Outcome of re-reading a row after a zero or unknown count, consumed by handleResult.
   */
  private object ExistenceDetails {
    sealed trait ExistenceDetails
    case class ExistsWithVersion(version: Long) extends ExistenceDetails
    object ExistsWithoutVersion extends ExistenceDetails
    object NonExisting extends ExistenceDetails
  }

}

object JdbcDataStoreBase {

  /**
   * Null gives null; timestamps are formatted in UTC to the millisecond, and a new formatter per
   * call means no formatter instance is shared between threads.
   */
  def getStringValue(value: Any) =
    Option(value)
      .map {
        case tts: Timestamp =>
          val sdf = new SimpleDateFormat(LOG_DATE_FORMAT)
          sdf.setTimeZone(TimeZone.getTimeZone("UTC"))
          sdf.format(tts)
        case other =>
          other.toString
      }
      .orNull

  /**
   * Calendar is mutable, so each caller gets its own clone and the shared UTC instance is never
   * changed by a driver or caller.
   */
  def getUtcCalendar: Calendar =
    _utcCalendar.clone().asInstanceOf[Calendar]

  private val LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS"

  private val _utcCalendar: Calendar =
    Calendar.getInstance(TimeZone.getTimeZone("UTC"))

}

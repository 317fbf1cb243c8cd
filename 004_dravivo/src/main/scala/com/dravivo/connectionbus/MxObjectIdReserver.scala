/*
 * Reserves blocks of object identifiers for an entity by adding the requested amount to that
 * entity's sequence row and then reading the new value back within one transaction. The UPDATE and
 * SELECT SQL are rendered once at construction from the data store's mapping. reserveIds adds
 * retries, reserveIdsOnce picks how the timeout is enforced based on the DBMS type, and
 * reserveIdsWithTimeout does the JDBC work. The result is the sequence value after the increment.
 */
package com.dravivo.connectionbus

import java.sql.Connection

import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.connections.jdbc.{DbmsType, JdbcDataStore}
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.shared.util.GCAwareTimer

import scala.concurrent.duration.{FiniteDuration, _}
import scala.util.Using
import scala.util.control.NonFatal
import scala.concurrent.{ExecutionContext, Future}

class MxObjectIdReserver(dataStore: JdbcDataStore,
                         executor: java.util.concurrent.ExecutorService,
                         useNetworkTimeout: Boolean = true
                        ) {
  private val mc: MappingConstants = new MappingConstants(dataStore.getMapper)
  private val updateQueryTemplate: String = buildUpdateQueryTemplate(dataStore, mc)
  private val selectQueryTemplate: String = buildSelectQueryTemplate(dataStore, mc)
  /**
   * Runs the Future in reserveIdsInThreadPool; the same executor is also handed to
   * setNetworkTimeout.
   */
  implicit private val ec = ExecutionContext.fromExecutor(executor)

  private def buildUpdateQueryTemplate(dataStore: JdbcDataStore, mc: MappingConstants): String = {
    // UPDATE <entity identifier>
    // SET <object sequence> = <object sequence> + ?
    // WHERE <short id> = ?

    val updateQuery: UpdateQuery = new UpdateQuery(mc.getEntityIdentifier)
    val identifier = new SelectorLocation(mc.getEntityIdentifierObjectSequence)
    // Add the requested identifier count to the current sequence value
    val amountValue = new ValueUnknown()
    // Makes the placeholder be added to the current column value, giving SET sequence = sequence +
    // ?.
    amountValue.setOperatorType(SelectColumn.OperatorType.ADDITION)
    val group = new SelectColumnGroup()
    group.add(identifier)
    group.add(amountValue)
    updateQuery.addTerm(mc.getEntityIdentifierObjectSequence, group)

    val whereClause: WhereClause = new WhereClause
    whereClause.addItem(new WhereTerm(
      WhereTerm.WhereTermOperatorType.EQUAL,
      new SelectorLocation(mc.getEntityIdentifierShortId),
      ValueUnknown.getInstance)
    )
    updateQuery.setWhereClause(whereClause)

    // Placeholder order is amount first, then short id, which the setInt(1) and setShort(2) calls
    // rely on.
    dataStore.getQueryRenderer.render(updateQuery).toString
  }

  private def buildSelectQueryTemplate(dataStore: JdbcDataStore, mc: MappingConstants): String = {
    // SELECT <object sequence>
    // FROM <entity identifier>
    // WHERE <short id> = ?

    val selectQuery: SelectQuery = new SelectQuery
    selectQuery.setSelectColumns(new SelectColumns(new SelectorLocation(mc.getEntityIdentifierObjectSequence)))
    selectQuery.addFrom(mc.getEntityIdentifier)
    val whereTerm = new WhereTerm(
      WhereTerm.WhereTermOperatorType.EQUAL,
      new SelectorLocation(mc.getEntityIdentifierShortId),
      ValueUnknown.getInstance)
    selectQuery.addWhereTerm(whereTerm)

    dataStore.getQueryRenderer.render(selectQuery).toString
  }

  /**
   * retries counts extra attempts: with the default of 1, a first non-fatal failure triggers one
   * more call with 0 retries, and a failure there propagates because the guard no longer matches.
   */
  def reserveIds(entityId: Short,
                 amount: Int,
                 timeout: FiniteDuration,
                 retries: Int = 1,
                ): Long = {
    try {
      reserveIdsOnce(entityId, amount, timeout)
    }
    catch {
      case NonFatal(_) if retries > 0 =>
        reserveIds(entityId, amount, timeout, retries - 1)
    }
  }

  private def reserveIdsOnce(entityId: Short,
                             amount: Int,
                             timeout: FiniteDuration,
                            ): Long = {
    // A 0 ms timeout makes reserveIdsWithTimeout skip the network timeout entirely, so the timeout
    // argument is not enforced for HSQLDB.
    if (dataStore.getDbmsType == DbmsType.HSQLDB) {
      // For HSQLDB, use an in-thread reservation without networkTimeout nor separate threadpool
      reserveIdsWithTimeout(entityId, amount, 0.millis)
    }
    else if (this.useNetworkTimeout && !List(
      DbmsType.SAPHANA,
      DbmsType.MYSQL,
      DbmsType.ORACLE,
      DbmsType.SQLSERVER
    ).contains(dataStore.getDbmsType)) {
      // Reserve in the current thread, bounded by the network timeout on the connection
      reserveIdsWithTimeout(entityId, amount, timeout)
    }
    else {
      // Reached for SAP HANA, MySQL, Oracle and SQL Server, or for any DBMS when useNetworkTimeout
      // is false.
      reserveIdsInThreadPool(entityId, amount, timeout)
    }
  }

  private def reserveIdsInThreadPool(entityId: Short,
                                     amount: Int,
                                     timeout: FiniteDuration,
                                    ): Long = {
    // Use a reservation in a new thread without a connection timeout, but bounded by this
    // method awaiting the result.

    // Execute the reservation in the executor's thread pool
    val reserveFuture = Future {
      // The inner call gets 0 ms, so the connection has no network timeout and only the await
      // below limits the wait.
      reserveIdsWithTimeout(entityId, amount, 0.millis)
    }
    try {
      GCAwareTimer.await(reserveFuture, timeout.toMillis)
    }
    catch {
      // Every non-fatal failure from the await is reported with the timeout message, including a
      // SQL error raised inside the Future.
      case NonFatal(e) =>
        throw new ConnectionBusRuntimeException(
          s"Could not retrieve ids before timeout of ${timeout.toMillis}ms", e)
    }
  }

  private def reserveIdsWithTimeout(entityId: Short,
                                    amount: Int,
                                    timeout: FiniteDuration,
                                   ): Long = {
    // A def, so the message is built only when an error is raised.
    def reserveErrorMsg = s"Error occurred while reserving the next $amount object identifiers of entity $entityId."

    var conn: Connection = null
    try {
      // Stays 0 when the SELECT returns no row, which the check after the transaction treats as
      // failure.
      var newThreshold = 0L
      conn = dataStore.getConnection()
      val oldNetworkTimeout =
        // The 0 placeholder is never used for a restore, because the restore in the finally block
        // checks the same non-zero condition.
        if (timeout.toMillis == 0) {
          // No timeout given: do not acquire/restore the network timeout
          0
        } else {
          conn.getNetworkTimeout
        }
      try {
        if (timeout.toMillis != 0) {
          conn.setNetworkTimeout(this.executor, timeout.toMillis.toInt)
        }
        // Turns off auto-commit so the UPDATE and SELECT share one transaction and the SELECT
        // reads the value just incremented.
        conn.setAutoCommit(false)
        // The statements and the result set are closed whether or not the calls succeed.
        Using.resource(conn.prepareStatement(this.updateQueryTemplate)) { updateStmt =>
          updateStmt.setInt(1, amount)
          updateStmt.setShort(2, entityId)
          updateStmt.executeUpdate
        }

        Using.resource(conn.prepareStatement(this.selectQueryTemplate)) { selectStmt =>
          selectStmt.setShort(1, entityId)
          Using.resource(selectStmt.executeQuery) { resultSet =>
            if (resultSet.next) {
              newThreshold = resultSet.getLong(1)
            }
          }
        }
        // Commits the increment only after the read succeeded; if anything earlier throws, no
        // commit is issued here.
        conn.commit()
      } finally {
        // Restores the previous timeout only if one was set and the connection is still open.
        if (timeout.toMillis != 0 && !conn.isClosed) {
          // Restore network timeout on connection
          conn.setNetworkTimeout(this.executor, oldNetworkTimeout)
        }
      }
      // Closes the connection before the zero check, so the exception below does not leave it
      // open.
      this.dataStore.closeConnection(conn)
      // For example, an entity id with no sequence row yields 0 here and raises the error.
      if (newThreshold == 0) {
        throw new ConnectionBusRuntimeException(reserveErrorMsg)
      }
      newThreshold
    } catch {
      // Only SQLExceptions are caught here; the connection is closed before they are wrapped.
      case e: java.sql.SQLException =>
        if (conn != null) {
          // Release the failed connection
          dataStore.closeConnection(conn)
        }
        throw new ConnectionBusRuntimeException(reserveErrorMsg, e)
    }
  }
}

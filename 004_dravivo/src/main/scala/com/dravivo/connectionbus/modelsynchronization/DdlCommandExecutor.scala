/*
 * Runs a list of SQL DDL commands in order and reports a failure as a ConnectionBusException.
 * Commands marked shared run on one lazily opened connection with auto-commit off, which is
 * committed once after the last command and rolled back on any failure. Commands marked isolated
 * first reset the connection manager and then run on their own short-lived connection. A failing
 * optional command is logged as a warning and skipped, while a failing required command stops the
 * run. The public currentCommand field holds the command being run and is cleared to null when
 * execute finishes.
 */
package com.dravivo.connectionbus.modelsynchronization

import com.dravivo.basis.connectionbus.modelsynchronization.{CurrentSQLCommand, Isolated, SharedConnection}
import com.dravivo.basis.connectionbus.{ConnectionBusException, modelsynchronization}
import com.dravivo.connectionbus.connections.jdbc.implementations.db2.DB2DataStoreConfigurator
import com.dravivo.connectionbus.connections.jdbc.{ConnectionManager, DbmsType}
import com.dravivo.logging.ILogManager

import java.sql.{Connection, SQLException, Savepoint}
import java.util
import java.util.Objects
import scala.jdk.CollectionConverters._
import scala.util.Using

/**
  * Executes the given DDL commands on the database using the given connection manager.
  *
  * If the dbms supports DDL changes to be rolled back and no error occurs, then the DDL commands will be committed
  * when all commands are executed. If the database does not support rolling back DDL changes, the changes are committed
  * as the DDL commands are executed (auto-commit).
  *
  * If an exception occurs while executing a DDL command, the execution will be stopped. All the changes will be rolled
  * back when possible.
  */
class DdlCommandExecutor(connectionManager: ConnectionManager, logManager: ILogManager) {

  /** Logger to print the executed ddl query */
  private val logger = logManager.getLogNode("ConnectionBus_Validation")

  /**
    * Keeps track of the command which is being executed at the moment
    */
  var currentCommand: CurrentSQLCommand = _

  /**
    * Executes the given DDL commands on the database. See [[DdlCommandExecutor]] for details.
    *
    * @param ddlCommands the commands which will be executed
    */
  def execute(ddlCommands: util.List[modelsynchronization.SQLCommand]): Unit = {
    // A null list becomes an empty list, so nothing runs, no connection is opened and nothing is
    // committed.
    val ddlCommandsAsScala: List[modelsynchronization.SQLCommand] =
      Option(ddlCommands).map(c => c.asScala.toList).getOrElse(Nil)

    var maybeConnection: Option[Connection] = None
    // The shared connection is opened only when the first shared command needs it, so
    // maybeConnection also records whether a transaction is open.
    def connection: Connection = maybeConnection
      .getOrElse({
        val c: Connection = connectionManager.getConnection
        c.setAutoCommit(false)
        maybeConnection = Some(c)
        c
      })

    try {
      // Pairing with LazyList.from(1) numbers the commands from 1, so three commands are logged as
      // 1 of 3, 2 of 3 and 3 of 3.
      for ((command, commandIndex) <- ddlCommandsAsScala.zip(LazyList.from(1))) {
        currentCommand = new CurrentSQLCommand(commandIndex, command.getValue)
        logExecutingCommand(commandIndex, ddlCommandsAsScala.size, command)
        val parameterValues: Iterable[Any] = command.getParameters
        try {
          command.executionType match {
            // An isolated command after a shared connection has been opened fails at once. Its
            // ConnectionBusException is not an SQLException, so the outer catch rolls back and
            // rethrows it unchanged.
            case Isolated if maybeConnection.isDefined => failIsolatedCommand()
            // Until the first shared command, isolated commands run with no open transaction, so
            // each one takes effect on its own.
            case Isolated => executeIsolated(command, parameterValues)
            case SharedConnection => executeCommandAtomically(connection, command, parameterValues)
            case other =>
              throw new ConnectionBusException(s"Encountered unexpected DDL command execution type: $other")
          }
        } catch {
          // Only SQLExceptions are checked against the optional flag; a failing optional command
          // is skipped and the loop continues.
          case e: SQLException =>
            if (command.isOptional) {
              logWarningForCommandExecutionException(command.getValue, e)
            } else {
              throw DdlExecutionException(command.getValue, e)
            }
        }
      }
      // The commit happens only if a shared command opened the connection, and only after every
      // command has run.
      maybeConnection.foreach(_.commit())
    } catch {
      // Wrapped and raw SQL failures are rolled back first and then turned into a
      // ConnectionBusException with a readable message.
      case executionException @ (_: DdlExecutionException | _: SQLException) =>
        maybeConnection.foreach(rollback)
        handleCommandExecutionException(executionException)
      case other: Throwable =>
        maybeConnection.foreach(rollback)
        throw other
    } finally {
      // Closing happens on success and on failure alike, and only for a connection that was
      // actually opened.
      maybeConnection.foreach(closeConnection)
      currentCommand = null
    }
  }

  private def failIsolatedCommand(): Nothing = {
    throw new ConnectionBusException(
      "There are already other connections to the database. This command requires a connection which is the " +
        "only connection to the database."
    )
  }

  private def executeIsolated(command: modelsynchronization.SQLCommand, parameterValues: Iterable[Any]): Unit = {
    connectionManager.reset()
    Using.resource(connectionManager.getConnection) { connection =>
      executeCommandWithConnection(connection, command, parameterValues)
    }
  }

  /* Execute the command by using a Savepoint if appropriate. */
  private def executeCommandAtomically(
      connection: Connection,
      command: modelsynchronization.SQLCommand,
      parameterValues: Iterable[Any]
  ): Unit = {
    // On PostgreSQL, a failed statement aborts the surrounding transaction. A savepoint lets a
    // skipped optional command be undone without losing the earlier work.
    val requiresSavepoint: Boolean = dbmsType.contains(DbmsType.POSTGRESQL)
    val maybeSavepoint: Option[Savepoint] =
      // A savepoint is set only for optional commands, because a failing required command ends the
      // whole run anyway.
      Option.when(command.isOptional && requiresSavepoint)(connection.setSavepoint())

    try {
      executeCommandWithConnection(connection, command, parameterValues)
      maybeSavepoint.foreach(connection.releaseSavepoint)
    } catch {
      case sqe: SQLException =>
        // Rolling back to the savepoint keeps the transaction usable. The error is still rethrown
        // so that execute logs the warning.
        maybeSavepoint.foreach(connection.rollback)
        throw sqe
    }
  }

  private def executeCommandWithConnection(
      connection: Connection,
      command: modelsynchronization.SQLCommand,
      parameterValues: Iterable[Any]
  ): Unit = {
    // DB2 reports an already existing index with a matching definition as a warning instead of an error
    def hasIndexCreationWarning(statement: java.sql.Statement): Boolean = {
      Option(statement.getWarnings)
        .exists(w => {
          // Only the first warning returned by getWarnings is checked.
          w.getErrorCode == 605 && Objects.equals(w.getSQLState, "01550")
        })
    }

    def ensureIndexCreation(statement: java.sql.Statement): Unit = {
      // The check runs only for a DB2 configurator and only on the unparameterised path. Turning
      // the warning into an SQLException sends it through the normal rule: skipped with a warning
      // if optional, otherwise fatal.
      if (
        connectionManager.getConfigurator.isInstanceOf[DB2DataStoreConfigurator]
        && hasIndexCreationWarning(statement)
      ) {
        // @formatter:off
        throw new SQLException("The index was not created because an index with a matching definition already exists.", "01550", 605);
        // @formatter:on
      }
    }

    if (parameterValues.isEmpty) {
      Using.resource(connection.createStatement()) { stmt =>
        stmt.execute(command.getValue)
        ensureIndexCreation(stmt)
      }
    } else {
      Using.resource(connection.prepareStatement(command.getValue)) { pstmt =>
        // JDBC parameter positions start at 1, so the element at index 0 is bound to position 1.
        for ((v, i) <- parameterValues.zipWithIndex) {
          v match {
            case value: java.sql.Timestamp => pstmt.setTimestamp(i + 1, value)
            case _                         => pstmt.setObject(i + 1, v)
          }
        }
        pstmt.execute()
      }
    }
  }

  /**
   * A failed rollback is only logged, so the exception that caused it keeps propagating.
   */
  private def rollback(connection: Connection): Unit =
    try {
      connection.rollback()
    } catch {
      case re: Exception =>
        logger.error(s"Exception occurred, but rollback also not succeeded: ${re.getLocalizedMessage}")
    }

  private def closeConnection(connection: Connection): Unit =
    try {
      // Auto-commit is switched back on before closing because it was turned off when the
      // connection was opened.
      connection.setAutoCommit(true)
      connection.close()
    } catch {
      case e: Exception =>
        logger.error(s"Error occurred on closing database connection: ${e.getLocalizedMessage}")
    }

  private def logExecutingCommand(
      commandIndex: Int,
      count: Int,
      command: modelsynchronization.SQLCommand
  ): Unit = {
    // The guard skips building the message string when debug logging is off.
    if (logger.isDebugEnabled) {
      logger.debug(s"Executing command $commandIndex of $count  - $command")
    }
  }

  private def logWarningForCommandExecutionException(command: String, sqe: SQLException): Unit = {
    val errorMsg =
      s"""${createErrorMessage(command, sqe)}
         |
         |This error will be ignored
         |""".stripMargin
    logger.warn(errorMsg, sqe)
  }

  /**
   * The result type Nothing means each branch throws, so callers never continue past this call.
   */
  private def handleCommandExecutionException(executionException: Throwable): Nothing = {
    executionException match {
      case DdlExecutionException(command, sqe) =>
        val endOfMessage =
          // The message says the changes were rolled back only for PostgreSQL and SQL Server. For
          // other DBMSs it advises a restore from backup.
          if (rollbackIsSupported) "All changes are rolled back."
          else
            """Successful changes were not rolled back.
                 |We advise you to restore the database from a backup before trying to synchronize again.""".stripMargin

        val errorMsg =
          s"""${createErrorMessage(command, sqe)}
                          |
                          |$endOfMessage""".stripMargin
        throw new ConnectionBusException(errorMsg, sqe)
      case sqe: SQLException =>
        throw new ConnectionBusException(sqe)
      case other =>
        throw other
    }
  }

  private def rollbackIsSupported: Boolean =
    // If no DBMS type is configured, rollback counts as unsupported.
    dbmsType.exists(List(DbmsType.POSTGRESQL, DbmsType.SQLSERVER).contains)

  private def dbmsType: Option[DbmsType] =
    connectionManager.getConfigurator.getConfiguration.dbmsType

  private def createErrorMessage(command: String, sqe: SQLException): String = {
    // Each chained SQLException adds one line with its state and code. Other throwables map to
    // empty strings, which the filter then drops.
    def generateLogMsgForNextExceptions(throwables: List[Throwable]): String = {
      throwables
        .map({
          case sqe: SQLException => s"Caused by: (SQL State: ${sqe.getSQLState}, Error Code: ${sqe.getErrorCode})"
          case _                 => ""
        })
        .filter(_.nonEmpty)
        .mkString("\n")
    }

    // @formatter:off
    s"""Error (SQL State: ${sqe.getSQLState}, Error Code: ${sqe.getErrorCode}) on executing:
       |
       |$command
       |
       |
       |${generateLogMsgForNextExceptions(sqe.iterator().asScala.toList.tail)}""".stripMargin
    // @formatter:on
  }

}

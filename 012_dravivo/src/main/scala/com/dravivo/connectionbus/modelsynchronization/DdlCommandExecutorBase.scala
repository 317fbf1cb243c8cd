/*
 * Runs a list of DDL commands in order and sends each one to isolated execution, to a super
 * connection, or to one shared connection that is opened with auto-commit off only when first
 * needed. Subclasses supply the actual execution, the progress logging and the error text.
 * currentCommand holds the 1-based position and SQL text of the running command and is reset to
 * null afterwards. On an SQLException the error text is recorded, the shared connection is rolled
 * back and the exception is rethrown; the connection is closed in every case.
 */
package com.dravivo.connectionbus.modelsynchronization

import java.sql.{Connection, SQLException}

import com.dravivo.basis.connectionbus.modelsynchronization.{CurrentSQLCommand, SQLCommand}
import com.dravivo.connectionbus.connections.jdbc.ConnectionManager
import com.dravivo.logging.ILogManager

import scala.collection.JavaConverters._

abstract class DdlCommandExecutorBase(connectionManager: ConnectionManager, logManager: ILogManager) {

  protected val logger = logManager.getLogNode("ConnectionBus_Validation")
  /**
   * Null whenever executeDdlCommands is not running, since it is cleared in that method's finally
   * block.
   */
  private var _currentCommand: CurrentSQLCommand = _

  protected def logExecutingCommand(commandIndex: Int, count: Int, command: SQLCommand): Unit

  protected def executeIsolated(command: SQLCommand, parameterValues: java.util.List[Any], hasParameters: Boolean, alreadyConnected: Boolean): Unit

  @throws[java.sql.SQLException]
  protected def executeWithSuperconnection(command: SQLCommand, parameterValues: java.util.List[Any], hasParameters: Boolean): Unit
  
  @throws[java.sql.SQLException]
  protected def execute(connection: Connection, command: SQLCommand, parameterValues: java.util.List[Any]): Unit

  protected def appendErrorText(errorBuilder: StringBuilder, command: SQLCommand): Unit

  private def currentCommand_=(command: CurrentSQLCommand): Unit = _currentCommand = command

  def currentCommand = _currentCommand

  /**
   * Logs and swallows a rollback failure so the original SQLException is the one the caller sees.
   */
  protected def rollback(connection: Connection) {
    if (connection != null) {
      try {
        connection.rollback()
      }
      catch {
        case re: Exception => {
          logger.error("Exception occurred, but rollback also not succeeded: " + re.getLocalizedMessage)
        }
      }
    }
  }

  protected def closeConnection(connection: Connection) {
    if (connection != null) {
      try {
        // Turns auto-commit back on before closing, undoing the setting made when the shared
        // connection was opened.
        connection.setAutoCommit(true)
        connection.close()
      }
      catch {
        case e: Exception => {
          logger.error("Error occurred on closing database connection: " + e.getLocalizedMessage)
        }
      }
    }
  }

  @throws[SQLException]
  private def hasIndexCreationWarning(statement: java.sql.Statement): Boolean = {
    // getWarnings may return null, which Option turns into false; only the first warning in the
    // chain is checked.
    Option(statement.getWarnings()).exists(warning => warning.getErrorCode() == 605 && warning.getSQLState == "01550")
  }

  @throws[SQLException]
  protected[modelsynchronization] def executeDdlCommands(ddlCommands: java.util.List[SQLCommand], errorBuilder: StringBuilder) {
    // Stays None if every command is isolated or uses the super connection, so orNull hands null
    // to rollback and closeConnection, which both skip null.
    var maybeConnection: Option[Connection] = None
    try {
      for ((command, index) <- ddlCommands.asScala.zipWithIndex) {
        this.currentCommand = new CurrentSQLCommand(index + 1, command.getValue())
        logExecutingCommand(index + 1, ddlCommands.size(), command)
        val parameterValues = command.getParameters.asJava
        val hasParameters = !parameterValues.isEmpty
        try {
          if (command.mustExecuteIsolated()) {
            // Tells the subclass whether the shared connection is already open.
            executeIsolated(command, parameterValues, hasParameters, maybeConnection.isDefined)
          } else if (command.useSuperConnection()) {
            executeWithSuperconnection(command, parameterValues, hasParameters)
          } else {
            val connection = maybeConnection.getOrElse {
                val c = connectionManager.getConnection
                c.setAutoCommit(false)
                maybeConnection = Some(c)
                c
              }
            if (hasParameters) {
              execute(connection, command, parameterValues)
            }
            else {
              val statement = connection.createStatement()
              try {
                statement.execute(command.getValue)
                // A warning with code 605 and state 01550 is escalated to an SQLException carrying
                // the same code and state, so it aborts the run like any other failure.
                if (hasIndexCreationWarning(statement))
                  throw new SQLException("The index was not created because an index with a matching definition already exists.", "01550", 605)
              }
              finally {
                statement.close()
              }
            }
            // A mid-run commit means a later rollback only undoes the commands after this one.
            if (command.mustCommit) {
              connection.commit()
            }
          }
        }
        catch {
          case sqe: SQLException => {
            // Error text is appended before rethrowing; the outer catch then rolls back.
            appendErrorText(errorBuilder, command)
            throw sqe
          }
        }
      }
      // The shared connection is committed only after every command has succeeded.
      maybeConnection.foreach(_.commit())
    }
    catch {
      case sqe: SQLException => {
        rollback(maybeConnection.orNull)
        throw sqe
      }
    }
    finally {
      closeConnection(maybeConnection.orNull)
      this.currentCommand = null
    }
  }
}

/*
 * Wraps another DataSource so that only the no-argument getConnection runs inside the log
 * manager's per-thread suppression; every other method, including the credentialed overload,
 * forwards unchanged to the wrapped instance.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb

import com.dravivo.logging.{ILogManager, LogLevel}

import java.io.PrintWriter
import java.sql.Connection
import java.util.logging.Logger
import javax.sql.DataSource

class NonLoggingDataSource(dataSource: DataSource, logManager: ILogManager) extends DataSource {

  // Log messages of the current thread are suppressed while the connection is opened
  override def getConnection(): Connection = {
    logManager.suppressLogMessagesInThreadBelow(LogLevel.NONE, () => dataSource.getConnection)
  }

  /**
   * Unlike the no-argument overload, this call is not wrapped in suppression, so anything logged
   * while opening a connection with explicit credentials still comes through.
   */
  override def getConnection(username: String, password: String): Connection = dataSource.getConnection(username, password)

  override def getLogWriter(): PrintWriter = dataSource.getLogWriter

  override def setLogWriter(out: PrintWriter): Unit = dataSource.setLogWriter(out)

  override def setLoginTimeout(seconds: Int): Unit = dataSource.setLoginTimeout(seconds)

  override def getLoginTimeout(): Int = dataSource.getLoginTimeout

  override def getParentLogger(): Logger = dataSource.getParentLogger

  override def unwrap[T](iface: Class[T]): T = dataSource.unwrap(iface)

  override def isWrapperFor(iface: Class[_]): Boolean = dataSource.isWrapperFor(iface)
}

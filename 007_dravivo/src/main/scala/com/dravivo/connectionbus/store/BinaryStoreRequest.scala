/*
 * Describes storing a binary stream into the named primitive of a parent object. The auxiliary
 * constructor wraps the stream in a FixedInputStream when a length is given and uses the stream
 * unchanged for None. Connection, timeout and execution context are set by the caller after
 * construction. Because they are not constructor fields, case-class equality and copy ignore them.
 * The object-list and store-type members throw, and no transaction is requested.
 */
package com.dravivo.connectionbus.store

import java.io.InputStream
import java.sql.Connection
import java.util

import com.dravivo.basis.connectionbus.requests.StoreType
import com.dravivo.connectionbus.data.FixedInputStream
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject

case class BinaryStoreRequest(parentObject: IDravivoObject, primitiveName: String, inputStream: InputStream) extends InternalStoreRequest {
  def this(parentObject: IDravivoObject, primitiveName: String, inputStream: InputStream, length: Option[Long]) =
    this(parentObject, primitiveName, length.fold(inputStream)(new FixedInputStream(inputStream, _)))

  /**
   * Until their setters run, these hold null, null and 0.
   */
  private var executionContext: ExecutionContext = _
  private var connection: Connection = _
  private var queryTimeout: Int = _

  override def getConnection: Connection = connection

  override def setConnection(connection: Connection): Unit = this.connection = connection

  override def getQueryTimeout: Int = queryTimeout

  override def setQueryTimeout(queryTimeout: Int): Unit = this.queryTimeout = queryTimeout

  override def getExecutionContext: ExecutionContext = executionContext

  override def setExecutionContext(executionContext: ExecutionContext): Unit = this.executionContext = executionContext

  override def mustUseTransaction: Boolean = false

  override def addObject(dravivoObject: IDravivoObject): Unit = throw new UnsupportedOperationException

  override def getObjects: util.List[IDravivoObject] = throw new UnsupportedOperationException

  override def getStoreType: StoreType = throw new UnsupportedOperationException
}

/*
 * Holds a mutable request that collects objects to store for one store type, together with the
 * settings used to run it: transaction flag, connection, execution context, query timeout and an
 * optional data table. Setters wrap nullable arguments in Option, and the Java-facing getters turn
 * an unset value back into null. toString gives a one-line summary, and toTraceString lists each
 * object id.
 */
package com.dravivo.connectionbus.store

import java.sql.Connection
import java.util

import com.dravivo.basis.connectionbus.requests.StoreType
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.jdk.CollectionConverters.ListHasAsScala

class ObjectStoreRequest(val storeType: StoreType) extends InternalStoreRequest {

  /**
   * Objects keep their insertion order, and duplicates are kept; getObjects hands out this same
   * list, so changes by callers show up here.
   */
  private val objects: util.ArrayList[IDravivoObject] = new util.ArrayList[IDravivoObject]
  private var dataTable: Option[IDataTable] = None
  private var useTransaction: Boolean = false
  private var executionContext: Option[ExecutionContext] = None
  private var connection: Option[Connection] = None
  /**
   * Stays 0 until setQueryTimeout is called, and no range check is applied.
   */
  private var queryTimeout: Int = 0

  override def getStoreType: StoreType = storeType

  override def addObject(dravivoObject: IDravivoObject): Unit = {
    objects.add(dravivoObject)
  }

  override def getObjects: util.List[IDravivoObject] = objects

  override def toString: String = {
    val objectTypes: String =
      if (objects == null) ""
      else { objects.asScala.map(_.getType).distinct.mkString(" Object types: [", ",", "]") }
    s"${this.getClass.getSimpleName} type: ${storeType}, size: ${objects.size()} object(s)${objectTypes}"
  }

  def toTraceString: String = {
    val objectIds = if (objects == null) ""
    else { objects.asScala.map(o => s"\t${o.getId}${System.lineSeparator}").mkString }
    s"${this.getClass.getSimpleName} (type = ${getStoreType})${System.lineSeparator}" +
    s"{${System.lineSeparator}" +
    s"${objectIds}}"
  }

  override def mustUseTransaction: Boolean = useTransaction

  def setMustUseTransaction(mustUseTransaction: Boolean): Unit = {
    this.useTransaction = mustUseTransaction
  }

  /**
   * Returns null both when no connection was set and after setConnection(null), because
   * Option(null) is None.
   */
  override def getConnection: Connection = connection.orNull

  override def setConnection(connection: Connection): Unit = {
    this.connection = Option(connection)
  }

  def getDataTable: Option[IDataTable] = dataTable

  def setDataTable(dataTable: IDataTable): Unit = {
    this.dataTable = Option(dataTable)
  }

  override def getQueryTimeout: Int = queryTimeout

  override def setQueryTimeout(queryTimeout: Int): Unit = {
    this.queryTimeout = queryTimeout
  }

  override def getExecutionContext: ExecutionContext = {
    executionContext.orNull
  }

  override def setExecutionContext(executionContext: ExecutionContext): Unit = {
    this.executionContext = Option(executionContext)
  }
}

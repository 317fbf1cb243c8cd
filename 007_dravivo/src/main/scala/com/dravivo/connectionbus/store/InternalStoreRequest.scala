/*
 * Extends the store request with what the entity storer needs: the store type, a JDBC connection
 * it may commit, roll back and clear, a transaction requirement flag, a query timeout and the
 * execution context.
 */
package com.dravivo.connectionbus.store

import java.sql.Connection

import com.dravivo.basis.connectionbus.requests.StoreType
import com.dravivo.basis.connectionbus.requests.types.StoreRequest
import com.dravivo.datastorage.ExecutionContext

trait InternalStoreRequest extends StoreRequest {
  def getStoreType : StoreType

  def getConnection : Connection

  def setConnection(connection: Connection) : Unit

  def mustUseTransaction : Boolean

  def getQueryTimeout : Int

  def setQueryTimeout(queryTimeout: Int) : Unit

  def getExecutionContext : ExecutionContext

  def setExecutionContext(executionContext: ExecutionContext) : Unit
}

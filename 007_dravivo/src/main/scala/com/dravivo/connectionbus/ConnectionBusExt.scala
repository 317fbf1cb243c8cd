/*
 * Abstract set of database operations that an implementation supplies: committing a transaction
 * context, running built queries into rows, answering internal get requests, creating retrieval
 * and meta-association schemas and XPath text requests, converting Select plans to SelectQuery,
 * and running code against a JDBC connection.
 */
package com.dravivo.connectionbus

import java.sql.Connection
import java.util.function.Function

import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.connectionbus.retrieve.{
  InternalGetRequest,
  InternalMetaAssociationSchema,
  InternalRetrievalSchema
}
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.datastorage.{ ExecutionContext, QueryBuilder, Row, TransactionContext }
import com.dravivo.basis.connectionbus.requests.types.{XPathTextGetRequest => IXPathTextGetRequest}
import com.dravivo.systemwideinterfaces.core.IContext

trait ConnectionBusExt {

  def commit(transactionContext: TransactionContext): Unit

  def execute(queryBuilder: QueryBuilder): List[Row]

  def doRequest(request: InternalGetRequest): Option[DataTable]

  def createRetrievalSchema: InternalRetrievalSchema

  def createMetaAssociationSchema(
      metaAssociationName: String,
      schema: RetrievalSchema
  ): InternalMetaAssociationSchema

  def createXPathTextGetRequest: IXPathTextGetRequest

  def createLimitedXPathTextGetRequest: IXPathTextGetRequest

  def convertToSelectQuery(select: Select): SelectQuery

  /**
   * Hands a java.sql.Connection to the given function and returns its result of type A; the
   * execution context is optional, so callers without one pass None.
   */
  def executeWithConnection[A](
      executionContext: Option[ExecutionContext],
      function: Function[Connection, A]
  ): A

  /** Create execution context wrapper instance.
    */
  def createExecutionContext(context: IContext): ExecutionContext

}

/*
 * Defines the single entry point through which callers reach storage. Transaction commits and
 * built queries run directly. Get requests are assembled from the schema and request objects this
 * trait creates, then answered as data sets. OQL selects are converted to logical plans under a
 * given time zone.
 */
package com.dravivo.connectionbus

import java.util.TimeZone

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.datastorage.query.plans.logical.Select
import com.dravivo.datastorage.{QueryBuilder, Row, TransactionContext}
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet
import com.dravivo.systemwideinterfaces.connectionbus.requests._
// Requests
import com.dravivo.systemwideinterfaces.connectionbus.requests.types._

trait ConnectionBus {
  def commit(transactionContext: TransactionContext): Unit

  def execute(queryBuilder: QueryBuilder): List[Row]

  def doRequest(request: IGetRequest): IDataSet

  def createRetrievalSchema: IRetrievalSchema

  def createMetaAssociationSchema(metaAssociationName: String, schema: IRetrievalSchema): IMetaAssociationSchema

  def createXPathTextGetRequest: IXPathTextGetRequest

  def convertToSelect(selectQuery: SelectQuery, timeZone: TimeZone): Select
}

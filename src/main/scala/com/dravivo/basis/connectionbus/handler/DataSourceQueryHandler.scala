package com.dravivo.basis.connectionbus.handler

import scala.concurrent.duration.Deadline

import com.dravivo.basis.connectionbus.data.DataQueryResult
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.datastorage.query.QueryDef

/**
 * Answers queries on entities whose data lives outside the database (a remote data source).
 * The connection bus picks the handler by its name, which entities give as their source.
 */
trait DataSourceQueryHandler {

  def name: String

  def handle(deadline: Option[Deadline], executionContext: ExecutionContext, queryDef: QueryDef): DataQueryResult
}

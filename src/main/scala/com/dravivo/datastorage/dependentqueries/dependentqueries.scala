package com.dravivo.datastorage.dependentqueries

import java.util.TimeZone

import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.datastorage.exception.DravivoDataStorageRuntimeException

/**
 * The role a query plays in a retrieve.
 */
object QueryExpressionType extends Enumeration {
  type QueryExpressionType = Value

  /** The main query of a retrieve. */
  val GenericQuery: QueryExpressionType = Value

  /** Selects the (parent, child) id pairs of an association. */
  val AssociationIdQuery: QueryExpressionType = Value

  /** Retrieves the associated objects of an association. */
  val AssociationObjectQuery: QueryExpressionType = Value

  /** Computes aggregates or the count over the main query. */
  val AggregationQuery: QueryExpressionType = Value
}

/**
 * Options of a retrieve that shape the generated queries.
 *
 * @param resultType       objects (ENTITY) or plain values (RAW)
 * @param createCountQuery whether a count query is generated
 * @param timeZone         the time zone of the session, used for date parts and date values
 * @param fromXPath        whether the query came from an XPath
 */
final case class QueryOptions(resultType: ResultType,
                              createCountQuery: Boolean,
                              timeZone: TimeZone,
                              fromXPath: Boolean)

object QueryOptions {
  val default: QueryOptions = QueryOptions(ResultType.ENTITY, createCountQuery = false, TimeZone.getTimeZone("UTC"), fromXPath = false)
}

/**
 * The retrieval schema of a request does not fit the query or the model.
 */
class QuerySchemaValidationException(val message: String, cause: Throwable = null)
  extends DravivoDataStorageRuntimeException(message, cause)

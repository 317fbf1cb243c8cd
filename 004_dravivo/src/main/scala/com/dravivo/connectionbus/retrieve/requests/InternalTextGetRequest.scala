/*
 * Stores a text request's query and parameter map. Copying first tags the source's execution
 * context with an id derived from the query text, then runs the generic request copy, so equal
 * query texts share one query context.
 */
package com.dravivo.connectionbus.retrieve.requests

import java.util.UUID

import com.dravivo.connectionbus.retrieve.parameters.ParameterMap
import com.dravivo.connectionbus.retrieve.{InternalGetRequest, InternalRetrievalSchema}
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap
import com.dravivo.basis.connectionbus.requests.types.{TextGetRequest => ITextGetRequest}

object InternalTextGetRequest {
  def copy(source: InternalTextGetRequest, destination: InternalGetRequest): Unit = {
    // Needs a non-null query. Source is updated first, so the generic copy sees the tagged
    // context.
    val executionContext: ExecutionContext = copyOfExecutionContextWithQueryContext(source.getQuery, source.getExecutionContext)
    source.setExecutionContext(executionContext)

    InternalGetRequest.copy(source, destination)
  }

  // Derives a stable query context id from the query text
  private def copyOfExecutionContextWithQueryContext(query: String, executionContext: ExecutionContext): ExecutionContext = {
    // Name-based UUIDs are deterministic: equal query bytes give equal ids.
    val uuid: String = UUID.nameUUIDFromBytes(query.getBytes).toString()
    executionContext.withQueryContext(uuid)
  }
}

abstract class InternalTextGetRequest extends InternalGetRequest with ITextGetRequest {
  /**
   * None means unset; the getters turn it into null, and setting null clears it.
   */
  private var query = Option.empty[String]
  private var parameters = Option.empty[IParameterMap]

  override def getQuery(): String = query.orNull

  override def setQuery(query: String): Unit = this.query = Option(query)

  override def getParameters(): IParameterMap = parameters.orNull

  override def setParameters(parameterMap: IParameterMap): Unit = parameters = Option(parameterMap)

  override def createParameterMap(): ParameterMap = new ParameterMap

  override def toString(): String = {
    val schema: Option[InternalRetrievalSchema] = Option(getRetrievalSchema)
    // -1 marks a missing schema, and offset and amount show only when positive; e.g. depth 2,
    // offset 10, amount 0 gives '(depth = 2, offset = 10)'.
    val depth: Int = schema.fold(-1)(_.getAssociationDepth)
    val offset: String = schema.map(_.getOffset).filter(_ > 0).fold("")(n => s", offset = $n")
    val amount: String = schema.map(_.getAmount).filter(_ > 0).fold("")(n => s", amount = $n")

    s"${getClass.getSimpleName} (depth = $depth$offset$amount): ${query.getOrElse("").replace("\n", " ")}"
  }
}

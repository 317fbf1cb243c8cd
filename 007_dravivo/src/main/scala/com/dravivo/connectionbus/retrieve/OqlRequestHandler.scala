/*
 * Turns an internal OQL get request into a query request. It builds role options and a token
 * resolver and hands the parsed query, retrieval schema, security and query options to the shared
 * query handler. A successful result is wrapped with the request's deadline and a new legacy
 * converter. A Mixed query type raises RemoteSourceRetrievalException, and any other failure
 * yields None. The implicit helper derives security options, query options and deadline from the
 * request.
 */
package com.dravivo.connectionbus.retrieve

import com.dravivo.basis.connectionbus.TokenValueResolver
import com.dravivo.connectionbus.retrieve.query._
import com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery.FromParameterMap
import com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery.ToLegacyOqlConverter
import com.dravivo.connectionbus.retrieve.requests.InternalOqlGetRequest
import com.dravivo.connectionbus.{ConnectionBusImpl, ConnectionBusRuntimeException}
import com.dravivo.datastorage.accessrules.{SecurityOptions, UserRoleOptions}
import com.dravivo.datastorage.dependentqueries.{
  QueryExpressionType,
  QueryOptions,
  QuerySchemaValidationException
}
import com.dravivo.datastorage.handler.QueryType
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.model.Model.ModelEntitySource
import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.logging.ILogManager
import com.dravivo.systemwideinterfaces.core.IContext

import java.util.Date
import java.util.TimeZone
import scala.concurrent.duration.DurationInt
import scala.jdk.CollectionConverters._

class OqlRequestHandler(cb: ConnectionBusImpl,
                        model: Model,
                        logManager: ILogManager) {

  private val newQueryHandlerLogNode =
    logManager.getLogNode("DataStorage_QueryHandling")
  /**
   * Created once per handler and used for every request it handles.
   */
  private val queryHandler = cb.createQueryHandler(newQueryHandlerLogNode)

  def handleRequest(context: IContext,
                    request: InternalOqlGetRequest): Option[QueryRequest] = {

    // With security disabled the default options are used; otherwise the session's role names are
    // taken, and the second flag is true only when the context is not sudo.
    val userRoleOptions =
      if (request.isSecurityDisabled)
        UserRoleOptions()
      else
        UserRoleOptions(
          context.getSession.getUserRolesNames.asScala.toSet,
          !context.isSudo
        )

    // A new resolver bound to the current time is made for each request and reused in the
    // resulting query request.
    val tokenResolver =
      cb.getTokenResolverCreator.createTokenValueResolver(context, new Date())

    doQueryHandling(context, request, userRoleOptions, tokenResolver, model) match {
      case Right(qr)                     => Some(qr)
      // noMixedSources always throws, so this case never yields a value.
      case Left(mixed: QueryType.Mixed)  => noMixedSources(mixed.sources)
      case _                             => None
    }
  }

  /**
   * The inferred result type is Nothing, which lets the call stand in the Option match.
   */
  private def noMixedSources(sources: Seq[ModelEntitySource]) = {
    throw new RemoteSourceRetrievalException(
      s"Attempted to retrieve remote sources $sources. Mixed source retrieval is currently not supported"
    )
  }

  /**
   * Null mapper or DBMS type values become None through Option.
   */
  private def createToLegacyConverter(): ToLegacyOqlConverter =
    new ToLegacyOqlConverter(cb.getDataStore.getDomainModelUtil,
                             Option(cb.getDataStore.getMapper),
                             Option(cb.getDataStore.getDbmsType))

  /**
   * Falls back to UTC when the session has no time zone.
   */
  private def toTimeZone(context: IContext): TimeZone =
    Option(context.getSession.getTimeZone)
      .getOrElse(TimeZone.getTimeZone("UTC"))

  private def doQueryHandling(context: IContext,
                              request: InternalOqlGetRequest,
                              userRoleOptions: UserRoleOptions,
                              tokenValueResolver: TokenValueResolver,
                              model: Model): Either[QueryType, QueryRequest] = {
    // Only analysis and schema validation errors are wrapped as ConnectionBusRuntimeException; any
    // other exception propagates unchanged.
    try {
      queryHandler
        .doCachedHandling(
          tokenValueResolver,
          request.getParsedQuery.query,
          Option(request.getRetrievalSchema),
          userRoleOptions,
          request.getSecurityOptions,
          request.getQueryOptions(context),
          model,
          FromParameterMap(request.getParsedQuery.parameterMap)
        )
        .map(
          queryDef =>
            QueryDefQueryRequest(
              queryDef,
              request.getDeadLine,
              tokenValueResolver,
              createToLegacyConverter(),
              Option(request.getRetrievalSchema),
              QueryExpressionType.GenericQuery,
              None
          ))
    } catch {
      case ae: AnalysisException =>
        throw new ConnectionBusRuntimeException(ae.getMessage, ae)
      case qsve: QuerySchemaValidationException =>
        throw new ConnectionBusRuntimeException(qsve.message, qsve)
    }
  }

  /**
   * Declared inside the handler so that its methods can read cb and toTimeZone; doQueryHandling
   * gets the extra request methods from it.
   */
  implicit class InternalOqlGetRequestHelper(
      request: InternalOqlGetRequest) {

    /**
     * Access checks stay on unless the request asks for all access rights. The
     * order-by-entity-access flag comes from the data storage configuration, not from the request.
     */
    def getSecurityOptions: SecurityOptions =
      SecurityOptions(
        !request.mustRetrieveAllAccessRights,
        request.mustRetrieveOnlyRights,
        request.restrictAssociatedObjects,
        cb.getDataStorageConfiguration.enableOrderByEntityAccess
      )

    def getQueryOptions(context: IContext): QueryOptions =
      QueryOptions(
        request.getResultType,
        request.shouldRetrieveCount,
        toTimeZone(context),
        request.getFromXPath
      )

    // A timeout of 0 means no deadline
    def getDeadLine =
      // The timeout is in seconds and the deadline is fixed at call time: a timeout of 30 gives a
      // deadline 30 seconds after getDeadLine runs.
      if (request.getQueryTimeout == 0) None
      else Some(request.getQueryTimeout.seconds.fromNow)

  }
}

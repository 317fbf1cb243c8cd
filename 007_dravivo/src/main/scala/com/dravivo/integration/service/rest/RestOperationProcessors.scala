/*
 * Builds request processors for the published REST services this handler serves, keyed by the path
 * regex of each resource. A request is routed by path, then by HTTP method, to one operation. It
 * then gets either a system context (OPTIONS) or an authenticated session context, passes service
 * and microflow role checks, and has its microflow arguments built from path groups and the
 * request body. The microflow runs, and its result or failure becomes the response. CORS headers
 * configured for the resource are merged into value and method-not-allowed responses.
 */
package com.dravivo.integration.service.rest

import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8

import scala.jdk.CollectionConverters._
import scala.util.matching.Regex
import scala.util.{Failure, Success, Try}
import cats.Eval
import com.dravivo.basis.action.Context
import com.dravivo.basis.actionmanagement.ActionMonitoring
import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.integration.authentication.{AuthenticationFailed, Authenticator, Authorized, NeedPayment, Unauthorized, UserRoles, Error => AuthenticationError}
import com.dravivo.integration.http.HttpMicroflowParameterBundle
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.HandlerName
import com.dravivo.integration.model.constants.SystemModuleConstants.HTTP_RESPONSE
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.model.rest._
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.integration.rest.RestException
import com.dravivo.integration.service._
import com.dravivo.integration.service.rest.microflowarguments.RestMicroflowArguments
import com.dravivo.integration.service.rest.microflowresulthandling.RestMicroflowResultHandler
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.integration.util.IteratorUtil.RichIterable
import com.dravivo.integration.util.ThrowableUtil.RichThrowable
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.model.microflows.ModelServerSideMicroflow
import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType
import com.dravivo.systemwideinterfaces.core._
import com.dravivo.util.roles.RolesUtil

class RestOperationProcessors(handlerName: HandlerName, integration: InternalIntegration, val logger: ILogNode) extends PathProcessors {

  import ResourceExtensions.RichModelPublishedRestServiceResource
  import com.dravivo.integration.util.CastExtensions.SafeCast
  import com.dravivo.integration.util.InputStreamUtil.RichInputStream

  /**
   * Continuation that receives the context to run in and the optional parameter bundle from
   * authentication, and produces the final response.
   */
  type TComputeResult = (IContext, Option[HttpMicroflowParameterBundle]) => ResponseType

  /**
   * Computed once when the instance is created. It holds one entry per path regex of each resource
   * of each served service, and CORS headers are derived per resource from the component
   * configuration.
   */
  override val processors: Vector[(Regex, Processor)] = {
    for {
      service <- integration.model.restServices
      resource <- getResources(service)
      corsHeaders = CorsHeaders(service, resource, integration.component.configuration)
      (regex, operations) <- resource.operationsByPath(handlerName)
    } yield regex -> createProcessor(operations, corsHeaders)
  }

  /**
   * Services this handler does not serve contribute no resources, so none of their paths ever
   * match here.
   */
  private def getResources(service: ModelPublishedRestService): scala.collection.Seq[ModelPublishedRestServiceResource] = {
    if (handlerName.serves(service)) {
      service.getResources.asScala
    } else {
      Vector()
    }
  }

  /**
   * The returned processor always yields Some. requestPath becomes "/" plus the matched
   * operation's path, or None when no operation matched the method.
   */
  private def createProcessor(operations: Map[ModelHttpMethod, ModelPublishedRestServiceOperation], corsHeaders: Option[CorsHeaders]): Processor = {
    (restRequest: RequestType, onContextCreated: Context => Unit) =>

      val (response, operation) = processOperations(operations, corsHeaders, restRequest, onContextCreated)
      // Only value and method-not-allowed responses carry CORS headers; every other response type
      // passes through unchanged.
      val responseWithCors = (response, corsHeaders) match {
        case (vr: ValueResponse, Some(cors)) => vr.copy(httpHeaders = vr.httpHeaders.overrideWith(cors(restRequest)))
        case (vr: MethodNotAllowedResponse, Some(cors)) => vr.copy(extraHeaders = vr.extraHeaders.overrideWith(cors(restRequest)))
        case (otherResponse, _) => otherResponse
      }
      responseWithCors.requestPath = operation.map("/" + _.getPath)
      Some(responseWithCors)
  }

  /**
   * The servlet method is matched case-insensitively against the model's methods, so "get" finds
   * GET. An unknown method string, or a known method with no operation on this path, falls through
   * to methodNotFound.
   */
  private def processOperations(operations: Map[ModelHttpMethod, ModelPublishedRestServiceOperation], corsHeaders: Option[CorsHeaders], restRequest: RequestType, onContextCreated: Context => Unit): (ResponseType, Option[ModelPublishedRestServiceOperation]) = {
    val method = restRequest.request.getHttpServletRequest.getMethod
    val modelHttpMethod = ModelHttpMethod.values.find(_.stringValue.equalsIgnoreCase(method))
    modelHttpMethod.flatMap(operations.get) match {
      case Some(op) => (operationResponse(op, restRequest, onContextCreated), Some(op))
      case None => (methodNotFound(modelHttpMethod, operations, corsHeaders, restRequest), None)
    }
  }

  /**
   * An OPTIONS request without a modelled OPTIONS operation is answered with an empty body and
   * just the CORS headers when the resource has CORS. Otherwise the response lists the methods
   * that do exist for the path.
   */
  private def methodNotFound(method: Option[ModelHttpMethod], operations: Map[ModelHttpMethod, ModelPublishedRestServiceOperation], corsHeaders: Option[CorsHeaders], restRequest: RequestType): ResponseType = (method, corsHeaders) match {
    case (Some(ModelHttpMethod.OPTIONS), Some(cors)) =>
      ValueResponse(None, cors(restRequest))
    case _ =>
      if (logger.isTraceEnabled) {
        // The first operation only serves to name the path in the trace message.
        logger.trace {
          s"Request matches operation ${operations.head._1} ${operations.head._2.getPath}, " +
            s"but there is no ${restRequest.request.getHttpServletRequest.getMethod} defined for that"
        }
      }
      MethodNotAllowedResponse(restRequest.request.getResourcePath, operations.keys.toList)
  }

  /**
   * OPTIONS operations skip authentication and run in a system context. The export mapping is
   * looked up by name and is None when the operation has none or the name is not in the model.
   */
  private def operationResponse(operation: ModelPublishedRestServiceOperation, restRequest: RequestType, onContextCreated: Context => Unit): ResponseType = {
    if (logger.isTraceEnabled) {
      logger.trace(s"Executing operation ${operation.getHttpMethod} ${operation.getPath}")
    }

    val service = operation.getContainer.getContainer.asInstanceOf[ModelPublishedRestService]
    val path = restRequest.request.getResourcePath
    val noAuthNeeded = operation.getHttpMethod == ModelHttpMethod.OPTIONS
    val authenticationTypes = if (noAuthNeeded) {
      List()
    } else {
      service.getAuthenticationTypes.asScala.toList
    }

    val exportMapping = operation.getExportMapping.toOption.flatMap(integration.model.exportMappings.get)

    type TContinuation = (TComputeResult) => ResponseType

    // An empty list means either an OPTIONS operation or a service with no authentication types;
    // both run in a system context.
    val withContext: TContinuation = authenticationTypes match {
      case List() =>
        withSystemContext()(_)

      case _ =>
        withAuthenticationContext(operation, authenticationTypes, restRequest, onContextCreated, service)(_)
    }

    // The request body is read lazily through Eval.later, and only when no parameter bundle
    // supplies the content already.
    withContext { (context, parameterBundle) =>
      context.as[Context].foreach(onContextCreated)
      ActionMonitoring.monitor(integration.component.actionManager, integration.runtime.getLogManager, context, path, ExecutionType.UNKNOWN) {
        val content = parameterBundle.map(_.content).getOrElse(Eval.later(restRequest.request.getInputStream.toByteArray))
        getMicroflowResult(operation, restRequest, parameterBundle, context, exportMapping, content)
      }
    }
  }

  /**
   * The system context has no parameter bundle, so the body is always read from the request.
   */
  private def withSystemContext()(response: TComputeResult): ResponseType = {
    val systemContext = integration.core.createSystemContext()
    response(systemContext, None)
  }

  /**
   * Authenticates the request and maps every outcome to a response. Only an Authorized result runs
   * the continuation, and only after the user passes both role checks.
   */
  private def withAuthenticationContext(operation: ModelPublishedRestServiceOperation, authenticationTypes: List[ModelRestAuthenticationType], restRequest: RequestType, onContextCreated: Context => Unit, service: ModelPublishedRestService)(response: TComputeResult): ResponseType = {
    val authenticator = new Authenticator(
      integration,
      logger,
      onContextCreated,
      service.getAllowedUserRoles.asScala.toList,
      authenticationTypes,
      restRequest.activeSession,
      RestMicroflowDefinition(service, integration)
    )

    authenticator.authenticate(restRequest.request) match {
      case authorized: Authorized =>
        val authenticationType = authorized.authenticationType
        val session = authorized.session
        val httpResponse = authorized.httpResponse
        // The finally logs out non-SESSION sessions even when the role check fails or the
        // continuation throws, so those sessions last only for this request.
        try {
          if (!isCurrentUserAllowed(session, service, operation.getMicroflow))
            // Failing a role check yields a not-found response rather than a forbidden one.
            ResourceNotFoundResponse(s"Resource not found for '${restRequest.request.getResourcePath}'.")
          else
            response(session.createContext(), httpResponse)
        } finally {
          if (authenticationType != ModelRestAuthenticationType.SESSION) {
            integration.core.logout(session)
          }
        }

      // Failed authentication returns the response the authenticator already prepared.
      // Unauthorized includes the server name, and NeedPayment and Error carry their messages.
      case failed: AuthenticationFailed =>
        failed.httpResponse.responseType

      case unauthorized: Unauthorized =>
        UnauthorizedResponse(unauthorized.message, restRequest.request.getHttpServletRequest.getServerName)

      case needPayment: NeedPayment =>
        NeedPaymentResponse(needPayment.message)

      case error: AuthenticationError =>
        InternalServerErrorResponse(error.message)
    }
  }

  private def getMicroflowResult(operation: ModelPublishedRestServiceOperation, restRequest: RequestType, parameterBundle: Option[HttpMicroflowParameterBundle], sessionContext: IContext, exportMapping: Option[ModelExportMapping], requestContent: Eval[Array[Byte]]): ResponseType = {
    val microflow = operation.getMicroflow

    // Run the microflow in a sudo context when entity access should not be applied.
    val context = if (sessionContext.isSudo || integration.componentStore.getMicroflows.get(microflow).asInstanceOf[ModelServerSideMicroflow].getApplyEntityAccess) sessionContext else sessionContext.createSudoClone
    val parameters = operation.getParameters.asScala.toSeq

    // Path arguments come from the regex groups of the matched path and are traced before use.
    val pathArguments = tracePathArguments(collectPathArguments(parameters, restRequest.pathMatch))
    val microflowDefinition = RestMicroflowDefinition(operation, integration)
    val microflowArguments = new RestMicroflowArguments(context, integration, logger)(microflowDefinition, restRequest.request, requestContent, parameterBundle, pathArguments)

    // Argument building returns a Try. A failure there, or an exception while executing, is turned
    // into an error response by handleFailure.
    microflowArguments.flatMap(executeMicroflow(microflow, _, restRequest.request, context, exportMapping)) match {
      case Failure(ex) => handleFailure(ex, restRequest.request.getRequestString)
      case Success(response) => response
    }
  }

  /**
   * A RestException builds its own error response. A UserException anywhere in the cause chain
   * gives 403. Anything else is logged at error level and returns a generic 500 message without
   * details.
   */
  private def handleFailure(ex: Throwable, requestString: String): ErrorResponse = ex match {
    case restException: RestException =>
      restException.errorResponse(requestString, logger)
    case ex if ex.isCausedBy[UserException] =>
      logger.info(s"Returning ${403}", ex)
      ForbiddenResponse("You are not allowed to access this resource.")
    case ex =>
      logger.error(s"An unexpected error occurred while handling REST request $requestString", ex)
      InternalServerErrorResponse("An unexpected error occurred.")
  }

  /**
   * Picks an argument holding an object of the HTTP response entity type. It is wrapped in
   * HttpResponse so the result handler can apply what the microflow set on it.
   */
  private def getHttpResponseObject(arguments: Map[String, Option[DravivoValue]]): Option[IDravivoObject] =
    arguments.collectFirst {
      case (_, Some(ObjectValue(mxObject, _))) if mxObject.getType == HTTP_RESPONSE => mxObject
    }

  /**
   * Wrapped in Try so any exception from execution or result handling becomes a Failure. The
   * result handler combines the declared return type, the raw result, the optional HttpResponse
   * wrapper and the export mapping.
   */
  private def executeMicroflow(microflow: String, arguments: Map[String, Option[DravivoValue]], request: IMxRuntimeRequest, context: IContext, exportMapping: Option[ModelExportMapping]): Try[ResponseType] = Try {
    val httpResponseObject = getHttpResponseObject(arguments)
    val httpResponse = httpResponseObject map (dravivoObject => new HttpResponse(dravivoObject, context, integration))
    val microflowResult = integration.executeMicroflow(context, microflow, arguments, true)
    val returnType = integration.microflowEngine.getMicroflowReturnType(microflow)

    RestMicroflowResultHandler(
      returnType,
      microflowResult,
      request,
      httpResponse,
      context,
      integration,
      exportMapping
    )
  }

  /**
   * The n-th PATH parameter is paired with regex group n+1, so parameter order must match group
   * order in the path regex. Names are lowercased and values URL-decoded as UTF-8. For example,
   * parameters Id and Name with groups "42" and "a%20b" give id -> "42" and name -> "a b"; a "+"
   * in a group also decodes to a space.
   */
  private def collectPathArguments(parameters: Seq[ModelRestOperationParameter], pathMatch: Regex.Match): Map[String, String] = {
    val pathParameters = parameters.filter(_.getParameterType == ModelRestOperationParameterType.PATH)

    // When a parameter is specified multiple times in the path, the value corresponding to the last occurrence is used
    pathParameters.zipWithIndex.toBreakoutMap { case (parameter, index) =>
      parameter.getName.toLowerCase -> URLDecoder.decode(pathMatch.group(index + 1), UTF_8.toString)
    }
  }

  /**
   * Returns its input unchanged and only builds the message when trace logging is enabled.
   */
  private def tracePathArguments(pathArguments: Map[String, String]): Map[String, String] = {
    if (logger.isTraceEnabled) {
      logger.trace {
        if (pathArguments.isEmpty) {
          "The request path does not have any arguments"
        } else {
          val display = pathArguments.map {
            case (key, value) => s"$key = '$value'"
          }.mkString(", ")
          s"Found the following arguments in the request path: $display"
        }
      }
    }

    pathArguments
  }

  /**
   * The && short-circuits, so the microflow roles are neither checked nor logged when the service
   * check already failed.
   */
  private def isCurrentUserAllowed(session: ISession, service: ModelPublishedRestService, microflowName: String): Boolean =
    isServiceAllowed(session, service) && isMicroflowAllowed(session, microflowName)

  private def isServiceAllowed(session: ISession, service: ModelPublishedRestService): Boolean = {
    val isAllowed = new UserRoles(integration, service.getAllowedUserRoles.asScala).isCurrentUserAllowed(session)

    if (!isAllowed) {
      logger.warn(s"User '${session.getUserName}' tried accessing service '${service.getPath}' but has no user roles for this service.")
    }

    isAllowed
  }

  /**
   * The microflow's allowed roles are resolved to actual roles through the project store before
   * being checked against the session's user.
   */
  private def isMicroflowAllowed(session: ISession, microflowName: String): Boolean = {
    val microflow = integration.componentStore.getMicroflows.get(microflowName)
    val microflowRoles = RolesUtil.getActualRoles(integration.projectStore, microflow.getAllowedUserRoles).asScala
    val isAllowed = new UserRoles(integration, microflowRoles).isCurrentUserAllowed(session)

    if (!isAllowed) {
      logger.warn(s"User '${session.getUserName}' tried accessing microflow '$microflowName' but has no user roles for this microflow.")
    }

    isAllowed
  }
}

/*
 * Implements the integration for a running runtime. start() adds the request handlers for OData,
 * REST and web services to the runtime, starts the integration data part, and logs the services it
 * read from the model. The OData handler gets the stream materializer only through a function, so
 * the actor system behind it is made on the first request that asks for it and is shared after
 * that. shutdown() terminates that system and clears it. Microflow calls and user lookups go
 * through the core, imports go to JsonImporter, and exports go to the exporters.
 */
package com.dravivo.integration.internal

import java.io.InputStream
import java.math.RoundingMode

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import com.dravivo.basis.component.{LocalComponent, MxRuntime}
import com.dravivo.basis.session.User
import com.dravivo.basis.value.{DravivoValue, EmptyValue}
import com.dravivo.integration.importer.ImportParameter
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.model.HandlerName
import com.dravivo.integration.requesthandlers.{ODataRequestHandler, ProcessorRequestHandler, WebserviceRequestHandler}
import com.dravivo.integration.webservices.WebserviceModule
import com.dravivo.integration.service.rest.{RestOperationProcessors, RestServiceProcessors}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.typesafe.config.ConfigFactory

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * The integration part of a started runtime. start() joins the handlers of the published services
 * to the runtime (they answer on its port through the runtime handler).
 */
class IntegrationImpl(override val runtime: MxRuntime) extends InternalIntegration {

  override def component: LocalComponent = runtime.getMainComponent

  /**
   * Lazy, so the project's documents are not read while the runtime is still being built; the
   * service lists inside the model are read once and then kept.
   */
  override lazy val model: IntegrationModel = new IntegrationModel(projectStore)

  private val logger = component.core.getLogger(IntegrationImpl.LogNodeName)

  // the materializer (over its own actor system) that streams Atom documents: one for all requests, made on the first OData request
  private var streamMaterializer: Option[ActorMaterializer] = None

  /**
   * Synchronized on this instance, as shutdown() is, so that two first requests at once make one
   * actor system, not two; daemonic threads don't keep the JVM running, and settings not given
   * here fall back to those loaded with this class's class loader.
   */
  private def materializer(): ActorMaterializer = synchronized {
    streamMaterializer.getOrElse {
      val config = ConfigFactory.parseString("akka.daemonic = on\nakka.loglevel = WARNING").withFallback(ConfigFactory.load(getClass.getClassLoader))
      val created = ActorMaterializer()(ActorSystem("integration", config, getClass.getClassLoader))
      streamMaterializer = Some(created)
      created
    }
  }

  def start(): Unit = {
    // The handler gets a function, not a materializer, so no actor system is started unless an
    // OData request needs one.
    runtime.addRequestHandler(ODataRequestHandler.HandlerName, new ODataRequestHandler(this, logger)(() => materializer()))
    val restLogger = core.getLogger(IntegrationConstants.RestPublishLogNodeName)
    val restHandler = HandlerName(IntegrationConstants.RestHandler)
    // Both processors share one HandlerName and the REST log node; HandlerName strips the slashes
    // that the registered path "/" + RestHandler adds.
    runtime.addRequestHandler("/" + IntegrationConstants.RestHandler, new ProcessorRequestHandler(IntegrationConstants.RestHandler,
      Vector(new RestOperationProcessors(restHandler, this, restLogger), new RestServiceProcessors(restHandler, this, restLogger)), restLogger))
    runtime.addRequestHandler("/" + IntegrationConstants.WebServicesHandler, new WebserviceRequestHandler(new WebserviceModule(this)))
    new com.dravivo.integration.data.internal.IntegrationData(this).start()
    logger.debug(s"Published OData services: ${model.oDataServices.map(_.getQualifiedName).mkString(", ")}; " +
      s"REST services: ${model.restServices.map(_.getQualifiedName).mkString(", ")}; " +
      s"web services: ${model.webServices.map(_.getQualifiedName).mkString(", ")}")
  }

  /**
   * Clearing the field after terminating lets a later materializer() call make a new system
   * instead of handing out a terminated one.
   */
  def shutdown(): Unit = synchronized {
    streamMaterializer.foreach(_.system.terminate())
    streamMaterializer = None
  }

  override def roundingMode: RoundingMode = projectStore.getProjectSettings.getModelSettings.getDecimalRoundingMode

  /**
   * Not cached: each use creates a new system context.
   */
  override implicit def enrichedContext: IContext = core.createSystemContext()

  /**
   * Folds the arguments into the call one parameter at a time, and a None value is passed as null:
   * Map("Order" -> None) sets the parameter Order to null.
   */
  override def executeMicroflow(context: IContext, microflowName: String, arguments: Map[String, Option[DravivoValue]], holdVariables: Boolean): Option[DravivoValue] = {
    val call = arguments.foldLeft(core.microflowCall(microflowName)) {
      case (c, (name, value)) => c.withParam(name, value.map(_.get).orNull)
    }
    // An EmptyValue result gives None, and any other value is wrapped in Some.
    DravivoValue(call.execute[AnyRef](context)) match {
      case EmptyValue => None
      case value => Some(value)
    }
  }

  /**
   * The name is bound as an XPath variable in a new system context, and only the first match is
   * taken; the User keeps that context.
   */
  override def retrieveUser(userName: String): Option[User] = {
    val context = core.createSystemContext()
    val users = core.createXPathQuery("//System.User[Name = $name]").setVariable("name", userName).execute(context)
    users.asScala.headOption.map(user => new User(component, context, user))
  }

  /**
   * Every import goes to JsonImporter, whose Try fails for a content type that contains "xml".
   */
  override def doImportStream(context: IContext, stream: InputStream, parameter: ImportParameter, contentType: Option[String]): Try[List[IDravivoObject]] =
    com.dravivo.integration.importer.JsonImporter.importStream(this, context, stream, parameter, contentType)

  override def doExportToStream(context: IContext, exportMappingName: String, value: Option[DravivoValue], shouldValidate: Boolean, contentType: Option[String]): ExportResult =
    com.dravivo.integration.exporter.Exporters.exportToBytes(this, logger, context, exportMappingName, value, shouldValidate, contentType)
}

object IntegrationImpl {
  /**
   * Name of the log node that the logger field writes to.
   */
  val LogNodeName = "Integration"
}

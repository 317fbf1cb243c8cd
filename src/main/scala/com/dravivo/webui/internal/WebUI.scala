package com.dravivo.webui.internal

import com.dravivo.basis.component.{InternalCore, MxRuntime}
import com.dravivo.basis.event.EventConstants
import com.dravivo.logging.ILogNode
import com.dravivo.model.microflows.ModelMicroflow
import com.dravivo.webui.backgroundjob.BackgroundJobRegistry
import com.dravivo.webui.model.forms.{ModelMicroflowQuery, ModelPage, ModelRetrievalQuery}
import com.dravivo.webui.model.microflows.{ModelPushToClientAction, WebUIMicroflowActionFactory}
import org.osgi.service.event.{Event, EventHandler}

import java.math.MathContext
import scala.jdk.CollectionConverters._

/**
 * The web UI runtime in its plainest form (a host: the client, its pages and its full request protocol are not
 * rebuilt). It registers the page model (ModelPage.classes) and its microflow action (PushToClientAction) with the
 * runtime and serves the client's requests on the runtime port under PATH through its request handler
 * (XASRequestHandler), which runs the client actions. When the runtime is about to run (RuntimeBeforeRunningTopic) it creates the background job registry and schedules the
 * deletion of expired jobs.
 */
class WebUI(runtime: MxRuntime) extends EventHandler {

  runtime.registerModelClasses(ModelPage.classes ++ ModelPushToClientAction.classes)
  runtime.registerMicroflowActionFactory(new WebUIMicroflowActionFactory, java.util.Set.of(classOf[ModelPushToClientAction]))
  runtime.addRequestHandler(WebUI.PATH, new XASRequestHandler(this))

  @volatile private var backgroundJobRegistry: BackgroundJobRegistry = _

  def getRuntime: MxRuntime = runtime

  def getCore: InternalCore = runtime.getMainComponent.core

  private val configuration = new WebUIConfiguration

  def getConfiguration: WebUIConfiguration = configuration

  def getLogger(): ILogNode = getLogger("WebUI")

  def getLogger(name: String): ILogNode = runtime.getLogManager.getLogNode(name)

  /** Decimals of the client have 20 digits, rounded as the project's settings say. */
  def getDecimalMathContext: MathContext =
    new MathContext(20, runtime.getModelProjectStore.getProjectSettings.getModelSettings.getDecimalRoundingMode)

  def getBackgroundJobRegistry: BackgroundJobRegistry =
    Option(backgroundJobRegistry).getOrElse(throw new IllegalStateException("The runtime is not running yet."))

  private def pages: Seq[ModelPage] =
    runtime.getModelProjectStore.getProject.getModules.asScala.toSeq.flatMap(_.getDocuments(classOf[ModelPage]).asScala)

  /** The microflow of the model with that qualified name. */
  def getMicroflow(qualifiedName: String): Option[ModelMicroflow] =
    Option(runtime.getModelProjectStore.getComponentStore.getMicroflows.get(qualifiedName))

  def getRetrievalQuery(queryId: String): Option[ModelRetrievalQuery] =
    pages.flatMap(_.getRetrievalQueries.asScala).find(_.getQueryId == queryId)

  def getMicroflowQuery(queryId: String): Option[ModelMicroflowQuery] =
    pages.flatMap(_.getMicroflowQueries.asScala).find(_.getQueryId == queryId)

  override def handleEvent(event: Event): Unit = event.getTopic match {
    case EventConstants.RuntimeBeforeRunningTopic =>
      val component = runtime.getMainComponent
      val registry = new BackgroundJobRegistry(component)
      registry.scheduleDeleteExpiredJobs(component.configuration, component.schemeManager)
      backgroundJobRegistry = registry
    case _ =>
  }
}

object WebUI {
  /** The path of the runtime port the client's requests go to. */
  val PATH = "/xas/"
}

/** The settings of the web UI. */
class WebUIConfiguration {
  /** Above this number of feedback instructions in one answer a warning is logged. */
  val feedbackSizeWarningThreshold: Int = 1000
}

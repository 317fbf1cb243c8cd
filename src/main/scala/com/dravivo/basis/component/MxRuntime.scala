package com.dravivo.basis.component

import java.lang.ref.WeakReference

import com.dravivo.basis.actionmanagement.IActionRegistry
import com.dravivo.core.conf.RuntimeVersion
import com.dravivo.external.connector.MxRuntimeConnector
import com.dravivo.m2ee.api.IMxRuntime
import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modelstorage.{ClassInfo, ProjectModelStore}
import com.dravivo.modelstorage.i18n.I18NProcessor
import com.dravivo.modules.microflowengine.actions.MicroflowActionFactory
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

/** The running runtime, as its services see it. Implemented by the runtime (basis.impl.MxRuntimeImplBase). */
trait MxRuntime extends IMxRuntime {
  /** The main component, which holds the runtime's managers. */
  def getMainComponent: LocalComponent

  /** The registry of the actions the runtime can run. */
  def getActionRegistry: IActionRegistry

  /** Registers the classes of model elements the model store loader may meet (qualified type name -> class info). */
  def registerModelClasses(list: Map[String, ClassInfo]): Unit

  /** Registers a factory of microflow actions for the given model action classes. */
  def registerMicroflowActionFactory(factory: MicroflowActionFactory, actions: java.util.Set[Class[_ <: ModelMicroflowAction]]): Unit

  /** The runtime's settings. */
  def getConfiguration: com.dravivo.core.conf.Configuration

  /** The store of the loaded project model. */
  def getModelProjectStore: ProjectModelStore

  /** The texts of the model in its languages. */
  def getI18NModule: I18NProcessor

  /** The connector that serves the request handlers. */
  def getConnector: MxRuntimeConnector

  /** The runtime's outgoing HTTP: its Http.* settings and the builder of its clients. */
  def getHttp: com.dravivo.http.internal.InternalHttp

  /** Registers a context while an action runs in it. */
  def addExecutionContext(ctx: WeakReference[IContext]): Unit

  /** Unregisters a context once its action has ended. */
  def removeExecutionContext(ctx: WeakReference[IContext]): Unit

  /** The contexts in which actions run now. */
  def getCurrentExecutions: Set[WeakReference[IContext]]

  /** The id of this runtime instance's object in the database (set once the start has registered the node). */
  def getInstanceId: IDravivoIdentifier

  /**
   * A bundle has registered its user actions: once the runtime runs, the microflow engine takes
   * the action registry anew so microflows can call them (before that, the start loads them).
   */
  def bundleComponentLoaded(): Unit =
    if (getStatus == IMxRuntime.RuntimeState.RUNNING) getMainComponent.microflowEngine.reload(getActionRegistry)

  /** The text the about action and the start log show: the runtime's version and the Java it runs on. */
  def getAboutText: String = Seq(
    s"Dravivo Runtime, version ${RuntimeVersion.getImplementationVersion}",
    s"Java ${System.getProperty("java.version")} (${System.getProperty("java.vendor")}) on " +
      s"${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")})"
  ).mkString(System.lineSeparator)
}

/*
 * Builds the runtime's main component from the managers it is handed and constructs the rest
 * itself (licence, sessions, task queue, microflow engine, debugger), in declaration order, before
 * binding the core to itself. The scheme manager and the storage service arrive later, through
 * setSchemeManager and initialize, and their getters throw CoreRuntimeException until then.
 * Configuration and the component store are not cached: each call asks the runtime and the project
 * store again.
 */
package com.dravivo.basis.component.internal

import com.dravivo.basis.action.Context
import com.dravivo.basis.actionmanagement.{ActionManager, IActionRegistry}
import com.dravivo.basis.component.{InternalCore, LocalComponent, MxRuntime}
import com.dravivo.basis.conf.MxRuntimeConfiguration
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.basis.session.{Languages, SessionManager}
import com.dravivo.basis.systemmodule.UserManager
import com.dravivo.core.CoreRuntimeException
import com.dravivo.core.conf.Configuration
import com.dravivo.core.licensing.LicenseUtil
import com.dravivo.modelstorage.{ComponentModelStore, ProjectModelStore}
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry
import com.dravivo.modules.microflowengine.debugger.Debugger
import com.dravivo.modules.microflowengine.debugger.internal.DebuggerImpl
import com.dravivo.modules.microflowengine.MicroflowEngineImpl
import com.dravivo.modules.queue.QueueManager
import com.dravivo.storage.StorageService
import io.micrometer.core.instrument.MeterRegistry

/**
 * The runtime's main component: it holds the runtime's managers and services and binds the core
 * to itself. Created by the runtime once the model is loaded (MxRuntimeImplBase.initializeCore).
 */
class LocalComponentImpl(
    override val runtime: MxRuntime,
    override val core: InternalCore,
    override val actionManager: ActionManager,
    override val actionRegistry: IActionRegistry,
    modelProjectStore: ProjectModelStore,
    override val connectionBus: ConnectionBus,
    val microflowActionRegistry: MicroflowActionRegistry,
    override val runtimeConfiguration: MxRuntimeConfiguration,
    override val userManager: UserManager,
    override val languages: Languages,
    override val micrometerRegistry: MeterRegistry
) extends LocalComponent {

  private val logger = runtime.getLogger("Core")

  override def projectStore(): ProjectModelStore = modelProjectStore

  @volatile private var _schemeManager: SchemeManager = _
  @volatile private var _storageService: StorageService = _

  /**
   * The key is fetched through a function, so LicenseUtil gets the current LicenseKey setting
   * whenever it calls it rather than a value fixed at construction.
   */
  override val licenseUtil: LicenseUtil = new LicenseUtil(runtime.getLogger("License"), () => configuredLicenseKey)

  /**
   * `this` is passed while the constructor is still running, so fields declared below
   * (queueManager, microflowEngine, debugger) are still null when SessionManager's constructor
   * runs.
   */
  override val sessionManager: SessionManager = new SessionManager(this)

  override val queueManager: QueueManager = new QueueManager(runtime.getLogger("TaskQueue"))

  override val microflowEngine: MicroflowEngineImpl =
    new MicroflowEngineImpl(this, microflowActionRegistry, runtime.getLogger("MicroflowEngine"))

  override val debugger: Debugger = new DebuggerImpl(this, microflowEngine)

  // Comes after every val above, so the core receives a component whose eagerly built managers are
  // all set; only the scheme manager and storage service may still be null.
  core.setComponent(this)

  /** The licence key of the settings (LicenseKey), if any. */
  private def configuredLicenseKey: Option[String] = configuration match {
    // Only the basis Configuration exposes raw settings; with any other implementation, or when
    // LicenseKey is absent (getSetting gives null), the result is None.
    case c: com.dravivo.basis.conf.Configuration => Option(c.getSetting(LocalComponentImpl.LicenseKeySetting)).map(_.toString)
    case _ => None
  }

  override def configuration: Configuration = runtime.getConfiguration

  override def store: ComponentModelStore = projectStore.getComponentStore

  /**
   * Option turns the unset null into a CoreRuntimeException naming the cause, instead of a
   * NullPointerException later in a caller.
   */
  override def schemeManager: SchemeManager =
    Option(_schemeManager).getOrElse(throw new CoreRuntimeException("The scheme manager is not set yet."))

  override def setSchemeManager(schemeManager: SchemeManager): Unit = _schemeManager = schemeManager

  override def storageService: StorageService =
    Option(_storageService).getOrElse(throw new CoreRuntimeException("The storage service is not set yet: the component is not initialized."))

  override def createSystemContext(): Context = sessionManager.createSystemContext()

  override def initialize(storageService: StorageService): Unit = {
    // A null is rejected before any state changes, so the component stays uninitialized and
    // storageService keeps throwing.
    if (storageService == null) throw new CoreRuntimeException("Initializing the component without a storage service.")
    // Stored first, so storageService already answers while connectionBus.postInitialize runs.
    _storageService = storageService
    // The database is synchronized by now: the connection bus records the versions and starts taking requests.
    connectionBus.postInitialize(com.dravivo.core.conf.RuntimeVersion.getImplementationVersion,
      projectStore.getProject.getDeploymentID, projectStore.getProject.getName)
    logger.debug("Component initialized with storage service " + storageService.getClass.getName + ".")
  }

  /**
   * The connection bus does the work and receives this component's core as its argument.
   */
  override def executeDDLCommands(): Unit = connectionBus.executeDDLCommands(core)
}

object LocalComponentImpl {
  /** Setting holding a licence key to install at start. */
  val LicenseKeySetting = "LicenseKey"
}

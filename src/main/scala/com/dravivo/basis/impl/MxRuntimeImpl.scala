package com.dravivo.basis.impl

import com.dravivo.basis.actionmanagement.{ActionManager, IActionRegistry}
import com.dravivo.basis.component.{InternalCore, LocalComponent}
import com.dravivo.basis.conf.{CertificateProcessor, Configuration}
import com.dravivo.basis.connectionbus.{ConnectionBus, SystemPropertyManager}
import com.dravivo.basis.objectmanagement.SchemeFactory
import com.dravivo.basis.session.Languages
import com.dravivo.basis.systemmodule.UserManager
import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.http.internal.InternalHttp
import com.dravivo.logging.ILogManager
import com.dravivo.m2ee.api.AdminException
import com.dravivo.modelstorage.{ProjectModelStore, ProjectModelStoreLoader}
import com.dravivo.modelstorage.i18n.I18NProcessor
import com.dravivo.storage.StorageService
import io.micrometer.core.instrument.MeterRegistry
import org.osgi.service.event.{Event, EventAdmin}

/** What the runtime is handed at its creation (the main creates them). */
final case class RuntimeReferences(
  logManager: ILogManager,
  eventAdmin: EventAdmin,
  configurationRegistry: ConfigurationRegistry,
  configuration: Configuration,
  core: InternalCore,
  modelProjectStore: ProjectModelStore,
  projectModelStoreLoader: ProjectModelStoreLoader,
  i18nProcessor: I18NProcessor,
  userManager: UserManager,
  schemeFactory: SchemeFactory,
  actionManager: ActionManager,
  actionRegistry: IActionRegistry,
  languages: Languages,
  storageServices: Seq[StorageService],
  micrometerRegistry: MeterRegistry,
  connectionBus: ConnectionBus,
  systemPropertyManager: SystemPropertyManager,
  jmxBeanRegistrar: JmxBeanRegistrar,
  certificateProcessor: CertificateProcessor,
  http: InternalHttp,
  /** The password of the admin port, if one is set. */
  adminPassword: Option[String]
)

/**
 * The runtime: MxRuntimeImplBase with the references it is handed, events sent through the event admin, the
 * task queue checked before the start finishes, and a warning in production when the admin port keeps the
 * password "1".
 */
class MxRuntimeImpl(references: RuntimeReferences) extends MxRuntimeImplBase {
  logManager = references.logManager
  logger = references.logManager.getLogNode("Core")
  eventAdmin = references.eventAdmin
  configRegistry = references.configurationRegistry
  configuration = references.configuration
  core = references.core
  modelProjectStore = references.modelProjectStore
  projectModelStoreLoader = references.projectModelStoreLoader
  i18nProcessor = references.i18nProcessor
  userManager = references.userManager
  schemeFactory = references.schemeFactory
  actionManager = references.actionManager
  actionRegistry = references.actionRegistry
  languages = references.languages
  references.storageServices.foreach(storageServices.add)
  micrometerRegistry = references.micrometerRegistry
  connectionBus = references.connectionBus
  systemPropertyManager = references.systemPropertyManager
  jmxBeanRegistrar = references.jmxBeanRegistrar
  certificateProcessor = references.certificateProcessor

  override def getHttp: InternalHttp = references.http

  /** Warns (in production) when the admin port of this runtime can be used with the password "1". */
  override protected def checkAdmin1Password(): Unit =
    if (!configuration.isInDevelopment && references.adminPassword.contains("1"))
      logger.warn("The admin password is '1'. Set another AdminPassword in the settings of a production runtime.")

  override protected def sendEvent(topic: String, properties: java.util.Map[String, AnyRef]): Unit =
    eventAdmin.sendEvent(new Event(topic, properties))

  /**
   * The task queues of the model are created here (their workers start once the start has run its startup action);
   * the queue manager must exist, or the start fails.
   */
  @throws[AdminException]
  override protected def initializeTaskQueue(component: LocalComponent, upgradeDatabase: Boolean): Unit = {
    if (component.queueManager == null)
      throw new AdminException("The task queue is not available.", "Start", 1, null)
    component.queueManager.initialize(component, references.logManager,
      Option(configuration.getSetting(MxRuntimeImpl.TaskQueueInMemorySetting)).exists(_.toString.trim.toBoolean), upgradeDatabase)
    logger.debug(s"Task queue ready${if (upgradeDatabase) " (database upgraded)" else ""}.")
  }
}

object MxRuntimeImpl {
  /** Setting: the task queues are kept in memory instead of in the database (default false). */
  val TaskQueueInMemorySetting = "TaskQueueInMemory"

  /** The user manager of the runtime, bound to its languages and model store. */
  def newUserManager(languages: Languages, modelProjectStore: ProjectModelStore): UserManager = {
    val userManager = new com.dravivo.basis.systemmodule.internal.UserManagerImpl
    userManager.setLanguage(languages)
    userManager.setProjectModelStore(modelProjectStore)
    userManager
  }
}

package com.dravivo.m2ee.appcontainer

import com.dravivo.basis.actionmanagement.{ActionManager, ActionRegistry}
import com.dravivo.basis.conf.{CertificateProcessor, ConfigurationImpl => RuntimeConfigurationImpl}
import com.dravivo.basis.impl._
import com.dravivo.basis.session.Languages
import com.dravivo.configuration.{ConfigurationEventHandler, Configuration => SettingsGroup}
import com.dravivo.connectionbus.configuration.{ConfigurationService, DataStorageConfiguration, MainDatabaseConfiguration, QueryHandlerConfiguration, SourceDatabaseConfiguration}
import com.dravivo.connectionbus.{ConnectionBusImpl, ConnectionMinibus, InternalConnectionBusStatistics}
import com.dravivo.core.internal.CoreImpl
import com.dravivo.logging.{ILogNode, LogLevel, LogManager}
import com.dravivo.m2ee.api.{AdminAction, AdminException, IMxRuntime}
import org.json.JSONObject
import com.dravivo.metrics.InternalMetrics
import com.dravivo.modelstorage.{ProjectModelStore, ProjectModelStoreLoader}
import com.dravivo.modelstorage.i18n.I18NProcessor
import com.dravivo.basis.objectmanagement.SchemeFactory
import com.dravivo.storage.local.LocalFileSystemStorageService
import com.dravivo.storage.StorageService
import com.dravivo.storage.azure.internal.AzureStorageComponent
import com.dravivo.storage.s3.internal.AmazonS3StorageComponent
import com.dravivo.http.internal.{InternalHttp, InternalHttpImpl}
import io.micrometer.core.instrument.MeterRegistry
import org.osgi.service.event.Event

import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Starts the runtime: reads the settings file (its path is the first argument; without one, the built-in
 * HSQLDB database under ./data), creates the runtime and everything it is handed, starts the admin port and the
 * runtime port of the app container on the loopback address, starts the runtime (creating the database when it
 * does not exist and running the database changes the model needs), and runs until the process is stopped; then
 * the runtime shuts down.
 *
 * Settings of the app container (besides the runtime's, see the README): AdminPort (default 8090), RuntimePort
 * (default 8080; 0 takes a free port), ListenAddress (default 127.0.0.1), AdminPassword (none), SameSitePolicy
 * (default Strict), LogLevel (default INFO), ModelFile (default: the sample model), ExecuteDatabaseChanges
 * (default true: run the database changes the model needs at the start; false: the start stops with code 3, the
 * admin port stays open, they are run with the admin action execute_ddl_commands and the admin action start resumes the
 * start).
 */
object Main {

  /** A started runtime: its ports and the way to stop it. */
  final class Running(val runtime: MxRuntimeImpl, val appContainer: AppContainer, val settings: Settings,
                      val adminPort: Int, val runtimePort: Int, eventAdmin: LocalEventAdmin, logger: ILogNode,
                      val http: InternalHttp, meterRegistry: MeterRegistry) {
    @volatile private var stopped = false

    def stop(): Unit = synchronized {
      if (!stopped) {
        stopped = true
        try runtime.shutdown()
        finally {
          appContainer.stop()
          eventAdmin.shutdown()
          meterRegistry.close()
          logger.info("Stopped.")
        }
      }
    }
  }

  def main(args: Array[String]): Unit = {
    val running =
      try start(args.headOption.map(new File(_)))
      catch {
        case e: AdminException =>
          System.err.println(s"The runtime did not start (code ${e.getErrorCode}): ${e.getMessage}")
          Option(e.getCause).foreach(_.printStackTrace())
          sys.exit(1)
      }
    val stopped = new CountDownLatch(1)
    Runtime.getRuntime.addShutdownHook(new Thread(() => { running.stop(); stopped.countDown() }, "Shutdown"))
    stopped.await()
  }

  /** Creates, wires and starts the runtime with the settings of settingsFile (None: built-in database). */
  @throws[AdminException]
  def start(settingsFile: Option[File]): Running = {
    val settings = Settings.read(settingsFile)
    val basePath = settings.basePath
    val logManager = new LogManager(settings.string("LogLevel").map(levelOf).getOrElse(LogLevel.INFO))
    val logger = logManager.getLogNode("M2EE")
    logger.info(s"Starting with ${settingsFile.map(f => s"settings $f").getOrElse("the built-in database")} in $basePath.")

    val eventAdmin = new LocalEventAdmin(logManager.getLogNode("Events"))
    val configuration = new RuntimeConfigurationImpl(settings.asJava)

    // The groups of settings: each registers its settings, takes their values and follows later updates.
    def settingsGroup[G <: SettingsGroup with ConfigurationEventHandler](group: G): G = {
      settings.registerConfigurationParams(group.keys)
      group.updateConfiguration(settings.asMap)
      eventAdmin.addHandler(group, ConfigurationEventHandler.ConfigurationUpdatedTopic)
      group
    }
    def service[S <: ConfigurationService](s: S): S = {
      s.setLogManager(logManager)
      s.setConfigurationRegistry(settings)
      s.init()
      settingsGroup(s)
    }
    val mainDatabase = service(new MainDatabaseConfiguration)
    val sourceDatabase = service(new SourceDatabaseConfiguration)
    val dataStorage = service(new DataStorageConfiguration)
    val queryHandler = service(new QueryHandlerConfiguration)
    val appContainerConfiguration = settingsGroup(new ConfigurationImpl(logManager, settings))

    // The meter registry adds the backends its settings enable (StatsD, Influx, JMX) on each configuration-updated
    // event; the start hands it the settings as the first one.
    val meterRegistry = new MicrometerRegistry(settingsGroup(new MicrometerConfigurationImpl(logManager, settings)), logManager)
    eventAdmin.addHandler(meterRegistry, ConfigurationEventHandler.ConfigurationUpdatedTopic)
    meterRegistry.handleEvent(new Event(ConfigurationEventHandler.ConfigurationUpdatedTopic, settings.asJava))
    // Outgoing HTTP (its Http.* settings), shared by the clients of the storage services and the integrations.
    val http = settingsGroup(new InternalHttpImpl(logManager))
    val minibus = new ConnectionMinibus(mainDatabase, dataStorage, logManager, meterRegistry)
    val connectionBus = new ConnectionBusImpl
    connectionBus.setLogManager(logManager)
    connectionBus.setConnectionBusStatistics(new InternalConnectionBusStatistics(configuration, new InternalMetrics(meterRegistry)))
    connectionBus.setMainDatabaseConfiguration(mainDatabase)
    connectionBus.setSourceDatabaseConfiguration(sourceDatabase)
    connectionBus.setDataStorageConfiguration(dataStorage)
    connectionBus.setQueryHandlerConfiguration(queryHandler)
    connectionBus.setConnectionMinibus(minibus)

    val modelStore = new ProjectModelStore()
    val languages = new Languages
    val userManager = MxRuntimeImpl.newUserManager(languages, modelStore)
    val adminPassword = settings.string("AdminPassword")

    // The storage services: the setting StorageService names the package of the one the runtime uses
    // (com.dravivo.storage.local, com.dravivo.storage.s3 or com.dravivo.storage.azure).
    def storageService[S <: StorageService with ConfigurationEventHandler](s: S): S = {
      s.getConfiguration.updateConfiguration(settings.asMap)
      eventAdmin.addHandler(s, ConfigurationEventHandler.ConfigurationUpdatedTopic)
      s
    }
    val s3Storage = new AmazonS3StorageComponent
    s3Storage.setLogManager(logManager)
    s3Storage.setHttp(http)
    s3Storage.setConfigurationRegistry(settings)
    s3Storage.init()
    val azureStorage = new AzureStorageComponent
    azureStorage.setLogManager(logManager)
    azureStorage.setConfigurationRegistry(settings)
    azureStorage.init()
    val storageServices = Seq(new LocalFileSystemStorageService(new File(basePath, "data/files")),
      storageService(s3Storage), storageService(azureStorage))

    val runtime = new MxRuntimeImpl(RuntimeReferences(
      logManager = logManager,
      eventAdmin = eventAdmin,
      configurationRegistry = settings,
      configuration = configuration,
      core = new CoreImpl(logManager, configuration),
      modelProjectStore = modelStore,
      projectModelStoreLoader = new ProjectModelStoreLoader(settings.string("ModelFile").map(f => resolve(new File(f), basePath)), logManager),
      i18nProcessor = new I18NProcessor(modelStore),
      userManager = userManager,
      schemeFactory = new SchemeFactory,
      actionManager = new ActionManager(logManager),
      actionRegistry = new ActionRegistry,
      languages = languages,
      storageServices = storageServices,
      micrometerRegistry = meterRegistry,
      connectionBus = connectionBus,
      systemPropertyManager = minibus,
      jmxBeanRegistrar = new JmxBeanRegistrar(),
      certificateProcessor = new CertificateProcessor(logManager.getLogNode("Core")),
      http = http,
      adminPassword = adminPassword
    ))
    // The core plug-in gives the runtime its settings (MxRuntimeConfigurationImpl), the model's element types
    // and the core's microflow actions.
    val corePlugin = new CorePlugin
    corePlugin.setMxRuntime(runtime)
    corePlugin.initialize()
    // The workflow component registers the workflow model types, microflow actions and user actions.
    new com.dravivo.workflows.external.runtimeintegration.WorkflowComponent(runtime).initialize()
    corePlugin.getConfiguration.updateConfiguration(settings.asMap)
    eventAdmin.addHandler(corePlugin, ConfigurationEventHandler.ConfigurationUpdatedTopic)

    val appContainer = new AppContainer(logManager, runtime, appContainerConfiguration, adminPassword,
      settings.string("SameSitePolicy").getOrElse("Strict"))
    runtime.initialize(appContainer)
    // start repeats the start of the runtime: after execute_ddl_commands has run the changes a start stopped at (code
    // 3), it finds the changes still needed (such as the data copy from a source database) or runs the runtime.
    appContainer.registerAdminAction(new AdminAction {
      override def getName: String = "start"
      override def call(params: JSONObject): JSONObject = {
        runtime.start()
        new JSONObject().put("status", runtime.getStatus.toString.toLowerCase)
      }
    })
    // The web UI: its page model, its request handler (/xas/) and, once the runtime runs, its background job registry.
    eventAdmin.addHandler(new com.dravivo.webui.internal.WebUI(runtime), com.dravivo.basis.event.EventConstants.RuntimeBeforeRunningTopic)
    // The document exporter: its template model, and the model's document templates once the model has loaded.
    eventAdmin.addHandler(new com.dravivo.documentexporter.DocumentGenerator(runtime, logManager), com.dravivo.basis.event.EventConstants.ModelLoadedTopic)

    val host = settings.string("ListenAddress").getOrElse("127.0.0.1")
    val adminPort = appContainer.startAdminServer(host, settings.int("AdminPort", 8090))
    val runtimePort =
      try appContainer.startRuntimeServer(host, settings.int("RuntimePort", 8080))
      catch { case e: Exception => appContainer.stop(); eventAdmin.shutdown(); meterRegistry.close(); throw new AdminException("The runtime port could not be opened.", e) }
    val running = new Running(runtime, appContainer, settings, adminPort, runtimePort, eventAdmin, logger, http, meterRegistry)

    try startRuntime(runtime, settings.get("ExecuteDatabaseChanges").forall(_.toString.trim.toBoolean), logger)
    catch {
      case e: Exception =>
        try running.stop()
        catch { case s: Exception => e.addSuppressed(s) }
        throw e
    }
    running
  }

  /**
   * Starts the runtime. A missing database (code 2) is created and the start repeated; database changes the
   * model needs (code 3) are run and the start repeated when executeDatabaseChanges is set.
   */
  private def startRuntime(runtime: IMxRuntime, executeDatabaseChanges: Boolean, logger: ILogNode): Unit = {
    var attempts = 0
    var started = false
    while (!started) {
      attempts += 1
      try {
        runtime.start()
        started = true
      } catch {
        case e: AdminException if e.getErrorCode == 2 && attempts <= 3 =>
          logger.info("The database does not exist; creating it.")
          runtime.executeDDLCommands()
        case e: AdminException if e.getErrorCode == 3 && executeDatabaseChanges && attempts <= 3 =>
          logger.info(e.getMessage + " Running the database changes.")
          runtime.executeDDLCommands()
        case e: AdminException if e.getErrorCode == 3 && !executeDatabaseChanges =>
          logger.warn(e.getMessage + " Run them with the admin action execute_ddl_commands, then start.")
          return
      }
    }
  }

  private def levelOf(name: String): LogLevel = name.toUpperCase match {
    case "TRACE" => LogLevel.TRACE
    case "DEBUG" => LogLevel.DEBUG
    case "WARNING" | "WARN" => LogLevel.WARNING
    case "ERROR" => LogLevel.ERROR
    case "CRITICAL" => LogLevel.CRITICAL
    case "NONE" => LogLevel.NONE
    case _ => LogLevel.INFO
  }

  private def resolve(f: File, base: File): File = if (f.isAbsolute) f else new File(base, f.getPath)
}

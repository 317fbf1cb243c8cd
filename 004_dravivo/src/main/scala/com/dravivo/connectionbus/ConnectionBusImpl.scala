/*
 * Routes data requests, transactions and schema synchronization to a JDBC data store, and only
 * lets its request methods run once a five-step lifecycle held in a StateShifter reaches Running.
 * OSGi injects logging, statistics, configurations, the minibus and any number of data source
 * query handlers through the @Reference setters. initialize then builds the model, thread pools,
 * data store, identifier pool and synchronization manager, and moves from Inactive to Started.
 * collectDatabaseSynchronizationInformation analyzes the schema and either waits for
 * executeDDLCommands or advances straight to DbHasSynced; skipSynchronization jumps there without
 * analysis, and postInitialize reaches Running. Get, store and delete requests then go to the
 * RequestAnalyzer, transactions and raw connections go to the JdbcDataStore, and shutdown stops
 * everything and returns to Inactive.
 */
package com.dravivo.connectionbus

import com.dravivo.basis.connectionbus.data.{DataRow, DataTable}
import com.dravivo.basis.connectionbus.handler.{DataSourceQueryHandler, RemoteKeyMapping}
import com.dravivo.basis.connectionbus.modelsynchronization._
import com.dravivo.basis.connectionbus.requests.types._
import com.dravivo.basis.connectionbus.requests.{ConnectionBusConfig, ResultType, RetrievalSchema, StoreType}
import com.dravivo.basis.connectionbus.{ConnectionBus, ConnectionBusException, ConnectionBusReadOnlyStatistics, ConnectionBusStatistics, DatabaseProfiler, TokenResolverCreator}
import com.dravivo.connectionbus.ConnectionBusImpl._
import com.dravivo.connectionbus.configuration.{DataStorageConfiguration, MainDatabaseConfiguration, QueryHandlerConfiguration, SourceDatabaseConfiguration}
import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.DateTimeLocalizationConverter
import com.dravivo.connectionbus.connections.jdbc.{ConnectionManager, DatabaseConfiguration, DbmsType, JdbcDataStore}
import com.dravivo.connectionbus.handler.RemoteKeyMappingImpl
import com.dravivo.connectionbus.modelsynchronization._
import com.dravivo.connectionbus.modelsynchronization.analysis.mappingreaders.DatabaseMappingReader
import com.dravivo.connectionbus.modelsynchronization.migration.PreanalysisPhaseMigrationHelper
import com.dravivo.connectionbus.retrieve._
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.connectionbus.retrieve.requests._
import com.dravivo.connectionbus.store.{BinaryStoreRequest, InternalStoreRequest, ObjectStoreRequest}
import com.dravivo.connectionbus.util.DecimalRounder
import com.dravivo.core.internal.ICore
import com.dravivo.datastorage.QueryBuilder
import com.dravivo.datastorage.accessrules.ConstraintExpressionGeneratorFactory
import com.dravivo.datastorage.accessrules.impl.{AccessRulesHandler, ConstraintExpressionGeneratorFactoryImpl}
import com.dravivo.datastorage.handler.cache.QueryCacheManager
import com.dravivo.datastorage.handler.{QueryHandler, QueryHandlerConfig}
import com.dravivo.datastorage.model.{Model, ModelConverter}
import com.dravivo.datastorage.modelresolver.impl.OQLTreeIdentifierToModelResolver
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.datastorage._
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.queryparser.{QueryParser, QueryParserImpl}
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.util.NamedThreads
import org.hsqldb.util.DatabaseManagerSwing
import org.osgi.service.component.annotations._

import java.io.{File, IOException, InputStream}
import java.net.ServerSocket
import java.sql.Connection
import java.util
import java.util.concurrent.{ExecutorService, Executors, ScheduledThreadPoolExecutor, ThreadPoolExecutor}
import java.util.function.Function
import java.util.{Optional, UUID}
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * Registered as one component under both ConnectionBus and ConnectionBusExt, so both service
 * lookups reach this same instance and share its lifecycle state.
 */
@Component(service = Array(classOf[ConnectionBus], classOf[ConnectionBusExt]))
class ConnectionBusImpl extends ConnectionBus with ConnectionBusExt {

  // Allow HSQLDB routines to call the methods of the date/time converter package
  System.setProperty("hsqldb.method_class_names", classOf[DateTimeLocalizationConverter].getPackageName + ".*")

  /**
   * Read only when initialize builds the SynchronizationManager from Inactive; a change after that
   * has no effect until shutdown and a fresh initialize.
   */
  var preAnalysisMigrationVersion: Version = PreAnalysisMigrationVersion

  /**
   * Holds the result of the last analysis in collectDatabaseSynchronizationInformation. It is null
   * before any analysis and null again after executeDDLCommands(core) has run it, which is how
   * that method tells there is nothing to execute.
   */
  private var dbSynchronizationInformation: DatabaseSynchronizationInformation = _

  private var sourceDatabaseConfiguration: DatabaseConfiguration = _

  /**
   * These fields stay null until initialize sets them, and the getters below return them as they
   * are, so a caller that runs before initialize sees null.
   */
  private var decimalRounder: DecimalRounder = _
  private var queryModelResolver: OQLTreeIdentifierToModelResolver = _
  private var remoteSourceVerifier: RemoteSourceVerifier = _
  private var constraintExpressionGeneratorFactory: ConstraintExpressionGeneratorFactory = _

  /**
   * Passed to both the data store and the synchronization manager for timed work; its thread count
   * comes from dataStorageConfiguration.schedulerThreads.
   */
  private var scheduledPool: ScheduledThreadPoolExecutor = _
  private var core: ICore = _
  private var config: ConnectionBusConfig = _
  private var tokenResolverCreator: TokenResolverCreator = _

  private var connectionMinibus: ConnectionMinibus = _

  private var queryCacheManager: QueryCacheManager = _

  private var connectionBusCache: ConnectionBusCache = _
  private var logManager: ILogManager = _
  private var model: Model = _

  private var synchronizationManager: SynchronizationManager = _

  private var statistics: ConnectionBusStatistics = _

  private var queryParser: QueryParser = _

  private var domainModelUtil: IDomainModelUtil = _

  /**
   * Wraps the by-name argument of initialize in a function, so the check is evaluated anew on each
   * get and store request rather than once.
   */
  private var licenseCheck: () => Unit = _

  /**
   * Taken from the minibus on the first initialize and cleared by shutdown, so a later initialize
   * fetches it again.
   */
  private var connectionManager: ConnectionManager = _

  private var requestAnalyzer: RequestAnalyzer = _

  private var queryHandlerConfiguration: QueryHandlerConfiguration = _

  /**
   * Cached thread pool used by the identifier pool and by execute(RunnableFuture).
   */
  private var pool: ThreadPoolExecutor = _

  /**
   * Created in initialize from Inactive; the transaction, savepoint, connection and mapper-name
   * methods below all delegate to it.
   */
  private var dataStore: JdbcDataStore = _

  private var mainDatabaseConfiguration: DatabaseConfiguration = _

  private var dataStorageConfiguration: DataStorageConfiguration = _

  private var logger: ILogNode = _
  /**
   * Supplies new identifiers, the entity names by id for identifier requests and checked
   * identifiers, and the UUID to entity id map.
   */
  private var identifierPool: IdentifierPool = _

  /**
   * Filled through addDataSourceQueryHandler, one entry per bound handler; duplicates are kept,
   * and getDataSourceQueryHandler returns the first match by name.
   */
  private val dataSourceQueryHandlers = new util.ArrayList[DataSourceQueryHandler]

  /**
   * Zero means startHsqldbGUI has not started an HSQLDB server yet. Once set, later calls reuse
   * that server, and shutdown does not clear the port.
   */
  private var hsqldbServerPort = 0

  /**
   * Created with the instance rather than in initialize, so it survives shutdown and is shared by
   * every QueryHandler from createQueryHandler.
   */
  private val accessRulesHandler = new AccessRulesHandler

  /**
   * Starts at Inactive. Every lifecycle method reads or advances it, and verifyRunningState
   * requires Running.
   */
  private val stateShifter = new StateShifter(InitialStates)

  @Reference
  def setLogManager(logManager: ILogManager): Unit = {
    this.logManager = logManager
    // initialize logs through this node, so this reference must be bound before initialize runs.
    this.logger = logManager.getLogNode("ConnectionBus")
  }

  @Reference
  def setConnectionBusStatistics(statistics: ConnectionBusStatistics): Unit = {
    this.statistics = statistics
  }

  @Reference
  def setMainDatabaseConfiguration(configuration: MainDatabaseConfiguration): Unit = {
    this.mainDatabaseConfiguration = configuration
  }

  @Reference
  def setSourceDatabaseConfiguration(configuration: SourceDatabaseConfiguration): Unit = {
    this.sourceDatabaseConfiguration = configuration
  }

  @Reference
  def setDataStorageConfiguration(configuration: DataStorageConfiguration): Unit = {
    this.dataStorageConfiguration = configuration
  }

  @Reference
  def setQueryHandlerConfiguration(configuration: QueryHandlerConfiguration): Unit = {
    this.queryHandlerConfiguration = configuration
  }

  /**
   * With MULTIPLE cardinality this is called once for each handler service, so the list grows with
   * each binding; removeDataSourceQueryHandler undoes one.
   */
  @Reference(cardinality = ReferenceCardinality.MULTIPLE)
  def addDataSourceQueryHandler(handler: DataSourceQueryHandler): Unit = {
    dataSourceQueryHandlers.add(handler)
  }

  @Reference
  def setConnectionMinibus(connectionMinibus: ConnectionMinibus): Unit = {
    this.connectionMinibus = connectionMinibus
  }

  def getModel: Model = model

  def getDataStorageConfiguration: DataStorageConfiguration = dataStorageConfiguration

  def getThreadPool: ExecutorService = pool

  def getDataStore: JdbcDataStore = dataStore

  def getDecimalRounder: DecimalRounder = decimalRounder

  def getQueryModelResolver: OQLTreeIdentifierToModelResolver = queryModelResolver

  def getRemoteSourceVerifier: RemoteSourceVerifier = remoteSourceVerifier

  def getConstraintExpressionGeneratorFactory: ConstraintExpressionGeneratorFactory = constraintExpressionGeneratorFactory

  def getScheduledThreadPool: ScheduledThreadPoolExecutor = scheduledPool

  def getCore: ICore = core

  def getAccessRulesHandler: AccessRulesHandler = accessRulesHandler

  def getConfig: ConnectionBusConfig = config

  def getTokenResolverCreator: TokenResolverCreator = tokenResolverCreator

  def getQueryCacheManager: QueryCacheManager = queryCacheManager

  def getConnectionBusCache: ConnectionBusCache = connectionBusCache

  def getLogManager: ILogManager = logManager

  /**
   * Builds a new mapping over the current model on each call; nothing is cached.
   */
  override def getRemoteKeyMapping: RemoteKeyMapping = new RemoteKeyMappingImpl(this, model)

  override def getDbSynchronizationInformation: DatabaseSynchronizationInformation = {
    dbSynchronizationInformation
  }

  /**
   * Works only from Started. It loads the database's name mappings into the data store's mapper,
   * then advances two steps, from Started through HasSyncQueries to DbHasSynced, ready for
   * postInitialize. Any other state throws.
   */
  override def skipSynchronization(): Unit = {
    stateShifter.currentState match {
      case Started =>
        fillMappingCache()
        stateShifter.transition().transition()
      case state => throw new ConnectionBusRuntimeException(s"ConnectionBus hasn't started yet. Current state is $state")
    }
  }

  /**
   * Delegates to the identifier pool built in initialize; before that the pool is null.
   */
  override def newIdentifier(entityId: Short): Long = {
    identifierPool.newIdentifier(entityId)
  }

  // The object part of the identifier with all 48 bits set
  override def maxIdentifier(entityId: Short): Long =
    GuidGenerator.generateGUID(entityId, 281474976710655L)

  /**
   * Boxes each Short value to java.lang.Short and copies the pool's map into an immutable Scala
   * map. The Java view returned is therefore a snapshot taken at call time, and it rejects changes
   * with UnsupportedOperationException.
   */
  override def getEntityIdsByUUID: util.Map[UUID, java.lang.Short] =
    identifierPool.entityIdsByUUID.view.mapValues(x => x: java.lang.Short).toMap.asJava

  override def getCurrentDDLCommand: CurrentSQLCommand = synchronizationManager.currentCommand

  /**
   * Unlike the one-argument overload, this runs the given information directly. It ignores core,
   * changes no lifecycle state and leaves the stored dbSynchronizationInformation untouched.
   */
  override def executeDDLCommands(core: ICore, dbSynchronizationInformation: DatabaseSynchronizationInformation): Unit = {
    synchronizationManager.execute(dbSynchronizationInformation)
  }

  /**
   * May be called more than once. The fields set before the state check are reassigned on every
   * call, while the pools, data store, identifier pool and synchronization manager are built only
   * from Inactive. The result comes from ConnectionBusInitializer, which runs on every call.
   */
  override def initialize(core: ICore, config: ConnectionBusConfig, licenseCheck: => Unit,
                          tokenResolverCreator: TokenResolverCreator,
                          databaseProfiler: DatabaseProfiler): DatabaseSynchronizationInformation = {
    this.core = core
    this.config = config
    this.licenseCheck = () => licenseCheck
    this.tokenResolverCreator = tokenResolverCreator

    this.decimalRounder = new DecimalRounder(config.decimalRoundingMode)

    // Builds the query model from the core's meta objects and associations; the resolver,
    // constraint factory and query parser set up here all read this model.
    this.model = ModelConverter.convert(core.getMetaObjects, core.getMetaAssociations)
    this.queryModelResolver = new OQLTreeIdentifierToModelResolver(model)
    this.constraintExpressionGeneratorFactory = new ConstraintExpressionGeneratorFactoryImpl(new XPathParserImpl(this), queryModelResolver)
    // The cache size limit comes from the injected query handler configuration, so that reference
    // must be bound first.
    this.queryCacheManager = new QueryCacheManager(queryHandlerConfiguration.maxQueryCacheSize)

    // Created only when absent; shutdown sets it back to null so the next initialize builds a
    // parser over the new model.
    if (queryParser == null)
      queryParser = new QueryParserImpl(dataStorageConfiguration, model, logManager)

    if (connectionManager == null)
      connectionManager = connectionMinibus.connectionManager

    val state = stateShifter.currentState

    // A second initialize without shutdown finds Started or a later state and skips this block,
    // keeping the existing data store and pools.
    if (state == Inactive) {
      domainModelUtil = new DomainModelUtilImpl(model, core)
      // newCachedThreadPool returns a ThreadPoolExecutor, which the cast relies on; it creates
      // threads on demand, named after ConnectionBus.
      this.pool = Executors.newCachedThreadPool(new NamedThreads.Factory("ConnectionBus")).asInstanceOf[ThreadPoolExecutor]
      this.scheduledPool = new ScheduledThreadPoolExecutor(
        dataStorageConfiguration.schedulerThreads,
        new NamedThreads.Factory("ConnectionBus-scheduled"))
      // Cancelled scheduled tasks leave the queue at once instead of staying there until their
      // delay ends.
      scheduledPool.setRemoveOnCancelPolicy(true)
      logger.debug("Initializing Connection Bus...")
      this.connectionBusCache = new ConnectionBusCache()

      // The data store receives the connection manager, cache, scheduled pool, statistics and
      // domain model utility set above, so these assignments must come first.
      this.dataStore = new JdbcDataStore(core, config, dataStorageConfiguration, connectionManager, connectionBusCache, databaseProfiler, getScheduledThreadPool, statistics, domainModelUtil)

      this.remoteSourceVerifier = new RemoteSourceVerifier(model, dataStore.getMapper)
      this.requestAnalyzer = new RequestAnalyzer(this, model, logManager)
      val maxWaitTime = dataStorageConfiguration.newIdentifierMaxWaitTime
      val maxReservationAmount = dataStorageConfiguration.identifierReservationMaximum
      val useNetworkTimeout = dataStorageConfiguration.useNetworkTimeout
      // Reserves identifiers through the data store on the cached pool. The wait time, reservation
      // maximum and network timeout flag come from the data storage configuration.
      this.identifierPool = new IdentifierPoolImpl(pool, dataStore, model, logger, maxWaitTime, maxReservationAmount, useNetworkTimeout)

      // Takes the migration version current at this moment and the minibus's data store
      // configurator; both stay fixed for this manager's life.
      this.synchronizationManager = new SynchronizationManager(
        dataStore, model, preAnalysisMigrationVersion, logManager, sourceDatabaseConfiguration, dataStorageConfiguration,
        connectionMinibus.loadJdbcDataStoreConfigurator,
        getScheduledThreadPool, statistics, identifierPool
      )

      // Moves from Inactive to Started, the state that collectDatabaseSynchronizationInformation
      // and skipSynchronization require.
      stateShifter.transition()
    }

    val initializer = ConnectionBusInitializer(connectionManager, logger)

    initializer.initialize()
  }

  /**
   * Analyzes only in Started. In any other state it returns the stored result, which is null once
   * executeDDLCommands(core) has cleared it.
   */
  override def collectDatabaseSynchronizationInformation(): DatabaseSynchronizationInformation = {
    stateShifter.currentState match {
      case Started =>
        logger.debug(s"Analyzing data store...")
        dbSynchronizationInformation = synchronizationManager.analyze()
        // With commands pending, the state stops at HasSyncQueries to wait for executeDDLCommands;
        // with none, it advances two steps to DbHasSynced. For example, an analysis that yields 3
        // commands leaves the state at HasSyncQueries.
        if (dbSynchronizationInformation.ddlCommands.nonEmpty) {
          stateShifter.transition()
        } else {
          stateShifter.transition().transition()
        }
        dbSynchronizationInformation
      case _ =>
        logger.debug("Either Ddl commands already exists and are not executed or the connection bus is in the running state!")
        dbSynchronizationInformation
    }
  }

  /**
   * Runs the stored analysis result and then advances one step if the manager reports ready. If
   * not, it resets to Inactive and advances to Started, so
   * collectDatabaseSynchronizationInformation can analyze again. Both branches clear the stored
   * result.
   */
  override def executeDDLCommands(core: ICore): Unit = {
    Option(dbSynchronizationInformation) match {
      case None =>
        logger.warn("No DDL commands available. Have you already synchronized the database or have you not restarted the MxRuntime after previously calling this?")
      case Some(synchronizationInformation) =>
        // An empty command list is not sent to the manager, but it still goes through the
        // readiness check below.
        if (synchronizationInformation.ddlCommands.nonEmpty) {
          logger.info(s"Executing ${synchronizationInformation.ddlCommands.size} database synchronization command(s)...")
          synchronizationManager.execute(synchronizationInformation)
          logger.info("Executing database synchronization commands finished.")
        }

        if (synchronizationManager.isReady) {
          logger.debug("Main datastore is in sync with domain model.")
          stateShifter.transition()
        }
        else {
          stateShifter.reset().transition()
        }

        // Discard the executed information, so a later analysis collects it anew
        dbSynchronizationInformation = null
    }
  }

  /**
   * Requires DbHasSynced. It records the versions and app name in the system version table,
   * finishes the data store's setup and moves to Running, after which requests are accepted.
   */
  override def postInitialize(dravivoVersion: String, modelVersion: String, appName: String): Unit = {
    val state = stateShifter.currentState
    if (state != DbHasSynced) {
      throw new ConnectionBusRuntimeException(s"Reached invalid connection bus state: $state");
    }

    SystemVersionTableUpdater.update(dataStore, dravivoVersion, modelVersion, appName)

    dataStore.postInitialize()
    stateShifter.transition()
  }

  /**
   * Each resource is null-guarded because shutdown can run without a prior initialize. The data
   * store stops before the connection manager and minibus, and both pools stop last.
   */
  override def shutdown(): Unit = {
    Option(dataStore).foreach(_.shutdown())
    Option(connectionManager).foreach(_.shutdown())
    Option(connectionMinibus).foreach(_.shutdown())

    Option(pool).foreach(_.shutdown())
    Option(scheduledPool).foreach(sp => {
      // With both policies off, periodic and delayed tasks already queued do not run after
      // shutdown.
      sp.setContinueExistingPeriodicTasksAfterShutdownPolicy(false)
      sp.setExecuteExistingDelayedTasksAfterShutdownPolicy(false)
      sp.shutdown()
    })

    // Clearing these makes the next initialize fetch a fresh connection manager and build a new
    // parser, and the reset to Inactive makes it rebuild the pools and data store too.
    connectionManager = null
    queryParser = null
    stateShifter.reset()
  }

  /**
   * Stores the stream as the parent's named binary field through the store request path, so the
   * license and running-state checks apply; a checked failure is rethrown unchecked.
   */
  override def commitBinaryField(context: IContext, parentObject: IDravivoObject, name: String, inputStream: InputStream, length: Option[Long]): Unit = {
    try {
      doRequest(context, new BinaryStoreRequest(parentObject, name, inputStream, length));
    } catch {
      case ce: ConnectionBusException => throw new ConnectionBusRuntimeException(ce);
    }
  }

  /**
   * Requires Running, and the XPath request must be an InternalGetRequest or the cast fails. The
   * callback receives the identifiers that the analyzer hands it.
   */
  override def doDeleteByConstraintRequest(context: IContext, request: XPathTextGetRequest, callback: Seq[IDravivoIdentifier] => Unit): Unit = {
    verifyRunningState()
    val getRequest = request.asInstanceOf[InternalGetRequest]
    requestAnalyzer.doDeleteByConstraint(context, getRequest, callback);
  }

  /**
   * Builds a new handler on each call. It uses the shared resolver, access rules handler,
   * constraint factory and cache manager plus a fresh token type resolver, so initialize must have
   * run first.
   */
  def createQueryHandler(logNode: ILogNode): QueryHandler = {
    val queryHandlerConfig = new QueryHandlerConfig(dataStorageConfiguration.dravivo10Behavior())
    new QueryHandler(this.getQueryModelResolver, this.getAccessRulesHandler, this.getConstraintExpressionGeneratorFactory, this.getQueryCacheManager, this.getTokenResolverCreator.createTokenTypeResolver(), queryHandlerConfig, logNode)
  }

  /**
   * Any state other than Running throws, including the states passed through during
   * synchronization.
   */
  def verifyRunningState(): Unit = {
    if (stateShifter.currentState != ConnectionBusImpl.Running)
      throw new ConnectionBusRuntimeException("ConnectionBus not yet initialized")
  }

  /**
   * Removes the first equal entry only and reports whether one was found.
   */
  def removeDataSourceQueryHandler(handler: DataSourceQueryHandler): Boolean = {
    dataSourceQueryHandlers.remove(handler)
  }

  def useNewQueryHandler: Boolean = queryHandlerConfiguration.useNewQueryHandler

  def getQueryParser: QueryParser = queryParser

  def getDomainModelUtil: IDomainModelUtil = domainModelUtil

  /**
   * Compares names with Scala equality, so a null name matches only a handler whose name is null.
   * Returns the earliest added match, or an empty Optional.
   */
  def getDataSourceQueryHandler(name: String): Optional[DataSourceQueryHandler] = dataSourceQueryHandlers.stream.filter((x: DataSourceQueryHandler) => x.name == name).findFirst

  /**
   * Loads the database's current name mappings into the mapper first, then asks the connection
   * manager's configurator for the commands for this storage configuration; this needs the data
   * store from initialize.
   */
  override def getInitialDatabaseCommands: util.List[SQLCommand] = {
    fillMappingCache()
    connectionManager.getConfigurator.getInitialDatabaseCommands(dataStorageConfiguration)
  }

  /**
   * Reads the mapping model from the database through the connection manager and hands it to the
   * data store mapper's updateNameMappings.
   */
  private def fillMappingCache(): Unit = {
    val databaseMappingModel = DatabaseMappingReader.getDatabaseMappingModel(connectionManager)
    dataStore.getMapper.updateNameMappings(databaseMappingModel);
  }

  override def createDatabase(): Unit = {
    connectionManager.getConfigurator.createDatabase()
  }

  /**
   * Works only for an HSQLDB main store. With a configured JDBC URL the GUI connects to that URL.
   * Without one, an HSQLDB server is started once on a free local port over the built-in database
   * files and reused by later calls.
   */
  override def startHsqldbGUI(): Unit = {
    val configuration = dataStore.getConfiguration
    if (!configuration.dbmsType.contains(DbmsType.HSQLDB)) {
      throw new ConnectionBusRuntimeException("Cannot start HSQLDB Management GUI: Main DataStore is not of type HSQLDB")
    } else {
      val url: String = if (configuration.jdbcUrl.isEmpty) {
        if (hsqldbServerPort == 0) {
          import org.hsqldb.server.Server
          val server = new Server
          server.setLogWriter(null)
          val port = findFreePort
          server.setPort(port)
          val serverUrl = new mutable.StringBuilder
          serverUrl.append("file:")
          // .get throws NoSuchElementException when no database name is configured. For example,
          // the name db1 gives the path builtInDatabasePath/hsqldb/db1/db1.
          val databaseName = configuration.databaseName.get
          val databasePath = new File(mainDatabaseConfiguration.builtInDatabasePath, s"hsqldb/$databaseName/$databaseName").toString
          // ifexists=true makes HSQLDB refuse to create a new database, so the server only opens
          // existing files.
          serverUrl.append(databasePath).append(";ifexists=true")
          server.setDatabasePath(0, serverUrl.toString)
          server.setDatabaseName(0, "")
          server.start()
          // Any state after start other than the one checked here counts as failure and is
          // reported with the server's error; the port is remembered only on success.
          if (server.getState != 1) {
            throw new ConnectionBusRuntimeException(s"Failed to start HSQLDB server at $serverUrl", server.getServerError);
          } else {
            logger.info(s"Started HSQLDB server at port $port");
            hsqldbServerPort = port
          }
        }
        s"jdbc:hsqldb:hsql://localhost:$hsqldbServerPort/"
      } else {
        configuration.jdbcUrl.get
      }
      // --noexit keeps the GUI from exiting the JVM when it closes; it logs in as SA.
      DatabaseManagerSwing.main(Array[String]("--noexit", "--driver", "org.hsqldb.jdbcDriver", "--url", url, "--user", "SA"))
    }
  }

  /**
   * Binding a ServerSocket to port 0 lets the OS pick a free port. Using closes the socket before
   * the number is returned, so the HSQLDB server can bind that port.
   */
  private def findFreePort: Int = {
    try {
      Using.resource(new ServerSocket(0)) {
        _.getLocalPort
      }
    } catch {
      case ioe: IOException => throw new ConnectionBusRuntimeException("Could not find free server port to start HSQLDB server", ioe)
    }
  }

  /**
   * Takes the IContext from the request's own execution context, so that context must already be
   * set; checked failures are rethrown unchecked.
   */
  override def doRequest(request: InternalGetRequest): Option[DataTable] = {
    try {
      doRequest(request.getExecutionContext.underlyingContext, request)
    } catch {
      case ce: ConnectionBusException => throw new ConnectionBusRuntimeException(ce)
    }
  }

  @throws[ConnectionBusException]
  override def doRequest(context: IContext, request: GetRequest): Option[DataTable] = {
    licenseCheck()
    verifyRunningState()
    val getRequest = request.asInstanceOf[InternalGetRequest]
    if (getRequest.getExecutionContext == null) {
      getRequest.setExecutionContext(createExecutionContext(context, getRequest.getLockType))
    }
    requestAnalyzer.doRequest(context, getRequest)
  }

  @throws[ConnectionBusException]
  override def doRequest(context: IContext, request: StoreRequest): Unit = {
    licenseCheck()
    verifyRunningState()
    val storeRequest = request.asInstanceOf[InternalStoreRequest]
    if (storeRequest.getExecutionContext == null)
      storeRequest.setExecutionContext(createExecutionContext(context))
    requestAnalyzer.doRequest(context, storeRequest)
  }

  override def createExecutionContext(context: IContext): ExecutionContext = createExecutionContext(context, GetRequest.NoLocking)

  /**
   * Takes the user name from the session and adds a transaction context with the default isolation
   * level only when the context is in a transaction; the last field is always None here.
   */
  private[connectionbus] def createExecutionContext(context: IContext, lockType: GetRequest.LockType): ExecutionContext = {
    val userName = context.getSession.getUserName
    val transactionContext = Option.when(context.isInTransaction)(
      new TransactionContext(context.getTransactionId, TransactionIsolationLevel.Default)
    )
    new ExecutionContext(context, new SessionContext(userName), transactionContext, None)
  }

  /**
   * Passes the identifier pool's entity names by id, so it works only after initialize.
   */
  override def createIdentifierGetRequest: InternalIdentifierGetRequest = new InternalIdentifierGetRequest(queryParser, identifierPool.entityNamesById)

  override def createOQLTextGetRequest: InternalOqlTextGetRequest = new InternalOqlTextGetRequest(queryParser)

  override def createLimitedXPathTextGetRequest: InternalLimitedXPathTextGetRequest = new InternalLimitedXPathTextGetRequest(queryParser)

  override def createXPathTextGetRequest: InternalXPathTextGetRequest = new InternalXPathTextGetRequest(queryParser)

  override def createAutoNumberNextValueGetRequest(entityName: String, attributeName: String): InternalAutoNumberNextValueGetRequest =
    new InternalAutoNumberNextValueGetRequest(queryParser, entityName, attributeName)

  override def createStoreRequest(storeType: StoreType): InternalStoreRequest = new ObjectStoreRequest(storeType)

  override def createRetrievalSchema: InternalRetrievalSchema = new InternalRetrievalSchema

  override def createMetaAssociationSchema(metaAssociationName: String, retrievalSchema: RetrievalSchema): InternalMetaAssociationSchema = {
    new InternalMetaAssociationSchema(metaAssociationName, retrievalSchema.asInstanceOf[InternalRetrievalSchema])
  }

  override def convertToSelectQuery(select: Select): SelectQuery = dataStore.convertToSelectQuery(select)

  override def commit(transactionContext: TransactionContext): Unit = commitTransaction(transactionContext.id)

  override def commitTransaction(transactionId: UUID): Unit = dataStore.commitTransaction(transactionId)

  /**
   * Runs the task on the cached pool and returns the same object as its Future, so the caller
   * waits on it or cancels it there.
   */
  def execute[V](runnable: java.util.concurrent.RunnableFuture[V]): java.util.concurrent.Future[V] = {
    pool.execute(runnable)
    runnable
  }

  override def execute(queryBuilder: QueryBuilder): List[Row] = {
    QueryBuilderHandler.executeQuery(queryBuilder, this)
  }

  override def startTransaction: UUID = dataStore.startTransaction

  override def addSavepoint(transactionId: UUID): UUID = dataStore.addSavepoint(transactionId)

  override def removeSavepoint(transactionId: UUID, savepointId: UUID): Unit = {
    dataStore.removeSavepoint(transactionId, savepointId)
  }

  override def rollbackTransaction(transactionId: UUID): Unit = dataStore.rollbackTransaction(transactionId)

  override def rollbackSavepoint(transactionId: UUID, savepointId: UUID): Unit = {
    dataStore.rollbackSavepoint(transactionId, savepointId)
  }

  override def isTransactionAlive(transactionId: UUID): Boolean = dataStore.isTransactionAlive(transactionId)

  /**
   * Reads one binary column with a raw OQL query. For example, the name Contents on object 42 of
   * type Mod.Doc gives SELECT Contents FROM Mod.Doc WHERE ID = 42. A missing table, a missing
   * column or zero rows each throw; only the first row's value is used, cast to InputStream.
   */
  override def retrieveBinaryField(context: IContext, parentObject: IDravivoObject, name: String): InputStream = {
    val id = parentObject.getId
    val query = s"SELECT $name FROM ${id.getObjectType} WHERE ID = ${id.toLong}"
    val request = createOQLTextGetRequest
    request.setQuery(query)
    request.setResultType(ResultType.RAW)
    try {
      val dataSetOption = doRequest(context, request)
      if (dataSetOption.nonEmpty) {
        val dataTable = dataSetOption.get
        val dataTableSchema = dataTable.getSchema
        if (!dataTableSchema.hasColumn(name))
          throw new ConnectionBusRuntimeException(s"Binary column query result doesn't have a column with the name '$name'.")
        if (dataTable.getRowCount <= 0)
          throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table rows.")
        val dataRow = dataTable.getRows.get(0)
        dataRow.getValue(context, name).asInstanceOf[InputStream]
      } else {
        throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table.")
      }
    } catch {
      case e: ConnectionBusException => throw new ConnectionBusRuntimeException(e)
    }
  }

  override def getDatabaseTableName(metaobject: IMetaObject): String = dataStore.getMapper.getTableName(metaobject)

  override def getDatabaseTableName(metaassociation: IMetaAssociation): String = dataStore.getMapper.getTableName(metaassociation)

  /** The statistics set with setConnectionBusStatistics, which count and read the statements. */
  override def getStatistics: ConnectionBusReadOnlyStatistics = statistics match {
    // A statistics object that doesn't also implement the read-only interface makes this throw
    // IllegalStateException.
    case readable: ConnectionBusReadOnlyStatistics => readable
    case other => throw new IllegalStateException(s"The connection bus statistics ${other} can't be read.")
  }

  override def getDatabaseColumnName(metaprimitive: IMetaPrimitive): String = dataStore.getMapper.getColumnName(metaprimitive)

  override def getDatabaseChildColumnName(metaassociation: IMetaAssociation): String = dataStore.getMapper.getChildColumnName(metaassociation)

  override def getDatabaseParentColumnName(metaassociation: IMetaAssociation): String = dataStore.getMapper.getParentColumnName(metaassociation)

  /**
   * With an execution context, the function runs on that context's connection, which is left open.
   * Without one, it gets a fresh connection that Using closes after the function returns, even
   * when it throws. An SQLException in either path becomes a RuntimeException.
   */
  override def executeWithConnection[R](executionContext: Option[ExecutionContext], function: Function[Connection, R]): R = {
    if (executionContext.isDefined) {
      executeWithContext(function)(executionContext.get)
    } else {
      execute(function)()
    }
  }

  /**
   * Returns a function that executeWithConnection applies to the context; the catch covers both
   * getting the connection and running the function.
   */
  private def executeWithContext[R](function: Function[Connection, R]): (ExecutionContext) => R = {
    executionContext => {
      try {
        val connection = dataStore.getConnection(executionContext)
        function.apply(connection)
      } catch {
        case sqlException: java.sql.SQLException =>
          throw new RuntimeException("Error occurred with database connection", sqlException)
      }
    }
  }

  /**
   * Returns a thunk that opens, uses and closes its own connection; the caller invokes it
   * immediately.
   */
  private def execute[R](function: Function[Connection, R]): () => R = {
    () => {
      try {
        Using.resource(dataStore.getConnection()) { connection =>
          function.apply(connection)
        }
      } catch {
        case e: java.sql.SQLException =>
          throw new RuntimeException("Error occurred with database connection", e)
      }
    }
  }

  /* Creates a DravivoIdentifier from an unverified long value, but only when the entity id
   * in its upper 16 bits belongs to a known entity. */
  def createCheckedDravivoIdentifier(id: Long): Option[IDravivoIdentifier] = {
    // The arithmetic shift followed by toShort keeps the top 16 bits. For example, id
    // 0x0003000000000007 gives entity id 3, and ids with the sign bit set give negative entity
    // ids. An unknown entity id yields None without calling core.
    val entityId = (id >> 48).toShort
    Option.when(identifierPool.entityNamesById.contains(entityId)) {
      core.createDravivoIdentifier(id)
    }
  }
}

object ConnectionBusImpl {

  val VERSION: Version = Version.parse("4.2")

  /**
   * Default value for preAnalysisMigrationVersion on each new instance.
   */
  private val PreAnalysisMigrationVersion: Version = PreanalysisPhaseMigrationHelper.VERSION

  sealed trait ConnectionBusState
  case object Inactive extends ConnectionBusState
  case object Started extends ConnectionBusState
  case object HasSyncQueries extends ConnectionBusState
  case object DbHasSynced extends ConnectionBusState
  case object Running extends ConnectionBusState

  /**
   * Lifecycle order that StateShifter walks: initialize reaches Started, analysis or skipping
   * reaches HasSyncQueries or DbHasSynced, and postInitialize reaches Running.
   */
  val InitialStates = List(Inactive, Started, HasSyncQueries, DbHasSynced, Running)

  // Walks through the given states in order; the head of the remaining list is the current state
  class StateShifter(initialStates: List[ConnectionBusState]) {

    /**
     * Volatile, so a state change made on the lifecycle thread is seen by request threads calling
     * verifyRunningState.
     */
    @volatile
    private var states: List[ConnectionBusState] = initialStates

    /**
     * Throws NoSuchElementException once transitions have gone past Running and emptied the list.
     */
    def currentState: ConnectionBusState = states.head

    /**
     * Drops the current state without checking it, and returns this so steps chain, as in
     * transition().transition().
     */
    def transition(): StateShifter = {
      states = states.tail
      this;
    }

    /**
     * Goes back to the full list, so the state is Inactive again; a transition() chained after it
     * lands on Started.
     */
    def reset(): StateShifter = {
      states = initialStates
      this;
    }
  }
}

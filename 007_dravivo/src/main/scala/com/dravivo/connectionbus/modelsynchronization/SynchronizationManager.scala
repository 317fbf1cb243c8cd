/*
 * Runs database synchronization as a fixed sequence of states. When a source database is
 * configured and the main database is empty, it first copies the source's table structure and then
 * its data. It then brings the main database in line with the domain model. Callers alternate
 * analyze(), which returns the synchronization information for the current state, with execute(),
 * which runs that information's DDL commands or data copy and advances the state machine.
 * Analyzers with nothing to do skip ahead themselves, and the source data store is created at most
 * once and shut down after copying or when it cannot be used.
 */
package com.dravivo.connectionbus.modelsynchronization

import com.dravivo.basis.connectionbus.modelsynchronization.{DatabaseSynchronizationInformation, CurrentSQLCommand}
import com.dravivo.connectionbus.modelsynchronization.datacopy.CopyUtils._
import SimpleStateMachine._
import com.dravivo.connectionbus.modelsynchronization.analysis.mappingreaders._
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.{DestinationMappingModelGenerator}
import DatabaseSynchronizationInformation._
import com.dravivo.connectionbus.connections.jdbc._
import com.dravivo.connectionbus.{ConnectionBusRuntimeException, Version, ConnectionBusCache, IdentifierPool, ConnectionBusInitializer}
import com.dravivo.connectionbus.configuration.DataStorageConfiguration
import com.dravivo.connectionbus.modelsynchronization.datacopy._
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.logging.ILogManager
import java.util.concurrent.ScheduledThreadPoolExecutor

object SynchronizationManager {
  
    sealed abstract class SynchronizationState
    case object AnalyzeSourceStructureForCopy extends SynchronizationState
    case object Copying extends SynchronizationState
    case object AnalyzingOnCurrentDatabase extends SynchronizationState
    case object Ready extends SynchronizationState
}

class SynchronizationManager(
    dataStore: JdbcDataStore,
    model: Model,
    preAnalysisMigrationVersion: Version,
    logManager: ILogManager,
    sourceDatabaseConfiguration: DatabaseConfiguration,
    dataStorageConfiguration: DataStorageConfiguration,
    configuratorLoader: DatabaseConfiguration => JdbcDataStoreConfigurator,
    scheduledThreadPool: ScheduledThreadPoolExecutor,
    statistics: com.dravivo.basis.connectionbus.ConnectionBusStatistics,
    identifierPool: IdentifierPool) extends SynchronizationManagerHelper {

    import SynchronizationManager._

    /**
     * Maps each state to the analyzer that builds its information. The analyzers rely on this
     * order: skipping twice from the source-structure state passes Copying and lands on
     * current-database analysis.
     */
    protected val stateMachine: SimpleStateMachine[_, DatabaseSynchronizationInformation] = SimpleStateMachine[SynchronizationState, DatabaseSynchronizationInformation](
        AnalyzeSourceStructureForCopy  -> analyzeSourceStructureForCopy _,
        Copying                        -> analyzeCopying _,
        AnalyzingOnCurrentDatabase     -> analyzeCurrentDatabase _,
        Ready                          -> readySynchronizationInformation _
    )

    /**
     * Holds a generator only while execute() is running a DDL executor or copy handler, so
     * currentCommand can report the command in progress.
     */
    private var currentCommandInfoGenerator: Option[() => CurrentSQLCommand] = None

    def isReady : Boolean = stateMachine.isFinished

    def analyze() : DatabaseSynchronizationInformation = stateMachine.effect

    /**
     * Copying always advances the state machine when done. Model synchronization advances only
     * when the information reports isReady.
     */
    def execute(syncInfo : DatabaseSynchronizationInformation) {
        syncInfo match {
            case modelSyncInfo: ModelSynchronizationInformation =>
                synchronizeModel(modelSyncInfo)
            case copySyncInfo: CopyDatabaseInformation =>
                copyData(copySyncInfo)
        }
    }

    /**
     * Gives null rather than an Option when nothing is executing, because the generator is
     * installed only during execute().
     */
    def currentCommand: CurrentSQLCommand = {
        for {
            generator <- currentCommandInfoGenerator
        } yield generator()
    }.getOrElse(null)

    private val cbLogger = logManager.getLogNode("ConnectionBus")
    private val syncLogger = logManager.getLogNode("ConnectionBus_Synchronize")

    /**
     * Diffs the domain model's mapping against the main database. If no DDL is needed, it skips to
     * Ready and returns that state's information instead.
     */
    private def analyzeCurrentDatabase() : DatabaseSynchronizationInformation = {
        val syncInfo = analyzeMappingModel(_ => new ModelerMappingReader(dataStore.getMapper, dataStorageConfiguration.useForeignKeyConstraints).getModelerMappingModel(model))

        if(syncInfo.ddlCommands.nonEmpty)
            syncInfo
        else
            stateMachine.skip.effect
    }

    private def isSourceDatabaseSpecified = sourceDatabaseConfiguration.dbmsType.isDefined

    /**
     * There are three cases: no source configured, a main database that already has tables, or an
     * empty main database whose structure is taken from the source.
     */
    private def analyzeSourceStructureForCopy(): DatabaseSynchronizationInformation = {
        if (!isSourceDatabaseSpecified) {
            stateMachine.skip.effect
        }
        else if (!dataStore.isCurrentDatabaseEmpty) {
            cbLogger.warn("Source database settings are specified, but the main database already contains tables. Please remove the source database settings.")
            shutdownSourceDatabase()
            // Skips both copy states, since with tables already present neither structure nor data
            // is copied.
            stateMachine.skip.skip.effect
        }
        else {
            val sourceDataSource = createSourceDataStore
            // Reads the source schema and converts it into a mapping for the main database's
            // mapper. Diffing that mapping against the main database yields the DDL needed to
            // recreate the structure.
            val sourceMappingModel = DatabaseMappingReader.getDatabaseMappingModel(sourceDataSource.getConnectionManager)
            val destinationMappingModel = DestinationMappingModelGenerator.generateDestinationMappingModel(sourceMappingModel)(dataStore.getMapper)
            val syncInfo = analyzeMappingModel(_ => destinationMappingModel)

            if (syncInfo.ddlCommands.nonEmpty) {
                syncInfo.setReason(DatabaseStructureCopyFromSource);
                syncInfo
            } else {
                // Empty DDL means the structures already match, so analysis moves on to data
                // copying.
                stateMachine.skip.effect
            }
        }
    }

    private def analyzeCopying(): DatabaseSynchronizationInformation = {
        if (isSourceDatabaseSpecified) {
            val syncInfo = createCopyHandler(createSourceDataStore, dataStore, logManager).analyze()
            // A copy analysis that finds zero tables is treated as having nothing to do.
            if (syncInfo.tableCount > 0) {
                syncInfo
            } else {
                stateMachine.skip.effect
            }
        }
        else {
            stateMachine.skip.effect
        }
    }

    /**
     * Any failure shuts the new connection manager down before throwing, so an unusable source
     * leaves no connections open.
     */
    private lazy val sourceDataStore = {
        val connectionManager = ConnectionManager(configuratorLoader, sourceDatabaseConfiguration, dataStorageConfiguration.jdbcLoginTimeout, cbLogger)

        val syncInfo = {
            try {
                ConnectionBusInitializer(connectionManager, cbLogger).initialize()
            } catch {
                case e: Exception =>
                    connectionManager.shutdown()
                    throw new ConnectionBusRuntimeException("Cannot copy data from source database to current database, because the source database is not reachable.", e)
            }
        }

        // A source that reports it would have to be created holds nothing to copy, so it is
        // rejected.
        if (syncInfo.shouldCreateDatabase()) {
            connectionManager.shutdown()
            throw new ConnectionBusRuntimeException("Cannot copy data from source database to current database, because the source database does not exist")
        }

        // No-op profiler for the source data store
        val databaseProfiler = new com.dravivo.basis.connectionbus.DatabaseProfiler {
            def logEnterDatabase(context: com.dravivo.systemwideinterfaces.core.IContext, query: String) = null;
            def logExitDatabase(context: com.dravivo.systemwideinterfaces.core.IContext, profileFuture: java.util.concurrent.Future[Object]) { }
        }
        
        // Reuses the main store's core, config and domain-model utilities, but with the source's
        // own connection manager and a fresh cache.
        val dataSource = new JdbcDataStore(dataStore.getCore, dataStore.config, dataStorageConfiguration, connectionManager, new ConnectionBusCache(), databaseProfiler, scheduledThreadPool, statistics, dataStore.getDomainModelUtil)
        
        // Set only after construction succeeds, so shutdownSourceDatabase never forces this lazy
        // val just to close it again.
        isSourceDataStoreLoaded = true

        dataSource
    }

    override protected def createModelSynchronizationUpdater(): ModelSynchronizationUpdater =
        new ModelSynchronizationUpdater(dataStore, logManager, model, dataStore.config.uniquenessSyncMode, preAnalysisMigrationVersion, identifierPool)

    /**
     * srcDataStore is by-name, so the caller's source store expression is handed over unevaluated.
     */
    override protected def createCopyHandler(srcDataStore: => JdbcDataStore, dstDataStore: JdbcDataStore, logManager: ILogManager): CopyHandler =
        new CopyHandler(srcDataStore, dataStore, logManager)

    override protected def createSourceDataStore = sourceDataStore

    override protected def createDDLCommandExecutor(connectionManager: ConnectionManager, logManager: ILogManager) = new DdlCommandExecutor(connectionManager, logManager)

    /**
     * Reached after every earlier state has been skipped or executed; the returned information is
     * tagged as a domain model update.
     */
    private def readySynchronizationInformation(): DatabaseSynchronizationInformation = {
        val syncInfo = new ModelSynchronizationInformation(dataStore.getQueryRenderer, dataStore.getConnectionManager)
        syncInfo.setReason(DomainModelUpdate)
        syncInfo
    }

    private def synchronizeModel(syncInfo: ModelSynchronizationInformation) {
        import scala.jdk.CollectionConverters._

        val executor = createDDLCommandExecutor(syncInfo.connectionManager, logManager)
        // The generator is installed before execution and cleared after it, so currentCommand
        // follows the executor's progress.
        currentCommandInfoGenerator = Some(() => executor.currentCommand)

        val ddlCommands = syncInfo.ddlCommands
        syncLogger.debug(s"Executing ${ddlCommands.size} database synchronization command(s)...")

        executor.execute(ddlCommands.asJava);

        currentCommandInfoGenerator = None

        if (syncInfo.isReady) stateMachine.skip
    }

    private def copyData(syncInfo: CopyDatabaseInformation) {
        val handler = createCopyHandler(createSourceDataStore, dataStore, logManager)
        currentCommandInfoGenerator = Some(() => handler.currentCommand)

        handler.migrate(syncInfo)

        currentCommandInfoGenerator = None
        // The source is no longer needed once its data has been migrated.
        shutdownSourceDatabase()
        stateMachine.skip
    }

    /**
     * Entity limits are checked first, so an incompatible model throws before any DDL is rendered.
     * Both callers ignore the Boolean passed to sourceModel.
     */
    private def analyzeMappingModel(sourceModel: Boolean => analysis.mapping.MappingModel): ModelSynchronizationInformation = {
        analyzeModelEntitySizes()

        val modelSynchronizationUpdater = createModelSynchronizationUpdater()
        val syncInfo = modelSynchronizationUpdater.analyzeAndRender(sourceModel)
        // Every rendered DDL command is logged at trace level.
        val cbLogger = logManager.getLogNode("ConnectionBus")
        if (cbLogger.isTraceEnabled()) {
            syncInfo.ddlCommands foreach { command =>
                cbLogger.trace(command.getValue())
            }
        }

        syncInfo
    }

    /**
     * This initializer runs during construction. sourceDataStore is only forced later through the
     * analyzers, so setting the flag to true there is not overwritten.
     */
    private var isSourceDataStoreLoaded = false

    private def shutdownSourceDatabase() =
        if (isSourceDataStoreLoaded) {
            // The connection manager is fetched before the store shuts down and is closed after
            // it.
            val connectionManager = sourceDataStore.getConnectionManager
            sourceDataStore.shutdown()

            connectionManager.shutdown()
        }

    /**
     * Collects every size and count violation across persistable entities and throws one exception
     * listing them all.
     */
    def analyzeModelEntitySizes() {
        val mapper = dataStore.getMapper

        // Lazy, so the entity list is never built when the mapper defines neither limit.
        lazy val entities = model.entityTypes().filter(_.isPersistable())

        // A mapper without a given limit yields no violations for it.
        def findViolations(limit : Option[Int], validate : (Int, ModelEntityType) => Option[String]) =
            limit.map{ l =>
                entities.flatMap(validate(l, _))
            }.getOrElse(Seq.empty)

        val sizeViolations = findViolations(mapper.maxAttributeSize, attributeSizeViolation)
        val countViolations = findViolations(mapper.maxAttributeCount, attributeCountViolation)
        val violations = sizeViolations ++ countViolations

        if(violations.nonEmpty) {
            // The flatMap over strings produces characters that mkString rejoins, so each
            // violation appears on its own line prefixed with a tab and dash.
            val errorMessage = s"This model is incompatible with the limitations of ${dataStore.getDbmsType}. " +
              "The following limitation violation(s) have been found: " +
              violations.flatMap( s"\n\t- " + _).mkString
            throw new com.dravivo.connectionbus.ConnectionBusRuntimeException(errorMessage)
        }
    }

    private def attributeSizeViolation(maxSize : Int, entityType: ModelEntityType) : Option[String]= {
        val attributeDataTypes = entityType.declaredAttributeTypes().map(_.dataType())
        // Sums the mapper's size for each declared attribute's data type. For example, sizes 100,
        // 200 and 300 give 600, which exceeds a limit of 500.
        val tooLarge = attributeDataTypes.map(dataStore.getMapper.calculateAttributeSize).sum > maxSize
        if(tooLarge) Some(s"Sum of attributes sizes for entity ${entityType.name()} exceeds DB limits") else None
    }

    private def attributeCountViolation(maxCount : Int, entityType: ModelEntityType) : Option[String] = {
        // Counts declared attributes. For example, four attributes against a maxCount of 3 yields
        // the "Too many attributes" message.
        val attributeCount = entityType.declaredAttributeTypes().map(_.dataType()).size
        val tooMany = attributeCount > maxCount
        if(tooMany) Some(s"Too many attributes for entity ${entityType.name()}") else None
    }
}

/**
 * Factory hooks that SynchronizationManager overrides to build its updater, copy handler, source
 * store and DDL executor; a subclass can override them to supply other objects.
 */
trait SynchronizationManagerHelper {

    protected def createModelSynchronizationUpdater(): ModelSynchronizationUpdater

    protected def createCopyHandler(srcDataStore: => JdbcDataStore, dstDataStore: JdbcDataStore, logManager: ILogManager): CopyHandler

    protected def createSourceDataStore: JdbcDataStore

    protected def createDDLCommandExecutor(connectionManager: ConnectionManager, logManager: ILogManager): DdlCommandExecutor
}

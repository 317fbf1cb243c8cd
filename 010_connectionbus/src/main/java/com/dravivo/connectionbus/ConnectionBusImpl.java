/*
 * Acts as the OSGi component that serves data requests and manages the main database. Injected
 * configurations, a log manager and any number of named data source query handlers arrive first;
 * `initialize` then builds the domain model and the parts that use it: the query resolver, the
 * data store, the request analyzer and the synchronization manager. Startup then moves through the
 * `ConnectionBusState` steps: `initialize`, then `collectDatabaseSynchronizationInformation`, then
 * `executeDDLCommands` when needed, then `postInitialize`. `shutdown` resets the state so that
 * `initialize` can rebuild everything. At run time, each get or store request runs the license
 * check, gets an execution context and goes to the request analyzer, while raw JDBC work goes
 * through the data store's connections.
 */
package com.dravivo.connectionbus;

import com.dravivo.basis.connectionbus.ConnectionBus;
import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.TokenResolverCreator;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.handler.DataSourceQueryHandler;
import com.dravivo.basis.connectionbus.modelsynchronization.CurrentSQLCommand;
import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.basis.connectionbus.requests.ConnectionBusConfig;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.basis.connectionbus.requests.StoreType;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.basis.connectionbus.requests.types.StoreRequest;
import com.dravivo.basis.util.ProfileUtil;
import com.dravivo.connectionbus.configuration.DataStorageConfiguration;
import com.dravivo.connectionbus.configuration.MainDatabaseConfiguration;
import com.dravivo.connectionbus.configuration.QueryHandlerConfiguration;
import com.dravivo.connectionbus.configuration.SourceDatabaseConfiguration;
import com.dravivo.connectionbus.connections.jdbc.ConnectionManager;
import com.dravivo.connectionbus.connections.jdbc.DatabaseConfiguration;
import com.dravivo.connectionbus.connections.jdbc.DbmsType;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreConfigurator;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreConfiguratorLoader;
import com.dravivo.connectionbus.modelsynchronization.ModelVersionUpdater;
import com.dravivo.connectionbus.modelsynchronization.SynchronizationManager;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.InternalMetaAssociationSchema;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.QueryBuilderHandler;
import com.dravivo.connectionbus.retrieve.RemoteSourceVerifier;
import com.dravivo.connectionbus.retrieve.RemoteSources;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery.FromLegacyOqlConverter;
import com.dravivo.connectionbus.retrieve.requests.InternalAutoNumberNextValueGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalIdentifierGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalLimitedXPathTextGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalOqlTextGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalXPathTextGetRequest;
import com.dravivo.connectionbus.store.BinaryStoreRequest;
import com.dravivo.connectionbus.store.InternalStoreRequest;
import com.dravivo.connectionbus.store.ObjectStoreRequest;
import com.dravivo.connectionbus.util.DecimalRounder;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.internal.ICore;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.datastorage.QueryBuilder;
import com.dravivo.datastorage.Row;
import com.dravivo.datastorage.SessionContext;
import com.dravivo.datastorage.TransactionContext;
import com.dravivo.datastorage.TransactionIsolationLevel;
import com.dravivo.datastorage.accessrules.impl.AccessRulesHandler;
import com.dravivo.datastorage.dependentqueries.impl.AggregateQueryGenerator;
import com.dravivo.datastorage.dependentqueries.impl.DependentQueriesGenerator;
import com.dravivo.datastorage.model.Model;
import com.dravivo.datastorage.model.ModelConverter;
import com.dravivo.datastorage.modelresolver.impl.OQLTreeIdentifierToModelResolver;
import com.dravivo.datastorage.query.plans.Select;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.queryparser.QueryParser;
import com.dravivo.queryparser.QueryParserImpl;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.hsqldb.server.Server;
import org.hsqldb.util.DatabaseManagerSwing;
import org.osgi.service.component.annotations.ReferenceCardinality;

import scala.Option;
import scala.collection.JavaConverters;
import scala.compat.java8.OptionConverters;
import scala.runtime.BoxedUnit;
import scala.util.Try;

@org.osgi.service.component.annotations.Component
public final class ConnectionBusImpl implements ConnectionBus, ConnectionBusExt {

    /**
     * Stays null until the first `initialize` and again after `shutdown`. Several methods
     * dereference it, so they need `initialize` to have run first.
     */
    private ConnectionBusState state;
    /**
     * The startup steps are compared by `ordinal()`, so the declaration order is part of the
     * logic. `collectDatabaseSynchronizationInformation` treats every state from
     * `HAS_GENERATED_SYNC_QUERIES` onward as already analyzed, so reordering the constants changes
     * which calls do work.
     */
    public enum ConnectionBusState {
        STARTED("started"),
        HAS_GENERATED_SYNC_QUERIES("has generated synchronization queries"),
        DB_HAS_SYNCED("database has synced"),
        RUNNING("running");

        /**
         * This readable text is what `toString` returns, so it is what appears wherever a state is
         * printed.
         */
        private final String description;
        ConnectionBusState(String description) {
            this.description = description;
        }
        @Override
        public String toString() {
            return description;
        }
    }

    public static final Version VERSION = Version.parse("4.2");

    /**
     * Built in the first-pass block of `initialize`. Every get and store request is handed to it
     * after its execution context has been set.
     */
    private RequestAnalyzer requestAnalyzer;

    private ConnectionBusCache connectionBusCache;
    private ILogNode logger;
    private ILogManager logManager;
    private DataStorageConfiguration dataStorageConfiguration;
    private QueryHandlerConfiguration queryHandlerConfiguration;
    private DatabaseConfiguration mainDatabaseConfiguration;
    private DatabaseConfiguration sourceDatabaseConfiguration;

    /**
     * Built when the instance is constructed, so `setLogManager` can pass the log manager on to
     * each loader before any configurator is loaded.
     */
    private final Map<String, JdbcDataStoreConfiguratorLoader> dataStoreConfiguratorLoaders = createDataStoreConfiguratorLoaders();

    /**
     * Holds the cached thread pool made by `Executors.newCachedThreadPool`, whose result is a
     * `ThreadPoolExecutor`, which is what the cast relies on. It is shared by the identifier pool
     * and by `execute(RunnableFuture)`.
     */
    private ThreadPoolExecutor pool = null;
    /**
     * Caches the result of the last analysis. `executeDDLCommands` sets it back to null once its
     * commands have been applied.
     */
    private DatabaseSynchronizationInformation dbSynchronizationInformation;
    private ICore core;
    private ConnectionBusConfig config;
    private scala.Function0<BoxedUnit> licenseCheck;
    private TokenResolverCreator tokenResolverCreator;
    private JdbcDataStore dataStore;
    private ConnectionManager connectionManager;
    private QueryParser queryParser;
    /**
     * Set only by `startHsqldbGUI` after it starts the local server, so later GUI launches reuse
     * that server instead of starting another.
     */
    private boolean isHsqldbServerStarted;
    private InternalConnectionBusStatistics statistics = new InternalConnectionBusStatistics();
    private DecimalRounder decimalRounder;

    /**
     * Created only by `postInitialize`. `createIdentifierGetRequest`, `newIdentifier` and
     * `getEntityIdsByUUID` all need `postInitialize` to have succeeded first.
     */
    private IdentifierPool identifierPool;
    private SynchronizationManager synchronizationManager;
    private Model model;

    private OQLTreeIdentifierToModelResolver queryModelResolver;
    private DependentQueriesGenerator dependentQueriesGenerator;
    private AggregateQueryGenerator aggregateQueriesGenerator;
    private RemoteSourceVerifier remoteSourceVerifier;
    /**
     * Final and created with the instance, so the same handler survives a `shutdown` followed by a
     * new `initialize`.
     */
    private final AccessRulesHandler accessRulesHandler = new AccessRulesHandler();
    private IDomainModelUtil domainModelUtil;

    /**
     * Filled and emptied by the OSGi bind and unbind methods below. `getDataSourceQueryHandler`
     * reads it on every lookup.
     */
    private List<DataSourceQueryHandler> dataSourceQueryHandlers = new ArrayList<>();

    /**
     * Keys each built-in loader by the string its `dbmsType()` returns. `Collectors.toMap` throws
     * `IllegalStateException` if two loaders report the same key. `loadJdbcDataStoreConfigurator`
     * looks up by `DbmsType.toString()`, so each loader's key must match that string form.
     */
    private static Map<String, JdbcDataStoreConfiguratorLoader> createDataStoreConfiguratorLoaders() {
        return Arrays.asList(
                new com.dravivo.connectionbus.connections.jdbc.implementations.db2.Loader(),
                new com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.Loader(),
                new com.dravivo.connectionbus.connections.jdbc.implementations.mysql.Loader(),
                new com.dravivo.connectionbus.connections.jdbc.implementations.oracle.Loader(),
                new com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.Loader(),
                new com.dravivo.connectionbus.connections.jdbc.implementations.saphana.Loader(),
                new com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.Loader()
        )
        .stream()
        .collect(Collectors.toMap(JdbcDataStoreConfiguratorLoader::dbmsType, java.util.function.Function.identity()));
    }

    /**
     * Must be bound before `initialize`, which passes the `"ConnectionBus"` log node made here to
     * the connection manager and writes debug output through it.
     */
    @org.osgi.service.component.annotations.Reference
    public void setLogManager(ILogManager logManager) {
        this.logManager = logManager;
        this.logger = logManager.getLogNode("ConnectionBus");
        for (JdbcDataStoreConfiguratorLoader configuratorLoader : dataStoreConfiguratorLoaders.values()) {
            configuratorLoader.setLogManager(logManager);
        }
    }

    @org.osgi.service.component.annotations.Reference
    public void setMainDatabaseConfiguration(MainDatabaseConfiguration mainDatabaseConfiguration) {
        this.mainDatabaseConfiguration = mainDatabaseConfiguration;
    }
    @org.osgi.service.component.annotations.Reference
    public void setSourceDatabaseConfiguration(SourceDatabaseConfiguration sourceDatabaseConfiguration) {
        this.sourceDatabaseConfiguration = sourceDatabaseConfiguration;
    }
    @org.osgi.service.component.annotations.Reference
    public void setDataStorageConfiguration(DataStorageConfiguration dataStorageConfiguration) {
        this.dataStorageConfiguration = dataStorageConfiguration;
    }
    @org.osgi.service.component.annotations.Reference
    public void setQueryHandlerConfiguration(QueryHandlerConfiguration queryHandlerConfiguration) {
        this.queryHandlerConfiguration = queryHandlerConfiguration;
    }

    /**
     * The reference has multiple cardinality, so each bound handler is appended.
     * `getDataSourceQueryHandler` returns the earliest-bound handler when two handlers share a
     * name.
     */
    @org.osgi.service.component.annotations.Reference(cardinality = ReferenceCardinality.MULTIPLE)
    public void addDataSourceQueryHandler(DataSourceQueryHandler handler) {
        this.dataSourceQueryHandlers.add(handler);
    }

    /**
     * `List.remove(Object)` removes only the first element equal to the handler.
     */
    public void removeDataSourceQueryHandler(DataSourceQueryHandler handler) {
        this.dataSourceQueryHandlers.remove(handler);
    }

    /**
     * Reads the injected query handler configuration on each call, so it needs that reference to
     * be bound.
     */
    public boolean useNewQueryHandler() {
        return queryHandlerConfiguration.useNewQueryHandler();
    }

    public boolean failOnQueryDifference() {
        return queryHandlerConfiguration.failOnQueryDifference();
    }

    public OQLTreeIdentifierToModelResolver getQueryModelResolver() {
        return queryModelResolver;
    }

    public DependentQueriesGenerator getDependentQueriesGenerator() {
        return dependentQueriesGenerator;
    }

    public AggregateQueryGenerator getAggregateQueriesGenerator() {
        return aggregateQueriesGenerator;
    }

    public RemoteSourceVerifier getRemoteSourceVerifier() {
        return remoteSourceVerifier;
    }

    public AccessRulesHandler getAccessRulesHandler() {
        return this.accessRulesHandler;
    }

    public QueryParser getQueryParser() {
        return queryParser;
    }

    public ConnectionBusConfig getConfig() {
        return config;
    }

    public TokenResolverCreator getTokenResolverCreator() {
        return tokenResolverCreator;
    }

    public IDomainModelUtil getDomainModelUtil() {
        return domainModelUtil;
    }

    public DataStorageConfiguration getDataStorageConfiguration() {
        return this.dataStorageConfiguration;
    }

    /**
     * Compares names with `Objects.equals`, so a null name matches a handler whose `name()` is
     * null. It returns empty when no handler matches.
     */
    public Optional<DataSourceQueryHandler> getDataSourceQueryHandler(String name) {
        return this.dataSourceQueryHandlers.stream().filter(it -> Objects.equals(it.name(), name)).findFirst();
    }

    /**
     * The lambda calls `getDataSourceQueryHandler` each time it runs, so handlers bound after this
     * object was made are still found.
     */
    public RemoteSources getRemoteSources() {
        return new RemoteSources(name -> getDataSourceQueryHandler(name));
    }

    public ExecutorService getThreadPool() {
        return pool;
    }

    /**
     * Order matters here: first the DBMS type must be present, because `Option.get` on an empty
     * option throws. Then a loader must exist for that type, or an unknown-type exception is
     * thrown. Only then is the configuration validated, where a defined result is an error message
     * that is thrown as is.
     */
    public JdbcDataStoreConfigurator loadJdbcDataStoreConfigurator(DatabaseConfiguration configuration) {
        DbmsType dbmsType = configuration.dbmsType().get();
        JdbcDataStoreConfiguratorLoader configuratorLoader = dataStoreConfiguratorLoaders.get(dbmsType.toString());
        if (configuratorLoader == null) {
            throw new ConnectionBusRuntimeException("Unknown database type:" + dbmsType);
        }
        Option<String> validationResult = configuration.validate();
        if (validationResult.isDefined()) {
            throw new ConnectionBusRuntimeException(validationResult.get());
        }

        return configuratorLoader.load(configuration);
    }

    /**
     * Each call overwrites core, config, license check, token resolver creator, rounder, model and
     * model-based helpers. The query parser and connection manager are made only when null, which
     * is true on the first call and after `shutdown`. The block guarded by a null state builds the
     * thread pool, cache, data store and analyzers once per lifecycle. The initializer's result is
     * returned on every call.
     */
    public DatabaseSynchronizationInformation initialize(ICore core, ConnectionBusConfig connectionBusConfig, scala.Function0<BoxedUnit> licenseCheck, TokenResolverCreator tokenResolverCreator) {
        this.core = core;
        this.config = connectionBusConfig;
        this.licenseCheck = licenseCheck;
        this.tokenResolverCreator = tokenResolverCreator;
        this.decimalRounder = new DecimalRounder(connectionBusConfig.decimalRoundingMode());
        // The model built from the core's meta objects and associations is shared by the resolver,
        // the dependent-query generator, the query parser, the request analyzer and the
        // synchronization manager.
        this.model = ModelConverter.convert(core.getMetaObjects(), core.getMetaAssociations());
        this.queryModelResolver = new OQLTreeIdentifierToModelResolver(this.model);
        // Gets a `RemoteSources` whose lookup reads the live handler list, so the generator sees
        // handlers bound later.
        this.dependentQueriesGenerator = new DependentQueriesGenerator(this.model, this.getRemoteSources());
        this.aggregateQueriesGenerator = new AggregateQueryGenerator();

        if (this.queryParser == null) {
            this.queryParser = new QueryParserImpl(this.dataStorageConfiguration, this.model, this.logManager);
        }

        if (this.connectionManager == null) {
            this.connectionManager = new ConnectionManager(this::loadJdbcDataStoreConfigurator, mainDatabaseConfiguration, logger);
        }

        if (this.state == null) {
            this.domainModelUtil = DomainModelUtil.apply(this.model, core);
            pool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
            logger.debug("Initializing Connection Bus...");
            connectionBusCache = new ConnectionBusCache();
            // The two `ProfileUtil` method references are passed as hooks around database work,
            // along with the configured minimum query duration for logging.
            this.dataStore = new JdbcDataStore(
                    core,
                    connectionBusConfig,
                    this.connectionManager,
                    connectionBusCache,
                    ProfileUtil::logEnterDatabase,
                    ProfileUtil::logExitDatabase,
                    dataStorageConfiguration.logMinDurationQuery());

            this.remoteSourceVerifier = new RemoteSourceVerifier(this.model, this.dataStore.getMapper());
            requestAnalyzer = new RequestAnalyzer(this, model, this.logManager);
            // Receives `loadJdbcDataStoreConfigurator` as a function so it can load a configurator
            // for the source database configuration it is given.
            synchronizationManager = new SynchronizationManager(dataStore, model, logManager, sourceDatabaseConfiguration, dataStorageConfiguration, this::loadJdbcDataStoreConfigurator);

            // Setting `STARTED` here makes later `initialize` calls skip this block until
            // `shutdown` clears the state.
            this.state = ConnectionBusState.STARTED;
        }

        return ConnectionBusInitializer.apply(this.connectionManager, this.logger).initialize();
    }

    /**
     * Synchronized so that concurrent callers do not run `analyze` twice. From
     * `HAS_GENERATED_SYNC_QUERIES` onward it returns the cached field without analyzing. That
     * field can be null: after `executeDDLCommands` succeeds, the state is `DB_HAS_SYNCED` and the
     * field has been cleared, so this returns null. When `executeDDLCommands` leaves the state at
     * `STARTED`, the next call analyzes again.
     */
    public synchronized DatabaseSynchronizationInformation collectDatabaseSynchronizationInformation() {
        if (this.state.ordinal() >= ConnectionBusState.HAS_GENERATED_SYNC_QUERIES.ordinal()) {
            return dbSynchronizationInformation;
        }

        this.logger.debug("Analyzing data store...");
        this.dbSynchronizationInformation = synchronizationManager.analyze();

        // Any DDL command means the database still needs changes. With none, the state jumps
        // straight to `DB_HAS_SYNCED`, which is the only state `postInitialize` acts in.
        if (this.dbSynchronizationInformation.getDDLCommands().size() > 0) {
            this.state = ConnectionBusState.HAS_GENERATED_SYNC_QUERIES;
        } else {
            this.state = ConnectionBusState.DB_HAS_SYNCED;
        }

        return this.dbSynchronizationInformation;
    }

    /**
     * Uses the configurator held by the connection manager, so it needs `initialize` to have
     * created that manager.
     */
    public List<SQLCommand> getInitialDatabaseCommands(Configuration configuration) {
        return this.connectionManager.getConfigurator().getInitialDatabaseCommands(configuration, getDataStorageConfiguration());
    }

    public void createDatabase() {
        this.connectionManager.getConfigurator().createDatabase();
    }

    /**
     * Allowed only when the data store's configuration is HSQLDB. With no JDBC URL set, it serves
     * the built-in database through a local HSQLDB server. Otherwise it connects the GUI to the
     * configured URL.
     */
    public void startHsqldbGUI() {
        DatabaseConfiguration mainDatabaseConfiguration = getDataStore().getConfiguration();

        if (!DbmsType.HSQLDB.equals(mainDatabaseConfiguration.dbmsType().get())) {
            throw new ConnectionBusRuntimeException("Cannot start HSQLDB Management GUI: Main DataStore is not of type HSQLDB");
        }

        String jdbcUrl;
        if (mainDatabaseConfiguration.jdbcUrl().isEmpty()) {
            // The built-in database is served by a local HSQLDB server started once on demand
            if (!isHsqldbServerStarted) {
                Server server = new Server();
                server.setLogWriter(null);
                StringBuilder sb = new StringBuilder();
                sb.append("file:");
                String dbName = mainDatabaseConfiguration.databaseName().get();
                // The folder comes from the injected `mainDatabaseConfiguration` field, not from
                // the local variable of the same name, which holds the data store's configuration.
                // For example, a database named `app` becomes
                // `file:<builtInDatabasePath>/hsqldb/app/app;ifexists=true`. The `ifexists=true`
                // setting makes HSQLDB refuse to create a missing database.
                sb.append(new java.io.File(this.mainDatabaseConfiguration.builtInDatabasePath(), "hsqldb/" + dbName + "/" + dbName).toString());
                sb.append(";ifexists=true");
                server.setDatabasePath(0, sb.toString());
                // An empty name publishes database 0 at the server root, which is why the URL
                // below ends in a bare slash.
                server.setDatabaseName(0, "");
                server.start();
                isHsqldbServerStarted = true;
            }
            jdbcUrl = "jdbc:hsqldb:hsql://localhost/";
        } else {
            jdbcUrl = mainDatabaseConfiguration.jdbcUrl().get();
        }

        // `--noexit` keeps the JVM running when the manager window closes. The GUI logs in as the
        // `SA` user.
        String args[] = new String[]{"--noexit", "--driver", "org.hsqldb.jdbcDriver",
                "--url", jdbcUrl, "--user", "SA"};
        DatabaseManagerSwing.main(args);
    }

    /**
     * Does nothing unless the state is exactly `DB_HAS_SYNCED`, so a second call in `RUNNING` is a
     * no-op. The steps run in order: write the runtime and model versions, let the data store
     * finish setup, then build the identifier pool, which needs the data store and the thread
     * pool. Only after that is the state set to `RUNNING`.
     */
    public void postInitialize(String runtimeVersion, String modelVersion) {
        if (this.state.ordinal() != ConnectionBusState.DB_HAS_SYNCED.ordinal()) {
            return;
        }
        ModelVersionUpdater.updateModelVersion(this.dataStore, runtimeVersion, modelVersion);
        this.dataStore.postInitialize();
        this.initializeIdentifierPool();
        this.state = ConnectionBusState.RUNNING;
    }

    public JdbcDataStore getDataStore() {
        return dataStore;
    }

    public DatabaseSynchronizationInformation getDbSynchronizationInformation() {
        return dbSynchronizationInformation;
    }

    /**
     * Synchronized with `collectDatabaseSynchronizationInformation`, so that the cached
     * information cannot change while it runs. The new state depends on
     * `synchronizationManager.isReady()` rather than on how many commands ran: not ready returns
     * to `STARTED`, so the next collect analyzes again. Calling it again after the information has
     * been cleared only logs a warning.
     */
    public synchronized void executeDDLCommands(com.dravivo.core.internal.ICore core) throws DravivoException {
        if (dbSynchronizationInformation != null) {
            // A null command list counts as zero commands, so no execution is attempted, but the
            // readiness check and the clearing below still happen.
            int dllCommandsCount = dbSynchronizationInformation.getDDLCommands() != null ? dbSynchronizationInformation.getDDLCommands().size() : 0;
            if (dllCommandsCount > 0) {
                logger.info("Executing " + dllCommandsCount + " database synchronization command(s)...");
                synchronizationManager.execute(dbSynchronizationInformation);
                logger.info("Executing database synchronization commands finished.");
            }

            if (!synchronizationManager.isReady()) {
                this.state = ConnectionBusState.STARTED;
            } else {
                logger.debug("Main datastore is in sync with domain model.");
                this.state = ConnectionBusState.DB_HAS_SYNCED;
            }

            // Cleared so that a repeated call goes to the warning branch instead of running the
            // same commands twice.
            dbSynchronizationInformation = null;
        } else {
            logger.warn("No DDL commands available. Have you already synchronized the database or have you not restarted the MxRuntime after previously calling this?");
        }
    }

    /**
     * Runs the given commands directly. It neither checks nor changes the state, leaves the cached
     * information alone, and takes no lock.
     */
    public void executeDDLCommands(com.dravivo.core.internal.ICore core, DatabaseSynchronizationInformation dBSynchronizationInformation) throws ConnectionBusException {
        synchronizationManager.execute(dBSynchronizationInformation);
    }

    public CurrentSQLCommand getCurrentDDLCommand() {
        return synchronizationManager.currentCommand();
    }

    /**
     * Shuts down the data store, then the connection manager, then the thread pool. Clearing the
     * connection manager, query parser and state makes the next `initialize` recreate them and
     * rerun its first-pass block. `ExecutorService.shutdown` stops new tasks but does not wait for
     * running ones.
     */
    public void shutdown() {
        if (this.dataStore != null) {
            this.dataStore.shutdown();
        }
        if (connectionManager != null) {
            connectionManager.shutdown();
            connectionManager = null;
        }
        if (pool != null) {
            pool.shutdown();
        }
        this.queryParser = null;
        this.state = null;
    }

    @Override
    public Option<DataTable> doRequest(InternalGetRequest request) {
        try {
            return this.doRequest(request.getExecutionContext().underlyingContext(), request);
        } catch (ConnectionBusException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    /**
     * The license check runs before anything else on every get request. The cast means only
     * `InternalGetRequest` implementations are accepted. A context is created only when the
     * request has none, so a context supplied by the caller, with its transaction, is kept.
     */
    public Option<DataTable> doRequest(IContext iContext, GetRequest getRequest) throws ConnectionBusException {
        licenseCheck.apply();
        InternalGetRequest internalRequest = (InternalGetRequest) getRequest;
        if (internalRequest.getExecutionContext() == null) {
            internalRequest.setExecutionContext(createExecutionContext(iContext));
        }
        return this.requestAnalyzer.doRequest(iContext, internalRequest);
    }

    /**
     * Store counterpart of the get overload above: it has the same license check, the same cast
     * rule for `InternalStoreRequest`, and the same rule of keeping an existing context.
     */
    public void doRequest(IContext iContext, StoreRequest storeRequest) throws ConnectionBusException {
        licenseCheck.apply();
        InternalStoreRequest internalRequest = (InternalStoreRequest) storeRequest;
        if (internalRequest.getExecutionContext() == null) {
            internalRequest.setExecutionContext(createExecutionContext(iContext));
        }
        this.requestAnalyzer.doRequest(iContext, internalRequest);
    }

    @Override
    public ExecutionContext createExecutionContext(IContext context) {
        String userName = context.getSession().getUserName();
        SessionContext sessionContext = new SessionContext(userName);

        Optional<TransactionContext> transactionContext;
        if (context.isInTransaction()) {
            transactionContext = Optional.of(new TransactionContext(context.getTransactionId(), TransactionIsolationLevel.Default()));
        } else {
            transactionContext = Optional.empty();
        }

        return new ExecutionContext(context, sessionContext, OptionConverters.toScala(transactionContext), OptionConverters.toScala(Optional.empty()));
    }

    @Override
    public InternalIdentifierGetRequest createIdentifierGetRequest() {
        return new InternalIdentifierGetRequest(queryParser, this.identifierPool.entityNamesById());
    }

    @Override
    public InternalOqlTextGetRequest createOQLTextGetRequest() {
        return new InternalOqlTextGetRequest(queryParser);
    }

    @Override
    public InternalLimitedXPathTextGetRequest createLimitedXPathTextGetRequest() {
        return new InternalLimitedXPathTextGetRequest(queryParser);
    }

    @Override
    public InternalXPathTextGetRequest createXPathTextGetRequest() {
        return new InternalXPathTextGetRequest(queryParser);
    }

    @Override
    public InternalGetRequest createAutoNumberNextValueGetRequest(String entityName, String attribute) {
        return new InternalAutoNumberNextValueGetRequest(queryParser, entityName, attribute);
    }

    @Override
    public InternalStoreRequest createStoreRequest(StoreType type) {
        return new ObjectStoreRequest(type);
    }

    @Override
    public InternalRetrievalSchema createRetrievalSchema() {
        return new InternalRetrievalSchema();
    }

    @Override
    public InternalMetaAssociationSchema createMetaAssociationSchema(String s, RetrievalSchema retrievalSchema) {
        // Accepts only schemas made by `createRetrievalSchema`, because of the cast to
        // `InternalRetrievalSchema`.
        return new InternalMetaAssociationSchema(s, ((InternalRetrievalSchema) retrievalSchema));
    }

    @Override
    public Select convertToSelect(SelectQuery query, TimeZone timeZone) {
        // `Option.apply` turns a null DBMS type into `None`, so the converter can run without
        // knowing the database dialect.
        return (new FromLegacyOqlConverter(timeZone, Option.apply(this.dataStore.getDbmsType()))).convert(query);
    }

    @Override
    public void commit(TransactionContext transaction) {
        this.commitTransaction(transaction.id());
    }

    public void commitTransaction(UUID transactionId) {
        this.dataStore.commitTransaction(transactionId);
    }

    /**
     * Runs the task on the shared pool and returns the same object, so the caller waits on it. It
     * needs `initialize` to have created the pool.
     */
    public <V> Future<V> execute(RunnableFuture<V> future) {
        this.pool.execute(future);
        return future;
    }

    @Override
    public scala.collection.immutable.List<Row> execute(QueryBuilder queryBuilder) {
        return QueryBuilderHandler.executeQuery(queryBuilder, this);
    }

    public void addSavepoint(UUID transactionId, UUID savepointId) {
        this.dataStore.addSavepoint(transactionId, savepointId);
    }

    public void removeSavepoint(UUID transactionId, UUID savepointId) {
        this.dataStore.removeSavepoint(transactionId, savepointId);
    }

    public void rollbackTransaction(UUID transactionId) {
        this.dataStore.rollbackTransaction(transactionId);
    }

    public void rollbackSavepoint(UUID transactionId, UUID savepointId) {
        this.dataStore.rollbackSavepoint(transactionId, savepointId);
    }

    /**
     * Builds an OQL text query from the column, the object type and the numeric id, inserted as
     * they are. For example, column `Data`, type `M.Doc` and id 42 give `SELECT Data FROM M.Doc
     * WHERE ID = 42`. The raw result must contain a table with that column and at least one row,
     * or a runtime exception names which check failed. Only the first row's value is returned.
     */
    public InputStream retrieveBinaryField(IContext iContext, IDravivoObject dravivoObject, String column) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(column);
        sb.append(" FROM ");
        IDravivoIdentifier id = dravivoObject.getId();
        sb.append(id.getObjectType());
        sb.append(" WHERE ID = ");
        sb.append(id.toLong());

        InternalOqlTextGetRequest oqlGetRequest = createOQLTextGetRequest();
        oqlGetRequest.setQuery(sb.toString());
        oqlGetRequest.setResultType(ResultType.RAW);

        try {
            Option<DataTable> optionalColumnDataTable = this.doRequest(iContext, oqlGetRequest);
            if (optionalColumnDataTable.nonEmpty()) {
                IDataTable columnDataTable = optionalColumnDataTable.get();
                if (columnDataTable.getSchema().hasColumn(column)) {
                    if (columnDataTable.getRowCount() > 0) {
                        IDataRow row = columnDataTable.getRows().get(0);
                        return (InputStream) row.getValue(iContext, column);
                    } else {
                        throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table rows.");
                    }
                } else {
                    throw new ConnectionBusRuntimeException("Binary column query result doesn't have a column with the name '" + column + "'.");
                }
            } else {
                throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table.");
            }
        } catch (ConnectionBusException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    /**
     * The length is set on the request before it goes through `doRequest`, so it receives the same
     * license check and execution context as any store request.
     */
    public void commitBinaryField(IContext iContext, IDravivoObject dravivoObject, String column, InputStream value, long length) {
        BinaryStoreRequest binaryStoreRequest = new BinaryStoreRequest(dravivoObject, column, value);
        binaryStoreRequest.setLength(length);

        try {
            this.doRequest(iContext, binaryStoreRequest);
        } catch (ConnectionBusException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    public ConnectionBusCache getConnectionBusCache() {
        return connectionBusCache;
    }

    /**
     * Delegates to the identifier pool, which exists only after `postInitialize`.
     */
    public long newIdentifier(short entityId) {
        return identifierPool.newIdentifier(entityId);
    }

    /**
     * Returns a Java view over the pool's Scala map. The raw `Map` cast gives it the declared key
     * and value types.
     */
    public Map<UUID, Short> getEntityIdsByUUID() {
        return (Map) JavaConverters.mapAsJavaMapConverter(identifierPool.entityIdsByUUID()).asJava();
    }

    /**
     * Needs the thread pool, data store and model to exist already. The longest time to wait for a
     * new identifier comes from the data storage configuration.
     */
    private void initializeIdentifierPool() {
        this.identifierPool = new IdentifierPool(pool, dataStore, model, dataStorageConfiguration.newIdentifierMaxWaitTime());
    }

    /**
     * Reads the name from the data store's mapper. This and the four lookups below it need
     * `initialize` to have created the data store.
     */
    public String getDatabaseTableName(IMetaObject metaObject) {
        return getDataStore().getMapper().getTableName(metaObject);
    }

    public String getDatabaseTableName(IMetaAssociation metaAssociation) {
        return getDataStore().getMapper().getTableName(metaAssociation);
    }

    public String getDatabaseColumnName(IMetaPrimitive metaPrimitive) {
        return getDataStore().getMapper().getColumnName(metaPrimitive);
    }

    public String getDatabaseChildColumnName(IMetaAssociation metaAssociation) {
        return getDataStore().getMapper().getChildColumnName(metaAssociation);
    }

    public String getDatabaseParentColumnName(IMetaAssociation metaAssociation) {
        return getDataStore().getMapper().getParentColumnName(metaAssociation);
    }

    @Override
    public InternalConnectionBusStatistics getStatistics() {
        return this.statistics;
    }

    public DecimalRounder getDecimalRounder() {
        return decimalRounder;
    }

    @Override
    public <R> R executeWithConnection(Option<ExecutionContext> executionContext, Function<java.sql.Connection, R> func) {
        if (executionContext.isDefined()) {
            return this.executeWithContext(func).apply(executionContext.get());
        } else {
            return this.execute(func).get();
        }
    }

    /**
     * Wraps a `SQLException` from getting the context's connection in a `RuntimeException`.
     * Exceptions thrown by the function itself pass through unchanged.
     */
    private <R> java.util.function.Function<ExecutionContext, R> executeWithContext(Function<java.sql.Connection, R> func) {
        return context -> {
            try {
                return func.apply(this.getDataStore().getConnection(context));
            } catch (SQLException e) {
                throw new RuntimeException("Error occurred with database connection", e);
            }
        };
    }

    /**
     * The try-with-resources closes the connection even when the function throws. Any
     * `SQLException`, whether from opening or from closing, comes out as a `RuntimeException`.
     */
    private <R> Supplier<R> execute(Function<java.sql.Connection, R> func) {
        return () -> {
            try (java.sql.Connection connection = this.getDataStore().getConnection()) {
                return func.apply(connection);
            } catch (SQLException e) {
                throw new RuntimeException("Error occurred with database connection", e);
            }
        };
    }

    /**
     * Failures come back inside the `Try` instead of being thrown. An empty option inside a
     * success means the property has no value.
     */
    public Try<Option<String>> getSystemProperty(String propertyName) {
        return this.getDataStore().getSystemProperty(propertyName);
    }

    public Try<BoxedUnit> setSystemProperty(String propertyName, Option<String> propertyValue) {
        return this.getDataStore().setSystemProperty(propertyName, propertyValue);
    }

    public ICore getCore() {
        return this.core;
    }
}

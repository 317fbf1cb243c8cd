/*
 * Serves as the entry point to the relational store. It wires injected services, builds a JDBC
 * data store and mapper for the configured DBMS, and routes get and store requests through a
 * request analyzer. Startup follows the phases in ConnectionBusState: initializeConnectionManager,
 * then validateLocalComponent for setup and schema analysis, then executeDDLCommands when DDL is
 * pending, then initialize, which reaches RUNNING only from DB_HAS_SYNCED. Transactions,
 * savepoints, binary fields and name lookups delegate to the data store and its mapper. The
 * component, data store, analyzer and pool are set only in validateLocalComponent, so most other
 * methods need it to have run.
 */
package com.dravivo.connectionbus;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.dravivo.connectionbus.configuration.SourceDatabaseConfiguration;
import com.dravivo.connectionbus.connections.jdbc.ConnectionManager;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.ModelVersionUpdater;
import com.dravivo.connectionbus.modelsynchronization.SynchronizationManager;
import com.dravivo.connectionbus.retrieve.MetaAssociationSchema;
import com.dravivo.connectionbus.retrieve.QueryBuilderHandler;
import com.dravivo.connectionbus.retrieve.RetrievalSchema;
import com.dravivo.connectionbus.retrieve.SortExpression;
import com.dravivo.connectionbus.retrieve.requests.AutoNumberNextValueGetRequest;
import com.dravivo.connectionbus.retrieve.requests.IdentifierGetRequest;
import com.dravivo.connectionbus.retrieve.requests.LimitedXPathTextGetRequest;
import com.dravivo.connectionbus.retrieve.requests.OQLTextGetRequest;
import com.dravivo.connectionbus.retrieve.requests.XPathTextGetRequest;
import com.dravivo.connectionbus.store.AssociationStorer;
import com.dravivo.connectionbus.store.BinaryStoreRequest;
import com.dravivo.connectionbus.store.StoreRequest;
import com.dravivo.connectionbus.util.DecimalRounder;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.Configuration;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.datastorage.QueryBuilder;
import com.dravivo.datastorage.Row;
import com.dravivo.datastorage.SessionContext;
import com.dravivo.datastorage.TransactionContext;
import com.dravivo.datastorage.TransactionIsolationLevel;
import com.dravivo.datastorage.model.ModelEventConstants;
import com.dravivo.datastorage.modelinfo.ModelInfo;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.DBMSType;
import com.dravivo.systemwideinterfaces.connectionbus.JDBCDataStoreConfiguration;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.CurrentSQLCommand;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IMetaAssociationSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IIdentifierGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IStoreRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.StringUtils;
import org.hsqldb.server.Server;
import org.hsqldb.util.DatabaseManagerSwing;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import scala.Option;
import scala.collection.JavaConverters;

@Component
public final class ConnectionBusImpl implements ConnectionBus, com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus {

    /**
     * Lists the startup phases in the order they are reached. Every check compares ordinal()
     * values, so reordering the constants changes which branches run.
     */
    public static enum ConnectionBusState {
        STARTED("started"),
        HAS_GENERATED_SYNC_QUERIES("has generated synchronization queries"),
        DB_HAS_SYNCED("database has synced"),
        RUNNING("running");
        private final String description;


        private ConnectionBusState(String description) {
            this.description = description;
        }


        /**
         * Prints the readable description, so DB_HAS_SYNCED shows as "database has synced".
         */
        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Null until validateLocalComponent first runs. After that, validate, executeDDLCommands and
     * initialize move it forward or back to STARTED.
     */
    private ConnectionBusState state;

    public static final Version VERSION = Version.parse("4.0.7");
    private RequestAnalyzer requestAnalyzer;
    /**
     * Created once in the constructor and passed into every JDBCDataStore built here. The store
     * and callers of getConnectionBusCache therefore share one cache.
     */
    private final ConnectionBusCache connectionBusCache;
    private ILogNode logger;
    private ILogManager logManager;

    private SourceDatabaseConfiguration sourceDatabaseConfiguration;
    private EventAdmin eventAdmin;
    
    /**
     * Created in validateLocalComponent; execute(RunnableFuture) depends on it having been set.
     */
    private ThreadPoolExecutor pool = null;
    /**
     * Holds the last schema analysis result. executeDDLCommands sets it to null after running,
     * which is how a repeated call is detected.
     */
    private DatabaseSynchronizationInformation dbSynchronizationInformation;
    private LocalComponent component;
    private JDBCDataStore dataStore;

    private ConnectionManager connectionManager;
    private QueryParser queryParser;


    // hsqldb
    private boolean isHsqldbServerStarted;

    /**
     * Created with the instance and returned as is by getStatistics.
     */
    private ConnectionBusStatistics statistics = new ConnectionBusStatistics();
    private DecimalRounder decimalRounder;
    /**
     * Null until getEntityIdsByUUID builds it, and newIdentifier relies on that call having
     * happened.
     */
    private IdentifierPool identifierPool;
    private SynchronizationManager synchronizationManager;
    private ModelInfo modelInfo;

    public ConnectionBusImpl() {
        connectionBusCache = new ConnectionBusCache();
    }

    /**
     * Also derives the "ConnectionBus" log node. This binding must come before
     * initializeConnectionManager, which hands that logger on.
     */
    @Reference
    public void setLogManager(ILogManager logManager) {
        this.logManager = logManager;
        this.logger = logManager.getLogNode("ConnectionBus");
    }

    @Reference
    public void setQueryParser(QueryParser queryParser) {
        this.queryParser = queryParser;
    }

    @Reference
    public void setSourceDatabaseConfiguration(SourceDatabaseConfiguration sourceDatabaseConfiguration) {
        this.sourceDatabaseConfiguration = sourceDatabaseConfiguration;
    }

    @Reference
    public void setEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    @Reference
    public void setModelInfo(ModelInfo modelInfo) {
        this.modelInfo = modelInfo;
    }

    public QueryParser getQueryParser() {
        return queryParser;
    }


    /**
     * Must run before the other startup methods, because each of them reaches the database through
     * this manager or its configurator.
     */
    public void initializeConnectionManager(JDBCDataStoreConfiguration jdbcDataStoreConfiguration) {
        connectionManager = new ConnectionManager(jdbcDataStoreConfiguration, logger);
    }

    /**
     * Builds a one-off initializer from the current manager and logger and returns its result. It
     * leaves the bus state unchanged.
     */
    public DatabaseSynchronizationInformation initializeConnection() {
        ConnectionBusInitializer initializer = ConnectionBusInitializer.apply(connectionManager, logger);
        return initializer.initialize();
    }

    /**
     * Synchronized, so only one thread performs setup at a time. Setup runs when the state is null
     * or STARTED. Because executeDDLCommands can return the state to STARTED, the data store,
     * pool, analyzer and synchronization manager are then created anew. In later states setup is
     * skipped and validate returns the stored analysis.
     */
    public synchronized DatabaseSynchronizationInformation validateLocalComponent(LocalComponent component) {
        if(state == null || state.ordinal() <= ConnectionBusState.STARTED.ordinal()) {
            // Prepare the model first
            sendRequestForModelPreparation(component);

            // Initialize the local component and the mapper
            this.component = component;
            // The DBMS type from the configuration selects the mapper, and every getDatabase*Name
            // lookup later goes through it.
            final Mapper mapper = Mapper.getInstance(connectionManager.getConfigurator().getConfiguration().getDBMSType());

            // A cached pool creates threads on demand and reuses idle ones; the cast keeps the
            // concrete ThreadPoolExecutor type in the field.
            pool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
            logger.debug("Initializing Connection Bus...");
            // The rounding mode is read from the project settings once, at setup.
            decimalRounder = new DecimalRounder(component.projectStore().getProjectSettings().getDecimalRoundingMode());

            dataStore = new JDBCDataStore(component, connectionManager, connectionBusCache, mapper);

            dataStore.initialize();
            // The analyzer receives this bus and handles every get and store request passed to
            // doRequest.
            requestAnalyzer = new RequestAnalyzer(this);

            synchronizationManager = new SynchronizationManager(dataStore, logManager, sourceDatabaseConfiguration);

            // Marks setup as done; validate below then picks the next phase.
            this.state = ConnectionBusState.STARTED;
        }

        return validate();
    }

    public List<SQLCommand> getInitialDatabaseCommands(Configuration config) {
        return connectionManager.getConfigurator().getInitialDatabaseCommands(config);
    }

    public void createDatabase() {
        connectionManager.getConfigurator().createDatabase();
    }

    /**
     * Only allowed when the main store is HSQLDB. With a blank JDBC URL, a local HSQLDB server is
     * started once to serve the database files under the built-in database path, and the GUI
     * connects to it. Otherwise the GUI uses the configured URL. The GUI runs in this JVM, and
     * --noexit stops closing it from ending the process.
     */
    public void startHsqldbGUI() {
        JDBCDataStoreConfiguration config = this.getDataStore().getConfiguration();
        if(!DBMSType.HSQLDB.equals(config.getDBMSType())) {
            throw new ConnectionBusRuntimeException("Cannot start HSQLDB Management GUI: Main DataStore is not of type HSQLDB");
        }
        String connectionStr;
        if (StringUtils.isBlank(config.getJdbcUrl())) {
            if(!isHsqldbServerStarted) {
                final Server server = new Server();
                // A null log writer turns off the server's log output.
                server.setLogWriter(null);
                StringBuilder path = new StringBuilder();
                path.append("file:");
                String databaseName = config.getDatabaseName();
                StringBuilder sb = new StringBuilder("hsqldb/").append(databaseName).append("/").append(databaseName);
                // For a database named "app" with built-in path "/data", this gives
                // "file:/data/hsqldb/app/app;ifexists=true" (with the platform separator). The
                // ifexists=true flag makes the server refuse to create a database that is not
                // already there.
                path.append(new File(component.configuration().getBuiltInDatabasePath(), sb.toString()).toString()).append(";ifexists=true");
                server.setDatabasePath(0, path.toString());
                // Index 0 with an empty alias makes this the default database, reached by the URL
                // below with nothing after the final slash.
                server.setDatabaseName(0, "");
                server.start();
                // Set after the first start, so later calls reuse the running server and do not
                // start a second one.
                isHsqldbServerStarted = true;
            }
            connectionStr = "jdbc:hsqldb:hsql://localhost/";
        } else {
            connectionStr = config.getJdbcUrl();
        }
        DatabaseManagerSwing.main(new String[]{"--noexit", "--driver", "org.hsqldb.jdbcDriver", "--url", connectionStr, "--user", config.getUserName()});
    }
    
    /**
     * EventAdmin.sendEvent delivers synchronously, so handlers of the model request topic finish
     * before the model is applied to the core. The event carries no properties.
     */
    private void sendRequestForModelPreparation(LocalComponent component) {
        HashMap<String, Object> properties = Maps.newHashMap();
        eventAdmin.sendEvent(new Event(ModelEventConstants.ModelRequestTopic(), properties));
        DomainModelUtil.apply(this.modelInfo.model(), component.core());
    }

    /**
     * Runs the schema analysis once per setup. From HAS_GENERATED_SYNC_QUERIES onward it returns
     * the stored field, which is null once executeDDLCommands has cleared it.
     */
    private DatabaseSynchronizationInformation validate() {
        if (state.ordinal() >= ConnectionBusState.HAS_GENERATED_SYNC_QUERIES.ordinal()) {
            return dbSynchronizationInformation;
        }
        logger.debug("Validating datastore...");

        dbSynchronizationInformation = synchronizationManager.analyze();

        // Bypass the execution of commands if there is no DDL commands that had been generated.
        if (dbSynchronizationInformation.getDDLCommands().size() > 0) {
            // With DDL pending, executeDDLCommands must run before initialize can advance. With
            // none, initialize can move straight to RUNNING.
            this.state = ConnectionBusState.HAS_GENERATED_SYNC_QUERIES;
        }
        else {
            this.state = ConnectionBusState.DB_HAS_SYNCED;
        }

        return dbSynchronizationInformation;
    }

    public void initialize() {
        // Acts only when the schema is in sync. Called with DDL still pending, it returns and
        // leaves the state unchanged.
        if(this.state.ordinal() != ConnectionBusState.DB_HAS_SYNCED.ordinal()) {
            return;
        }

        ModelProject currentProject = component.runtime().getModelProjectStore().getProject();
        // Records the current project's model version and project name in the data store, then
        // refreshes its database info.
        ModelVersionUpdater.updateModelVersion(dataStore, currentProject.getModelVersion(), currentProject.getSprintrProjectName());

        this.dataStore.updateDatabaseInfo();
        // Throws IllegalArgumentException if the query parser was never bound, so a missing parser
        // stops the move to RUNNING.
        Preconditions.checkArgument(queryParser != null, "QueryParser should not be null");

        this.state = ConnectionBusState.RUNNING;
    }

    public JDBCDataStore getDataStore() {
        return dataStore;
    }

    public DatabaseSynchronizationInformation getDbSynchronizationInformation() {
        return dbSynchronizationInformation;
    }

    /**
     * Synchronized together with validateLocalComponent, so setup and DDL execution never
     * interleave. A null command list counts as zero commands. Afterwards the state returns to
     * STARTED if the synchronization manager is not ready, which lets validateLocalComponent redo
     * setup and analysis. Otherwise it becomes DB_HAS_SYNCED, so initialize can proceed.
     */
    public synchronized void executeDDLCommands(final ICore pCore) throws DravivoException {
        if (dbSynchronizationInformation != null) {
            int numberOfCommands = dbSynchronizationInformation.getDDLCommands() != null ? dbSynchronizationInformation.getDDLCommands().size() : 0;
            if (numberOfCommands > 0) {
                logger.info("Executing " + numberOfCommands + " database synchronization command(s)...");

                synchronizationManager.execute(dbSynchronizationInformation);

                logger.info("Executing database synchronization commands finished.");
            }
            if (!synchronizationManager.isReady()) {
                this.state = ConnectionBusState.STARTED;
            }
            else {
                logger.debug("Main datastore is in sync with domain model.");
                this.state = ConnectionBusState.DB_HAS_SYNCED;
            }

            // Cleared even when no commands ran, so any repeated call only reaches the warning
            // below.
            dbSynchronizationInformation = null;
        }
        else {
            logger.warn("No DDL commands available. Have you already synchronized the database or have you not restarted the MxRuntime after previously calling this?");
        }
    }

    /**
     * Runs the given commands directly. Unlike the other overload, it takes no lock, changes no
     * state and leaves the stored information alone.
     */
    public void executeDDLCommands(final ICore core, DatabaseSynchronizationInformation information) throws ConnectionBusException {
        synchronizationManager.execute(information);
    }

    public CurrentSQLCommand getCurrentDDLCommand() {
        return synchronizationManager.currentCommand();
    }

    /**
     * Does nothing when validateLocalComponent never created a data store.
     */
    public void shutdown() {
        if(dataStore != null) {
            dataStore.shutdown();
        }
    }

    /**
     * Hands the task to the cached pool and returns the same object as its Future. It needs
     * validateLocalComponent to have created the pool.
     */
    public <V> Future<V> execute(RunnableFuture<V> f) {
        pool.execute(f);
        return f;
    }

    @Override
    public IDataSet doRequest(IGetRequest iRequest) {
        try {
        return doRequest((IContext)iRequest.getExecutionContext().underlyingContext(), iRequest);
        } catch (ConnectionBusException ex) {
            throw new ConnectionBusRuntimeException(ex);
        }
    }
    
    
    /**
     * The license runtime check comes first, so whatever it throws stops the request before any
     * work. An execution context is built from iContext only when the request has none, so a
     * context the caller set is kept.
     */
    public IDataSet doRequest(IContext iContext, IGetRequest request) throws ConnectionBusException{
    	
    	component.licenseUtil().checkRuntimeDuration();

        if (request.getExecutionContext() == null) {
            request.setExecutionContext(createExecutionContext(iContext));
        }
        return requestAnalyzer.doRequest(iContext, request);
    }

    public void doRequest(IContext iContext, IStoreRequest request) throws ConnectionBusException {
    	component.licenseUtil().checkRuntimeDuration();
    	
        if (request.getExecutionContext() == null) {
            request.setExecutionContext(createExecutionContext(iContext));
        }
        requestAnalyzer.doRequest(iContext, request);
    }

    /**
     * The user name is null for a session without a user. A transaction context with the default
     * isolation level is attached only when the context is inside a transaction; otherwise the
     * option is empty.
     */
    public ExecutionContext createExecutionContext(IContext context) {
        String userName = context.getSession().getUser() != null ? context.getSession().getUser().getName() : null;
        
        Option<TransactionContext> transactionContext;
        if (context.isInTransaction()) {
            transactionContext = Option.apply(new TransactionContext(context.getTransactionId(), TransactionIsolationLevel.Default()));
        } else {
            transactionContext = Option.empty();
        }
        
        return new ExecutionContext(context, new SessionContext(userName), transactionContext);
    }

    /**
     * Each call builds a new AssociationStorer from the component core and this bus, so setup must
     * have run.
     */
    public void insertAssociations(IContext iContext, String associationName, final Map<Long, ? extends Collection<Long>> idMap) throws ConnectionBusException {
        new AssociationStorer(component.core(), this).insertAssociations(iContext, associationName, idMap);
    }

    public void updateAssociations(IContext iContext, String associationName, final Map<Long, Long> idMap) throws ConnectionBusException {
        new AssociationStorer(component.core(), this).updateAssociations(iContext, associationName, idMap);
    }

    public IIdentifierGetRequest createIdentifierGetRequest() {
        return new IdentifierGetRequest(queryParser);
    }

    public IOQLTextGetRequest createOQLTextGetRequest() {
        return new OQLTextGetRequest(queryParser);
    }

    /**
     * The XPath request types also take the component core, so they need validateLocalComponent to
     * have run, unlike the OQL and identifier requests.
     */
    @Override
    public IXPathTextGetRequest createLimitedXPathTextGetRequest() {
        return new LimitedXPathTextGetRequest(component.core(), queryParser);
    }

    @Override
    public IXPathTextGetRequest createXPathTextGetRequest() {
        return new XPathTextGetRequest(component.core(), queryParser);
    }

    public IGetRequest createAutoNumberNextValueGetRequest(IMetaPrimitive pAutoNumberAttribute) {
        return new AutoNumberNextValueGetRequest(queryParser, pAutoNumberAttribute);
    }

    public IStoreRequest createStoreRequest(StoreType storeType) {
        return new StoreRequest(storeType);
    }
    
    @Override
    public IRetrievalSchema createRetrievalSchema() {
        return new RetrievalSchema();
    }

    @Override
    public IMetaAssociationSchema createMetaAssociationSchema(String associationName, IRetrievalSchema schema) {
        return new MetaAssociationSchema(associationName, schema);
    }

    /**
     * Static, because a sort expression needs nothing from a bus instance.
     */
    public static ISortExpression createSortExpression(String attribute, ISortExpression.SortDirection sortDirection) {
        return new SortExpression(attribute, sortDirection);
    }

    /**
     * Commits by the transaction's id, through the same path as commitTransaction.
     */
    @Override
    public void commit(TransactionContext context) {
        commitTransaction(context.id());
    }
    
    public void commitTransaction(UUID transactionId) {
        dataStore.commitTransaction(transactionId);
    }

    @Override
    public scala.collection.immutable.List<Row> execute(QueryBuilder query) {
        return QueryBuilderHandler.executeQuery(query, this);
    }

    public void addSavepoint(UUID transactionId, UUID name) {
        dataStore.addSavepoint(transactionId, name); 
    }

    public void removeSavepoint(UUID transactionId, UUID name) {
        dataStore.removeSavepoint(transactionId, name);
    }

    
    public void rollbackTransaction(UUID transactionId) {
        dataStore.rollbackTransaction(transactionId);
    }

    public void rollbackSavepoint(UUID transactionId, UUID name) {
        dataStore.rollbackSavepoint(transactionId, name);
    }
    
    /**
     * Builds a RAW OQL query for one column of one object and returns that column from the first
     * row of the first table, cast to InputStream. For column "contents" of type Doc with id 42,
     * the query is "SELECT contents FROM Doc WHERE ID = 42". A missing table, column or row each
     * raises its own runtime exception, and checked bus exceptions are wrapped as well.
     */
    public InputStream retrieveBinaryField(IContext iContext, final IDravivoObject dravivoObject, final String columnName) {
        IOQLTextGetRequest request = this.createOQLTextGetRequest();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(columnName);
        sb.append(" FROM ");
        final IDravivoIdentifier id = dravivoObject.getId();
        sb.append(id.getObjectType());
        sb.append(" WHERE ID = ");
        sb.append(id.toLong());
        request.setQuery(sb.toString());
        request.setResultType(ResultType.RAW);
        try {
            final IDataSet dataSet = this.doRequest(iContext, request);
            final List<IDataTable> tables = dataSet.getTables();
            if (tables.size() > 0) {
                IDataTable rootDataTable = tables.get(0);
                if (rootDataTable.getSchema().hasColumn(columnName)) {
                    if (rootDataTable.getRowCount() > 0) {
                        IDataRow dataRow = rootDataTable.getRows().get(0);
                        return (InputStream) dataRow.getValue(iContext, columnName);
                    } else {
                        throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table rows.");
                    }
                } else {
                    throw new ConnectionBusRuntimeException("Binary column query result doesn't have a column with the name '"
                        + columnName + "'.");
                }
            } else {
                throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table.");
            }
        } catch (ConnectionBusException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    /**
     * The length travels with the stream in the request. The request then goes through the same
     * license check and execution-context filling as any other store request.
     */
    public void commitBinaryField(IContext iContext, final IDravivoObject dravivoObject, final String columnName, final InputStream inputStream, final long length) {
        BinaryStoreRequest storeRequest = new BinaryStoreRequest(dravivoObject, columnName, inputStream);
        storeRequest.setLength(length);
        try {
            this.doRequest(iContext, storeRequest);
        } catch (ConnectionBusException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    public ConnectionBusCache getConnectionBusCache() {
        return connectionBusCache;
    }

    /**
     * True only in RUNNING, the last phase, which only initialize sets.
     */
    public boolean isFullyStarted() {
        if (this.state.ordinal() < ConnectionBusState.RUNNING.ordinal()) {
            return false;
        }

        return true;
    }

    /**
     * Relies on the identifier pool that getEntityIdsByUUID builds; before that call the field is
     * null.
     */
    public long newIdentifier(short entityId) {
        return this.identifierPool.newIdentifier(entityId);
    }
    
    /**
     * Builds a new identifier pool on every call, replacing any earlier one. It returns a Java
     * view of the pool's Scala map, and the raw cast types it as Map<UUID, Short>.
     */
    public Map<UUID, Short> getEntityIdsByUUID() {
        this.initializeIdentifierPool();
        return (Map) JavaConverters.mapAsJavaMapConverter(identifierPool.entityIdsByUUID()).asJava();
    }

    private void initializeIdentifierPool() {
        identifierPool = new IdentifierPool(component.schemeManager(), dataStore);
    }

    /**
     * These name lookups all go through the mapper chosen for the DBMS type in
     * validateLocalComponent.
     */
    public String getDatabaseTableName(IMetaObject metaObject) {
        return this.getDataStore().getMapper().getTableName(metaObject);
    }

    public String getDatabaseTableName(IMetaAssociation association) {
        return this.getDataStore().getMapper().getTableName(association);
    }

    public String getDatabaseColumnName(IMetaPrimitive primitive) {
        return this.getDataStore().getMapper().getColumnName(primitive);
    }

    public String getDatabaseChildColumnName(IMetaAssociation association) {
        return this.getDataStore().getMapper().getChildColumnName(association);
    }

    public String getDatabaseParentColumnName(IMetaAssociation association) {
        return this.getDataStore().getMapper().getParentColumnName(association);
    }
    
    public com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusStatistics getStatistics() {
        return this.statistics;
    }

    public DecimalRounder getDecimalRounder(){
    	return decimalRounder;
    }
    
    /**
     * A SQLException is logged, and callers get null instead of an error and must check for it.
     */
    public Connection getConnection() {
        Connection connection = null;
        try {
            connection = connectionManager.getConnection();
        } catch (SQLException ex) {
            logger.error("Could not obtain a database connection", ex);
        }
        return connection;
    }

    public LocalComponent getComponent() {
        return component;
    }    
}

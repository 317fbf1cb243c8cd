/*
 * Acts as the OSGi component that links injected services to a JDBC data store it builds itself.
 * Those services are the log manager, query parser, database configurations, event admin, model
 * info, and JDBC configurator loaders keyed by DBMS name. initialize creates the connection
 * manager, cache, data store, request analyzer and synchronization manager.
 * collectDatabaseSynchronizationInformation, executeDDLCommands and postInitialize then move the
 * state enum toward RUNNING, and shutdown resets it to null. Get and store requests first pass the
 * license check, then get an execution context built from the caller's IContext, and then go to
 * the RequestAnalyzer. Transactions, savepoints, binary columns and table or column name lookups
 * are all delegated to the data store.
 */
package com.dravivo.connectionbus;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.modelsynchronization.CurrentSQLCommand;
import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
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
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery.Converter;
import com.dravivo.connectionbus.retrieve.requests.InternalAutoNumberNextValueGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalIdentifierGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalLimitedXPathTextGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalOqlTextGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalXPathTextGetRequest;
import com.dravivo.connectionbus.store.BinaryStoreRequest;
import com.dravivo.connectionbus.store.InternalStoreRequest;
import com.dravivo.connectionbus.store.ObjectStoreRequest;
import com.dravivo.connectionbus.util.DecimalRounder;
import com.dravivo.core.ICore;
import com.dravivo.core.conf.Configuration;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.datastorage.QueryBuilder;
import com.dravivo.datastorage.Row;
import com.dravivo.datastorage.SessionContext;
import com.dravivo.datastorage.TransactionContext;
import com.dravivo.datastorage.TransactionIsolationLevel;
import com.dravivo.datastorage.accessrules.AccessRules;
import com.dravivo.datastorage.dependentqueries.DependentQueriesGenerator;
import com.dravivo.datastorage.model.ModelEventConstants;
import com.dravivo.datastorage.modelinfo.ModelInfo;
import com.dravivo.datastorage.oqltreemodelenricher.OQLTreeModelEnricher;
import com.dravivo.datastorage.query.plans.logical.Select;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.io.File;
import java.io.InputStream;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Function;

import org.hsqldb.server.Server;
import org.hsqldb.util.DatabaseManagerSwing;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import scala.Function0;
import scala.Option;
import scala.collection.JavaConverters;
import scala.compat.java8.OptionConverters;
import scala.runtime.BoxedUnit;
import scala.util.Try;

/**
 * Responsibilities:
 *
 * Translate requests to the "outside world" to the internal connection bus
 * representation of these requests.
 *
 * Offer a unified way of connecting to the data store of this connection
 * bus.
 *
 * Analyze requests and pass them on for execution.
 */
@Component
public final class ConnectionBusImpl implements ConnectionBus, com.dravivo.basis.connectionbus.ConnectionBus {
	
	/** Represent the state of the connection bus */
	public enum ConnectionBusState {
		/**
		 * collectDatabaseSynchronizationInformation and postInitialize compare ordinals, so the
		 * declaration order of these constants is part of the lifecycle logic. STARTED is set by
		 * initialize, and also by executeDDLCommands when synchronization did not finish.
		 */
		STARTED ("started"),
		HAS_GENERATED_SYNC_QUERIES ("has generated synchronization queries"),
		DB_HAS_SYNCED ("database has synced"),
		RUNNING("running");
	
		private final String description;

		private ConnectionBusState(String desc) {
			this.description = desc;
		}

        /**
         * Gives the readable form, so DB_HAS_SYNCED prints as "database has synced".
         */
        public String toString() {
            return description;
        }
	}
	
	/** Define the version of the product line */
    public static final Version VERSION = Version.parse("4.2");
	
	/**
	 * Null before the first initialize and after shutdown.
	 * collectDatabaseSynchronizationInformation and postInitialize call state.ordinal(), so they
	 * throw a NullPointerException in that case.
	 */
	private ConnectionBusState state;
	
	private RequestAnalyzer requestAnalyzer;
	private ConnectionBusCache connectionBusCache;
	private ILogNode logger;
	private ILogManager logManager;

	private DataStorageConfiguration dataStorageConfiguration;
	private QueryHandlerConfiguration queryHandlerConfiguration;
	private DatabaseConfiguration mainDatabaseConfiguration;
	private DatabaseConfiguration sourceDatabaseConfiguration;
	/**
	 * Keyed by each loader's dbmsType() string. The synchronized wrapper lets the dynamic bind and
	 * unbind calls run alongside lookups in loadJdbcDataStoreConfigurator.
	 */
	private Map<String, JdbcDataStoreConfiguratorLoader> dataStoreConfiguratorLoaders = Collections.synchronizedMap(new HashMap<>());
	private EventAdmin eventAdmin;

	/**
	 * Created only on the first initialize of a lifecycle. execute depends on it, so tasks cannot
	 * be submitted before initialize.
	 */
	private ThreadPoolExecutor pool = null;
	private DatabaseSynchronizationInformation dbSynchronizationInformation;
	private ICore core;
	/**
	 * Invoked at the start of both doRequest overloads that take an IContext, before any other
	 * work.
	 */
	private Function0<BoxedUnit> licenseCheck;

	private JdbcDataStore dataStore;
	private ConnectionManager connectionManager;
	private QueryParser queryParser;

	/**
	 * Ensures startHsqldbGUI starts the embedded HSQLDB server at most once per instance. Nothing
	 * in this class resets it, shutdown included.
	 */
	private boolean isHsqldbServerStarted;
	private InternalConnectionBusStatistics statistics = new InternalConnectionBusStatistics();
	private DecimalRounder decimalRounder;

  /**
   * Assigned only by initializeIdentifierPool, which runs inside getEntityIdsByUUID. newIdentifier
   * reads this field directly, so it relies on getEntityIdsByUUID having been called first.
   */
  private IdentifierPool identifierPool;
  
  private SynchronizationManager synchronizationManager;

  private ModelInfo modelInfo;

  private OQLTreeModelEnricher queryModelEnricher;
  
  private DependentQueriesGenerator dependentQueriesGenerator;
  
  private AccessRules accessRulesHandler;
  
  private IDomainModelUtil domainModelUtil;
	
	@Reference
	public void setLogManager(ILogManager logManager) {
		this.logManager = logManager;
		// initialize hands this logger to the ConnectionManager and uses it in
		// ConnectionBusInitializer, so the log manager must be bound before initialize runs.
		this.logger = logManager.getLogNode("ConnectionBus");
	}
	
	@Reference
	public void setQueryParser(QueryParser queryParser) {
		this.queryParser = queryParser;
	}

	@Reference
	public void setMainDatabaseConfiguration(MainDatabaseConfiguration config) {
		this.mainDatabaseConfiguration = config;
	}

	@Reference
	public void setSourceDatabaseConfiguration(SourceDatabaseConfiguration config) {
		this.sourceDatabaseConfiguration = config;
	}

  /**
   * A dynamic reference that needs at least one loader. Loaders may arrive or leave at runtime,
   * and removeJdbcDataStoreLoader is the matching unbind method by the add/remove naming rule.
   */
  @Reference(
		  cardinality = ReferenceCardinality.AT_LEAST_ONE, 
		  policy = ReferencePolicy.DYNAMIC
		  )
  public void addJdbcDataStoreLoader(JdbcDataStoreConfiguratorLoader configurator) {
	  // A later loader that reports the same dbmsType replaces the earlier one.
	  dataStoreConfiguratorLoaders.put(configurator.dbmsType(), configurator);
  }

	public void removeJdbcDataStoreLoader(JdbcDataStoreConfiguratorLoader configurator) {
		// Removes the loader under this type name only if it is still the registered one.
		dataStoreConfiguratorLoaders.remove(configurator.dbmsType(), configurator);
  }
	
	@Reference
	public void setDataStorageConfiguration(DataStorageConfiguration dataStorageConfiguration) {
		this.dataStorageConfiguration = dataStorageConfiguration;
	}

	@Reference
	public void setQueryHandlerConfiguration(QueryHandlerConfiguration queryHandlerConfiguration) {
		this.queryHandlerConfiguration = queryHandlerConfiguration;
	}

	public boolean useNewQueryHandler() {
		return this.queryHandlerConfiguration.useNewQueryHandler();
	}
	
	@Reference
	public void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	@Reference
	public void setModelInfo(ModelInfo modelInfo) {
		this.modelInfo = modelInfo;
	}

  @Reference
	public void setQueryModelEnricher(OQLTreeModelEnricher queryModelEnricher) {
		this.queryModelEnricher = queryModelEnricher;
	}
	
	public OQLTreeModelEnricher getQueryModelEnricher() {
		return this.queryModelEnricher;
	}

  @Reference
	public void setDependentQueriesGenerator(DependentQueriesGenerator dependentQueriesGenerator) {
		this.dependentQueriesGenerator = dependentQueriesGenerator;
	}
	
	public DependentQueriesGenerator getDependentQueriesGenerator() {
		return this.dependentQueriesGenerator;
	}

  @Reference
	public void setAccessRulesHandler(AccessRules accessRulesHandler) {
		this.accessRulesHandler = accessRulesHandler;
	}
	
	public AccessRules getAccessRulesHandler() {
		return this.accessRulesHandler;
	}

	public QueryParser getQueryParser() {
		return queryParser;
	}

	/**
	 * Built lazily on first call from the current model and core, then cached. A call made before
	 * initialize therefore keeps a util built before core was assigned.
	 */
	public IDomainModelUtil getDomainModelUtil() {
		if (domainModelUtil == null) {
			domainModelUtil = DomainModelUtil.apply(this.modelInfo.model(), this.core);
		}
		return domainModelUtil;
	}

	/**
	 * Passed as a function to both ConnectionManager and SynchronizationManager, so every
	 * configurator in the bus is chosen here.
	 */
	public JdbcDataStoreConfigurator loadJdbcDataStoreConfigurator(DatabaseConfiguration configuration) {
		// dbmsType() is a Scala Option, and get() throws when no type is configured.
		DbmsType dbmsType = configuration.dbmsType().get();
		// The lookup uses the DbmsType's toString, which must equal the string a loader returned
		// from dbmsType() when it was added.
		JdbcDataStoreConfiguratorLoader configuratorLoader = dataStoreConfiguratorLoaders.get(dbmsType.toString());
		if (configuratorLoader == null) {
			throw new ConnectionBusRuntimeException("Unknown database type:" + dbmsType);
		}

		// validate returns Some(message) when the configuration is invalid. An unknown DBMS type
		// is reported before any validation message.
		Option<String> result = configuration.validate();
		if(result.isDefined()){
			throw new ConnectionBusRuntimeException(result.get());
		}
		return configuratorLoader.load(configuration);
	}

	/**
	 * Initialize the Connection Bus.
	 */
	public DatabaseSynchronizationInformation initialize(ICore coreObject, RoundingMode roundingMode, boolean forceUpdate, Function0<BoxedUnit> licenseCheck) {
		this.core = coreObject;
		this.licenseCheck = licenseCheck;
		
		// Rebuilt on every call, so the rounding mode from the most recent initialize wins.
		decimalRounder = new DecimalRounder(roundingMode);
		// Survives repeated initialize calls. shutdown nulls it, so initialize after a shutdown
		// builds a fresh one.
		if (connectionManager == null) {
			connectionManager = new ConnectionManager(this::loadJdbcDataStoreConfigurator, mainDatabaseConfiguration, logger);
		}

		// State is null on the first call or after shutdown, so this block runs once per
		// lifecycle. A repeated initialize while started only refreshes core, licenseCheck and the
		// rounder, then re-runs the initializer.
		if(state == null) {
			// Get the model data as well
			sendRequestForModelPreparation(coreObject);

			// Create a thread pool
			this.pool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
			
      logger.debug("Initializing Connection Bus...");
      
      this.connectionBusCache = new ConnectionBusCache();
      
      // The data store shares the connection manager and the cache created just above, and reports
      // database entry and exit to ProfileUtil.
      this.dataStore = new JdbcDataStore(coreObject, connectionManager, connectionBusCache, ProfileUtil::logEnterDatabase, ProfileUtil::logExitDatabase );
      
      requestAnalyzer = new RequestAnalyzer(this, logManager);
				
			// forceUpdate reaches only the synchronization manager; it decides how the later
			// analyze and execute calls behave.
			synchronizationManager = new SynchronizationManager(dataStore, modelInfo, logManager, sourceDatabaseConfiguration, dataStorageConfiguration, forceUpdate, this::loadJdbcDataStoreConfigurator);
      
			state = ConnectionBusState.STARTED;
		}
		// Runs on every initialize call, including repeated ones that skip the setup block.
		return ConnectionBusInitializer.apply(connectionManager, logger).initialize();
	}
	
	/**
	 * Synchronized together with executeDDLCommands. From HAS_GENERATED_SYNC_QUERIES onward, the
	 * stored result is returned without analysing again. After executeDDLCommands has cleared the
	 * field and set DB_HAS_SYNCED, this therefore returns null.
	 */
	public synchronized DatabaseSynchronizationInformation collectDatabaseSynchronizationInformation() {
		if(state.ordinal() >= ConnectionBusState.HAS_GENERATED_SYNC_QUERIES.ordinal())
			return dbSynchronizationInformation;

		logger.debug("Analyzing data store...");
		dbSynchronizationInformation = synchronizationManager.analyze();

		// An analysis with, for example, 3 DDL commands moves to HAS_GENERATED_SYNC_QUERIES, so
		// executeDDLCommands must run before postInitialize will act. With 0 commands it moves
		// straight to DB_HAS_SYNCED.
		if(dbSynchronizationInformation.getDDLCommands().size() > 0) {
			state = ConnectionBusState.HAS_GENERATED_SYNC_QUERIES;
		}else {
			state = ConnectionBusState.DB_HAS_SYNCED;
		}
		return dbSynchronizationInformation;
	}

	/**
	 * Delegates to whichever configurator the connection manager chose, so initialize must have
	 * run.
	 */
	public List<SQLCommand> getInitialDatabaseCommands(Configuration config) {
		return connectionManager.getConfigurator().getInitialDatabaseCommands(config);
	}
	
	public void createDatabase() {
		connectionManager.getConfigurator().createDatabase();
	}

	public void startHsqldbGUI() {
		DatabaseConfiguration configuration = getDataStore().getConfiguration();
		// Only HSQLDB main stores are accepted. get() throws if no DBMS type is configured.
		if (!configuration.dbmsType().get().equals(DbmsType.HSQLDB)) {
			throw new ConnectionBusRuntimeException("Cannot start HSQLDB Management GUI: Main DataStore is not of type HSQLDB");
		}

		String connectionString;
		// Without an explicit JDBC URL the database is the built-in file store. An in-process
		// HSQLDB server exposes it over the hsql protocol so the Swing manager can connect.
		if (configuration.jdbcUrl().isEmpty()) {
			if (!isHsqldbServerStarted) {
				Server server = new Server();
				// A null log writer turns off the server's own log output.
				server.setLogWriter(null);

				StringBuilder url = new StringBuilder();
				url.append("file:");

				// With databaseName "app" and builtInDatabasePath "/data", the path below becomes
				// "hsqldb/app/app" and the URL becomes "file:/data/hsqldb/app/app;ifexists=true".
				String databaseName = configuration.databaseName().get();
				StringBuilder path = new StringBuilder();
				path.append("hsqldb/");
				path.append(databaseName);
				path.append("/");
				path.append(databaseName);

				url.append(new File(mainDatabaseConfiguration.builtInDatabasePath(), path.toString()).toString());
				// ifexists=true makes HSQLDB refuse to create a new database when none exists at
				// that path.
				url.append(";ifexists=true");

				server.setDatabasePath(0, url.toString());
				server.setDatabaseName(0, "");
				server.start();

				isHsqldbServerStarted = true;
			}

			connectionString = "jdbc:hsqldb:hsql://localhost/";
		} else {
			connectionString = configuration.jdbcUrl().get();
		}

		// --noexit keeps the JVM running when the manager window is closed. The tool connects as
		// the SA user with the HSQLDB JDBC driver.
		DatabaseManagerSwing.main(new String[]{"--noexit","--driver","org.hsqldb.jdbcDriver","--url",connectionString,"--user","SA"});
	}
	


	/**
	 * Publishes an event with no properties on the model request topic. EventAdmin.sendEvent is
	 * synchronous, so subscribed handlers have run before initialize continues.
	 */
	private void sendRequestForModelPreparation(ICore coreObject) {
		HashMap<String, Object> eventProperties = Maps.newHashMap();

		Event event = new Event(ModelEventConstants.ModelRequestTopic(), eventProperties);

		eventAdmin.sendEvent(event);
		DomainModelUtil.apply(this.modelInfo.model(), coreObject);
	}

	public void postInitialize(String versionFrom, String versionTo) {
		// Proceeds only from DB_HAS_SYNCED. It returns silently when sync commands are still
		// pending or the bus is already RUNNING.
		if(state.ordinal() != ConnectionBusState.DB_HAS_SYNCED.ordinal())
			return;

	    // The model version update and dataStore.postInitialize run before the parser check. If
	    // that check throws IllegalArgumentException, their effects remain and state stays
	    // DB_HAS_SYNCED.
	    ModelVersionUpdater.updateModelVersion(this.dataStore, versionFrom, versionTo);
		dataStore.postInitialize();
		
		// Check that QueryParser external dependency has been injected.
    	Preconditions.checkArgument(this.queryParser != null, "QueryParser should not be null");

		state = ConnectionBusState.RUNNING;
	}
	
	public JdbcDataStore getDataStore() {
		return dataStore;
	}
	
	public DatabaseSynchronizationInformation getDbSynchronizationInformation() {
		return dbSynchronizationInformation;
	}

	/**
	 * Uses the information stored by collectDatabaseSynchronizationInformation. Without it, the
	 * method only logs a warning and leaves state unchanged.
	 */
	public synchronized void executeDDLCommands(ICore coreObject) throws DravivoException {
		if (dbSynchronizationInformation != null) {
			// A null DDL command list is treated as zero commands.
			int numDDLCmds = (dbSynchronizationInformation.getDDLCommands() != null ? dbSynchronizationInformation.getDDLCommands().size() : 0);
			if(numDDLCmds > 0) {
				logger.info("Executing " + numDDLCmds + " database synchronization command(s)...");
				this.synchronizationManager.execute(dbSynchronizationInformation);
				logger.info("Executing database synchronization commands finished.");				
			}

			// see if DDLCommands were not fully executed
			if(!this.synchronizationManager.isReady()) {
				state = ConnectionBusState.STARTED;
			}else {
        logger.debug("Main datastore is in sync with domain model.");
				state = ConnectionBusState.DB_HAS_SYNCED;
			}
			// Cleared so a second call logs the warning instead of executing the same commands
			// again.
			dbSynchronizationInformation = null;
		}else {
			logger.warn("No DDL commands available. Have you already synchronized the database or have you not restarted the MxRuntime after previously calling this?");
		}
	}

	/**
	 * Runs the given information directly. It does not touch the state or the stored
	 * synchronization information.
	 */
	public void executeDDLCommands(ICore coreObject,
			DatabaseSynchronizationInformation info) throws ConnectionBusException {
		this.synchronizationManager.execute(info);	
	}

	public CurrentSQLCommand getCurrentDDLCommand() {
		return synchronizationManager.currentCommand();
	}
	
	/**
	 * Shut down all the storages
	 */
	public void shutdown() {
		// Shuts down the data store first, then the connection manager, then the pool.
		if (dataStore != null) {
			dataStore.shutdown();
		}

		if (connectionManager != null) {
			connectionManager.shutdown();
			// Nulled so a later initialize builds a new connection manager.
			connectionManager = null;
		}

		if (pool != null) {
			// ThreadPoolExecutor.shutdown lets running and queued tasks finish but rejects new
			// ones. The field keeps the stopped pool, so execute throws RejectedExecutionException
			// until initialize creates a new pool.
			pool.shutdown();
		}

		// Resetting to null makes the next initialize rebuild the whole setup block.
		state = null;
	}
	
	
	@Override
	public Option<DataTable> doRequest(InternalGetRequest getRequest) {
		try {
			// Takes the IContext from the request's own execution context, so the request must
			// already have one. The checked ConnectionBusException is rethrown unchecked.
			return doRequest((IContext)getRequest.getExecutionContext().underlyingContext(),
				   		  getRequest);				
		} catch (ConnectionBusException e) {
			throw new ConnectionBusRuntimeException(e);
		}
	}

	/**
	 * Call this method to do a request to the storage
	 */
	public Option<DataTable> doRequest(IContext context, GetRequest getRequest) throws ConnectionBusException {
		licenseCheck.apply();
		
		// Only internal request implementations are accepted; any other GetRequest fails with a
		// ClassCastException.
		InternalGetRequest internalGetRequest = (InternalGetRequest)getRequest;
		// An execution context already on the request is kept; one is created from the caller's
		// context only when none is set.
		if (internalGetRequest.getExecutionContext() == null) {
			internalGetRequest.setExecutionContext(createExecutionContext(context));
		}
		return requestAnalyzer.doRequest(context, internalGetRequest);
	}
	
	/**
	 * Call this method to do a request to the storage
	 */
	public void doRequest(IContext context, StoreRequest storeRequest) throws ConnectionBusException {
		licenseCheck.apply();
		// The same cast and execution-context rules as the get path apply to store requests.
		InternalStoreRequest internalStoreRequest = (InternalStoreRequest)storeRequest;
		if (internalStoreRequest.getExecutionContext() == null) {
			internalStoreRequest.setExecutionContext(createExecutionContext(context));
		}
		requestAnalyzer.doRequest(context, internalStoreRequest);
	}


	public ExecutionContext createExecutionContext(IContext context) {
		// Stays null when the session has no user.
		String sessionUser = null;
		if (context.getSession().getUser() != null) {
			sessionUser  = context.getSession().getUser().getName();
		}

  	// A transaction context exists only when the caller is inside a transaction. It reuses that
  	// transaction id with the default isolation level, and is converted to a Scala Option for
  	// ExecutionContext.
  	Optional<TransactionContext> transactionContext =
				context.isInTransaction() ?
				Optional.of(new TransactionContext(context.getTransactionId(), TransactionIsolationLevel.Default())) :
				Optional.empty();

		return new ExecutionContext(
				context,
				new SessionContext(sessionUser),
				OptionConverters.toScala(transactionContext));
	}

  	/**
  	 * The request factories share the bound queryParser, so setQueryParser must have run before
  	 * any of them is used.
  	 */
  	@Override
	public InternalIdentifierGetRequest createIdentifierGetRequest() {
		return new InternalIdentifierGetRequest(queryParser);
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
	public InternalGetRequest createAutoNumberNextValueGetRequest(IMetaPrimitive referenceMetaPrimitive) {
		return new InternalAutoNumberNextValueGetRequest(queryParser, referenceMetaPrimitive);
	}
	
	@Override
	public InternalStoreRequest createStoreRequest(StoreType storeType) {
		return new ObjectStoreRequest(storeType);
	}
	
	@Override
	public InternalRetrievalSchema createRetrievalSchema() {
		return new InternalRetrievalSchema();
	}
	
	@Override
	public InternalMetaAssociationSchema createMetaAssociationSchema(
			String associationName, RetrievalSchema retrievalSchema) {
		return new InternalMetaAssociationSchema(associationName, (InternalRetrievalSchema)retrievalSchema);
	}

	@Override
	public Select convertToSelect(SelectQuery query, TimeZone userZone) {
		// A new Converter is built on every call, so each conversion uses the time zone passed
		// with it.
		return new Converter(userZone).convert(query);
	}

	@Override public void commit(TransactionContext context) {
		commitTransaction(context.id());
	}

	public void commitTransaction(UUID transactionID) {
		dataStore.commitTransaction(transactionID);
	}
	
	/**
	 * The task object itself is returned as the Future, so callers wait on or cancel the task they
	 * passed in. The cached pool creates threads as needed.
	 */
	public <V> Future<V> execute(RunnableFuture<V> task) {
		pool.execute(task);
		return task;
	}
	
	@Override
	public scala.collection.immutable.List<Row> execute(QueryBuilder queryBuilder) {
		return QueryBuilderHandler.executeQuery(queryBuilder, this);
	}

	public void addSavepoint(UUID transactionID, UUID savepointID) {
		dataStore.addSavepoint(transactionID, savepointID);
	}

	public void removeSavepoint(UUID transactionID, UUID savepointID) {
		dataStore.removeSavepoint(transactionID, savepointID);
	}
	
	public void rollbackTransaction(UUID id) {
		dataStore.rollbackTransaction(id);
	}
	
	public void rollbackSavepoint(UUID transactionID, UUID savepoint) {
		dataStore.rollbackSavepoint(transactionID, savepoint);
	}

	/**
	 * Builds OQL text by plain concatenation. Column "Contents" on an object of type "Mod.Doc"
	 * with id 42 gives "SELECT Contents FROM Mod.Doc WHERE ID = 42".
	 */
	public InputStream retrieveBinaryField(IContext context, IDravivoObject dravivoObject, String columnName) {

		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append(columnName);
		query.append(" FROM ");

		IDravivoIdentifier id = dravivoObject.getId();
		query.append(id.getObjectType());
		query.append(" WHERE ID = ");
		query.append(id.toLong());

		InternalOqlTextGetRequest getRequest = createOQLTextGetRequest();
		getRequest.setQuery(query.toString());
		// A RAW result lets the column value be read straight from the first row as an
		// InputStream.
		getRequest.setResultType(ResultType.RAW);

		try {
			// Goes through doRequest, so the license check and execution-context creation apply.
			// Three outcomes throw: no table, no matching column, or zero rows. Only the first row
			// is read.
			Option<DataTable> optionalDataTable = doRequest(context, getRequest);
			if (optionalDataTable.nonEmpty()) {
				IDataTable dataTable = optionalDataTable.get();
				if (dataTable.getSchema().hasColumn(columnName)) {
					if (dataTable.getRowCount() > 0) {
						IDataRow row = dataTable.getRows().get(0);
						return (InputStream) row.getValue(context, columnName);

					} else {
						throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table rows.");
					}
				} else {
					throw new ConnectionBusRuntimeException("Binary column query result doesn't have a column with the name '" + columnName + "'.");
				}
			} else {
				throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table.");
			}

		} catch (ConnectionBusException e) {
			throw new ConnectionBusRuntimeException(e);
		}
	}

	/**
	 * The declared length goes on the request with the stream. The store then runs through
	 * doRequest, with its license check and checked exceptions wrapped.
	 */
	public void commitBinaryField(IContext context, IDravivoObject dravivoObject, String columnName, InputStream stream, long length) {
		BinaryStoreRequest storeRequest = new BinaryStoreRequest(dravivoObject, columnName, stream);
		storeRequest.setLength(length);
		try {
			doRequest(context, storeRequest);
		} catch (ConnectionBusException e) {
			throw new ConnectionBusRuntimeException(e);
		}
	}

	public ConnectionBusCache getConnectionBusCache() {
		return connectionBusCache;
	}
	
  public long newIdentifier(short entityType)
  {
    // Needs identifierPool, which is only set once getEntityIdsByUUID has been called.
    return this.identifierPool.newIdentifier(entityType);
  }

  public java.util.Map<UUID, Short> getEntityIdsByUUID() {
    // Each call replaces the pool with a new IdentifierPool over the data store before the map is
    // read.
    initializeIdentifierPool();
    // Converts the Scala map into a Java Map view through a raw cast.
    return (java.util.Map) JavaConverters.mapAsJavaMapConverter(this.identifierPool.entityIdsByUUID()).asJava();
  }

  private void initializeIdentifierPool()
  {
    this.identifierPool = new IdentifierPool(this.dataStore);
  }
  
  public String getDatabaseTableName(IMetaObject metaObject)
  {
    // Name lookups go to the data store's mapper, so they need initialize to have built the data
    // store.
    return getDataStore().getMapper().getTableName(metaObject);
  }
  
  public String getDatabaseTableName(IMetaAssociation metaAssociation)
  {
    return getDataStore().getMapper().getTableName(metaAssociation);
  }
  
  public String getDatabaseColumnName(IMetaPrimitive metaPrimitive)
  {
    return getDataStore().getMapper().getColumnName(metaPrimitive);
  }
  
  public String getDatabaseChildColumnName(IMetaAssociation metaAssociation) {
	  return getDataStore().getMapper().getChildColumnName(metaAssociation);
  }

  public String getDatabaseParentColumnName(IMetaAssociation metaAssociation) {
	  return getDataStore().getMapper().getParentColumnName(metaAssociation);
  }

  public InternalConnectionBusStatistics getStatistics() {
		return this.statistics;
	}
	
	public DecimalRounder getDecimalRounder() {
		return this.decimalRounder;
	}
	
	    /**
     * Obtains a JDBC connection from the data store and passes it to the given
     * function. Once the function execution is complete, the connection is closed.
     * @param func A function that is to be executed with a database (JDBC) connection.
	 * @param <R> The type of value that is returned by the passed in function.
     * @return The value returned by the function, which is passed on as the return value for this method
     */
	@Override
	public <R> R executeWithConnection(Function<Connection, R> func) {
		// try-with-resources closes the connection even when func throws. A SQLException from
		// opening or closing it is wrapped in a RuntimeException.
		try (Connection con = this.getDataStore().getConnection()) {
			// Unchecked exceptions thrown by func propagate unchanged, since Function cannot throw
			// checked ones.
			return func.apply(con);
		} catch (SQLException e) {
			throw new RuntimeException("Error occurred with database connection", e);
		}
	}

	/**
	 * Failures come back as a failed Try rather than being thrown, and an unset key is returned as
	 * None.
	 */
	public Try<Option<String>> getSystemProperty(String k) {
		return this.getDataStore().getSystemProperty(k);
	}

	public Try<BoxedUnit> setSystemProperty(String k,  Option<String> property) {
		return this.getDataStore().setSystemProperty(k, property);
	}

	public ICore getCore() {
		return this.core;
	}
}

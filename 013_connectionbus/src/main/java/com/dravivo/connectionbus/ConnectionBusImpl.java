/*
 * Central data-access component: it sets up a JDBC connection manager, builds a data store and
 * request analyzer for a local component, and routes get and store requests, transactions,
 * savepoints and binary fields to them. Start-up runs in order: initializeConnectionManager, then
 * initializeConnection or validateLocalComponent (which analyzes schema differences), then
 * executeDDLCommands when DDL is pending, then initialize, which reaches RUNNING. The state field
 * and the cached synchronization information are shared by these steps and decide whether each one
 * acts or returns early. Identifiers come from an IdentifierPool, which is created only by
 * getEntityIdsByUUID.
 */
package com.dravivo.connectionbus;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.google.common.base.Preconditions;
import com.dravivo.connectionbus.connections.jdbc.ConnectionManager;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.DDLCommandExecutor;
import com.dravivo.connectionbus.modelsynchronization.DatabaseSynchronisationUpdater;
import com.dravivo.connectionbus.modelsynchronization.DatabaseSynchronizationInformationImpl;
import com.dravivo.connectionbus.modelsynchronization.ModelVersionUpdater;
import com.dravivo.connectionbus.retrieve.MetaAssociationSchema;
import com.dravivo.connectionbus.retrieve.QueryBuilderHandler;
import com.dravivo.connectionbus.retrieve.RetrievalSchema;
import com.dravivo.connectionbus.retrieve.SortExpression;
import com.dravivo.connectionbus.retrieve.requests.AutoNumberNextValueGetRequest;
import com.dravivo.connectionbus.retrieve.requests.IdentifierGetRequest;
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

import scala.Option;
import scala.collection.JavaConverters;

@Component
public final class ConnectionBusImpl implements ConnectionBus, com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus {

	public static final Version VERSION = Version.parse("4.0.7");

    /**
     * Stays null until validateLocalComponent runs; validate, initialize and isFullyStarted call
     * state.ordinal(), so calling them earlier throws NullPointerException.
     */
    private ConnectionBusState state;

    private RequestAnalyzer requestAnalyzer;

    /**
     * Created with the instance and handed to the JDBCDataStore, so the store and callers of
     * getConnectionBusCache share one cache.
     */
    private final ConnectionBusCache connectionBusCache = new ConnectionBusCache();
    private ILogNode logger;
    /**
     * Created only in validateLocalComponent; execute(RunnableFuture) needs it to be set first.
     */
    private ThreadPoolExecutor pool = null;

    /**
     * Filled by validate and set back to null by executeDDLCommands(ICore); while filled it holds
     * the pending DDL that getCurrentDDLCommand reports on.
     */
    private DatabaseSynchronizationInformationImpl dbSynchronizationInformation;
    private Version previousConnectionBusRuntimeVersion;
    private LocalComponent component;
    private JDBCDataStore dataStore;

    private ConnectionManager connectionManager;
    
    private QueryParser queryParser;

	/**
	 * Start-up phases in order. validate, initialize and isFullyStarted compare ordinals, so the
	 * order of the constants is part of the logic and reordering them changes which steps run.
	 */
	public enum ConnectionBusState {
        STARTED("started"), HAS_GENERATED_SYNC_QUERIES("has generated synchronization queries"), DB_HAS_SYNCED("database has synced"), RUNNING("running");

        private final String description;

        ConnectionBusState(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

	/**
	 * Keeps startHsqldbGUI to at most one embedded HSQLDB server per instance; later calls reuse
	 * the running server.
	 */
	private boolean isHsqldbServerStarted;

    private ConnectionBusStatistics statistics = new ConnectionBusStatistics();
	private DecimalRounder decimalRounder;
	/**
	 * Stays null until getEntityIdsByUUID builds it, so newIdentifier needs that call first.
	 */
	private IdentifierPool identifierPool;
        
    /**
     * The logger is passed to the ConnectionManager, so this injection has to happen before
     * initializeConnectionManager.
     */
    @Reference
    public void setLogManager(ILogManager logManager) {
        this.logger = logManager.getLogNode("ConnectionBus");
    }
    
    
    @Reference
    public void setQueryParser(QueryParser queryParser) {
    	this.queryParser = queryParser;
    }
    
    
    public QueryParser getQueryParser() {
    	return queryParser;
    }
	
    /**
     * Creates the manager that the configurator, DDL executor, connection lookup and data store
     * all use; each call replaces the previous manager.
     */
    public void initializeConnectionManager(JDBCDataStoreConfiguration configuration) {
    	connectionManager = new ConnectionManager(configuration, logger);
    }
    
    /**
     * Uses the manager from initializeConnectionManager, which must have been called first.
     */
    @Override
    public DatabaseSynchronizationInformationImpl initializeConnection() {		
    	return ConnectionBusInitializer.apply(connectionManager, logger).initialize();		
    }
    
	/**
	 * Synchronized so two callers cannot build data stores at the same time. The mapper is chosen
	 * by the configured DBMS type, the rounder by the project's rounding mode, and the data store
	 * is initialized before the analyzer and state are set. Setting state to STARTED makes
	 * validate run a fresh analysis rather than return cached information. Each call also replaces
	 * the thread pool.
	 */
	public synchronized DatabaseSynchronizationInformation validateLocalComponent(LocalComponent component) {
		this.component = component;
		Mapper mapper = Mapper.getInstance(
			connectionManager.getConfigurator().getConfiguration().getDBMSType()
		);
		this.pool = (ThreadPoolExecutor) Executors.newCachedThreadPool();

        logger.debug("Initializing Connection Bus...");

		decimalRounder = new DecimalRounder(component.projectStore().getProjectSettings().getDecimalRoundingMode());		
		dataStore = new JDBCDataStore(component, connectionManager, connectionBusCache, mapper);
		
		dataStore.initialize();

        requestAnalyzer = new RequestAnalyzer(this);
		
		state = ConnectionBusState.STARTED;

        return validate();			
	}

    /**
     * Delegates to the configurator of the current connection manager, which must already exist.
     */
    public List<SQLCommand> getInitialDatabaseCommands(Configuration mxConfiguration) {
        return connectionManager.getConfigurator().getInitialDatabaseCommands(mxConfiguration);
    }

    public void createDatabase() {
        connectionManager.getConfigurator().createDatabase();
    }
    
	public void startHsqldbGUI() {
		JDBCDataStoreConfiguration dataStoreConfiguration = getDataStore().getConfiguration();
		if(!DBMSType.HSQLDB.equals(dataStoreConfiguration.getDBMSType())) {
			throw new ConnectionBusRuntimeException("Cannot start HSQLDB Management GUI: Main DataStore is not of type HSQLDB");
		}
		String jdbcUrl;
		if(StringUtils.isBlank(dataStoreConfiguration.getJdbcUrl())) {
			if(!isHsqldbServerStarted) {
				Server server = new Server();
				// A null log writer keeps the server from writing its log output.
				server.setLogWriter(null);
				StringBuilder databasePathBuilder = new StringBuilder();
				databasePathBuilder.append("file:");
				String databaseName = dataStoreConfiguration.getDatabaseName();
				StringBuilder filenameBuilder = new StringBuilder("hsqldb/");
				filenameBuilder.append(databaseName);
				filenameBuilder.append("/");
				filenameBuilder.append(databaseName);
				File databaseFile = new File(component.configuration().getBuiltInDatabasePath(), filenameBuilder.toString());
				databasePathBuilder.append(databaseFile.toString());
				databasePathBuilder.append(";ifexists=true");
				String databasePath = databasePathBuilder.toString();
				server.setDatabasePath(0, databasePath);
				server.setDatabaseName(0, "");
				server.start();
				
				isHsqldbServerStarted = true;
			}
			jdbcUrl = "jdbc:hsqldb:hsql://localhost/";
		} else {
			jdbcUrl = dataStoreConfiguration.getJdbcUrl();
		}
		
		// --noexit stops the Swing manager from ending the JVM when its window is closed.
		DatabaseManagerSwing.main(new String[] {"--noexit", "--driver", "org.hsqldb.jdbcDriver",
		"--url", jdbcUrl, 
		"--user", dataStoreConfiguration.getUserName()});
	}

    /**
     * Once state reaches HAS_GENERATED_SYNC_QUERIES or a later phase, this returns the stored
     * information without analyzing again. That value is null after executeDDLCommands(ICore) has
     * cleared it.
     */
    private DatabaseSynchronizationInformation validate() {
    	
        if (state.ordinal() >= ConnectionBusState.HAS_GENERATED_SYNC_QUERIES.ordinal())
        	return dbSynchronizationInformation;

        logger.debug("Validating datastore...");

        // Compares the data store with the domain model and renders the DDL needed to bring them
        // in line.
        dbSynchronizationInformation = new DatabaseSynchronisationUpdater(dataStore).analyzeAndRender();

        previousConnectionBusRuntimeVersion = dbSynchronizationInformation.getPreviousConnectionBusRuntimeVersion();

        if (logger.isTraceEnabled()) {
            for (SQLCommand sqlCommand : dbSynchronizationInformation.getDDLCommands()) {
                logger.trace(sqlCommand.getValue());
            }
		}

        // Pending DDL leaves the bus waiting for executeDDLCommands; with none, it can go on to
        // initialize.
        if (dbSynchronizationInformation.getDDLCommands().size() > 0) {
            state = ConnectionBusState.HAS_GENERATED_SYNC_QUERIES;
        } else {
            state = ConnectionBusState.DB_HAS_SYNCED;
        }
        return dbSynchronizationInformation;
    }

    /**
     * Acts only in the DB_HAS_SYNCED phase; in any other phase it returns without doing anything.
     * The model version and project name are written before the query parser check. If that check
     * throws IllegalArgumentException, state stays DB_HAS_SYNCED.
     */
    public void initialize() {

        if (state.ordinal() != ConnectionBusState.DB_HAS_SYNCED.ordinal())
            return;

        // update modelversion
        ModelProject modelProject = component.runtime().getModelProjectStore().getProject();
        ModelVersionUpdater.updateModelVersion(dataStore, modelProject.getModelVersion(),
                modelProject.getSprintrProjectName());

        dataStore.updateDatabaseInfo();

        Preconditions.checkArgument(queryParser != null, "QueryParser should not be null");
        state = ConnectionBusState.RUNNING;
    }

    public JDBCDataStore getDataStore() {
		return dataStore;
	}

    public DatabaseSynchronizationInformation getDbSynchronizationInformation() {
        return dbSynchronizationInformation;
    }

    /**
     * Clears the stored information afterwards, so a second call only logs the warning. An
     * incomplete run sets the state back to STARTED, so the next validate analyzes again. A
     * complete run allows initialize to proceed.
     */
    public synchronized void executeDDLCommands(final ICore core) throws DravivoException {
        if (dbSynchronizationInformation != null) {
            // A null command list counts as zero commands, so only the state change and the
            // clearing happen.
            int commandCount = dbSynchronizationInformation.getDDLCommands() != null ? dbSynchronizationInformation.getDDLCommands().size() : 0;
            if (commandCount > 0) {
                logger.info("Executing " + commandCount + " database synchronization command(s)...");
                executeDDLCommands(core, dbSynchronizationInformation);
                logger.info("Executing database synchronization commands finished.");
            }

            if (dbSynchronizationInformation.isIncompleteSynchronization()) {
                state = ConnectionBusState.STARTED;
            } else {
                logger.debug("Main datastore is in sync with domain model.");
                state = ConnectionBusState.DB_HAS_SYNCED;
            }
            dbSynchronizationInformation = null;
        } else {
            logger.warn("No DDL commands available. Have you already synchronized the database or have you not restarted the MxRuntime after previously calling this?");
        }
    }

    /**
     * The cast requires the DatabaseSynchronizationInformationImpl type and throws
     * ClassCastException for other implementations. The executor is attached before execution
     * starts.
     */
    public void executeDDLCommands(final ICore core, DatabaseSynchronizationInformation synchronizationInformation) throws ConnectionBusException {
        List<SQLCommand> ddlCommands = synchronizationInformation.getDDLCommands();
        DDLCommandExecutor ddlCommandExecutor = new DDLCommandExecutor(connectionManager, core);
        ((DatabaseSynchronizationInformationImpl) synchronizationInformation).setExecutor(ddlCommandExecutor);
        executeDDLCommands(core, ddlCommandExecutor, ddlCommands);
    }

    /**
     * Static synchronized locks on the class, so DDL batches run one at a time across all
     * instances.
     */
    private static synchronized void executeDDLCommands(final ICore core,
                                                        DDLCommandExecutor ddlCommandExecutor,
                                                        List<SQLCommand> ddlCommands)
            throws ConnectionBusException {
        core.getLogger("ConnectionBus_Synchronize").debug("Executing " + ddlCommands.size() + " database synchronization command(s)...");

        ddlCommandExecutor.execute(ddlCommands);
    }

    public CurrentSQLCommand getCurrentDDLCommand() {
        // Reads the field once, so a concurrent reset to null between the check and the call
        // cannot cause a NullPointerException.
        DatabaseSynchronizationInformationImpl dbSynchronizationInformation1 = dbSynchronizationInformation;
        return dbSynchronizationInformation1 != null ? dbSynchronizationInformation1.getCurrentCommand() : null;
    }

    public void shutdown() {
		if (dataStore != null) {
			dataStore.shutdown();
		}
	}
    
    /**
     * Runs the task on the cached pool and returns that same task as its Future. The pool has to
     * exist, so validateLocalComponent must have run.
     */
    public <V> Future<V> execute(RunnableFuture<V> task) {
    	pool.execute(task);
    	return task;
    }
    
    /**
     * Takes the context from the request's own execution context, so this overload needs that
     * context set beforehand. The checked exception is wrapped in a runtime exception.
     */
    @Override
    public IDataSet doRequest(IGetRequest getRequest) {
    	try {
    		return doRequest((IContext) getRequest.getExecutionContext().underlyingContext(), getRequest);
    	} catch( ConnectionBusException e ) {
    		throw new ConnectionBusRuntimeException(e);
    	}
    }

	/**
	 * The runtime-duration license check runs before any work. A missing execution context is
	 * built from the given context.
	 */
	public IDataSet doRequest(IContext context, IGetRequest getRequest) throws ConnectionBusException {
		component.licenseUtil().checkRuntimeDuration();
		if(getRequest.getExecutionContext() == null) {
			getRequest.setExecutionContext(createExecutionContext(context));
		}
		return requestAnalyzer.doRequest(context, getRequest);
	}
	
	/**
	 * Same steps as the get overload, for store requests.
	 */
	public void doRequest(IContext context, IStoreRequest storeRequest) throws ConnectionBusException {
		component.licenseUtil().checkRuntimeDuration();
		if(storeRequest.getExecutionContext() == null) {
			storeRequest.setExecutionContext(createExecutionContext(context));
		}
		requestAnalyzer.doRequest(context, storeRequest);
	}

	/**
	 * Without a session user, the user name is null. A transaction context with the default
	 * isolation level is included only when the context is inside a transaction; otherwise the
	 * option is empty.
	 */
	public ExecutionContext createExecutionContext(IContext context) {
		String user = null;
		if( context.getSession().getUser() != null ) {
			user = context.getSession().getUser().getName();
		}
		
		Option<TransactionContext> transactionContext;
		if( context.isInTransaction() ) {
			transactionContext = Option.apply(new TransactionContext(context.getTransactionId(), TransactionIsolationLevel.Default()));
		} else {
			transactionContext = Option.empty();
		}
		
		return new ExecutionContext(context, new SessionContext(user), transactionContext);
	}

	public void insertAssociations(IContext context, String associationName,
	Map<Long, ? extends Collection<Long>> associations)
	throws ConnectionBusException {
		// A new storer is made on each call, so no storer state carries over between calls.
		AssociationStorer associationStorer = new AssociationStorer(component.core(), this);
		associationStorer.insertAssociations(context, associationName, associations);
	}
	
	public void updateAssociations(IContext context, String associationName, Map<Long,Long> associations) throws ConnectionBusException {
		AssociationStorer associationStorer = new AssociationStorer(component.core(), this);
		associationStorer.updateAssociations(context, associationName, associations);
	}

	public IIdentifierGetRequest createIdentifierGetRequest() {
		return new IdentifierGetRequest(queryParser);
	}

	public IOQLTextGetRequest createOQLTextGetRequest() {
		return new OQLTextGetRequest(queryParser);
	}

    @Override
    public IXPathTextGetRequest createXPathTextGetRequest() {
        return new XPathTextGetRequest(component.core(), queryParser);
    }

    public IGetRequest createAutoNumberNextValueGetRequest(IMetaPrimitive metaPrimitive) {
        return new AutoNumberNextValueGetRequest(queryParser, metaPrimitive);
    }

	public IStoreRequest createStoreRequest(StoreType storeType) {
		return new StoreRequest(storeType);
	}
	
	@Override
	public IRetrievalSchema createRetrievalSchema() {
		return new RetrievalSchema();
	}
	
	@Override
	public IMetaAssociationSchema createMetaAssociationSchema(
			String associationName, IRetrievalSchema retrievalSchema) {
		return new MetaAssociationSchema(associationName, retrievalSchema);
	}

	public static ISortExpression createSortExpression(String attributeName, ISortExpression.SortDirection direction) {
		return new SortExpression(attributeName, direction);
	}
	
	@Override
	public void commit(TransactionContext transactionContext) {
		// Commits by the transaction's id through commitTransaction.
		commitTransaction(transactionContext.id());
	}
	
	public void commitTransaction(UUID transactionId) {
		dataStore.commitTransaction(transactionId);
	}
	
	@Override
	public scala.collection.immutable.List<Row> execute(QueryBuilder queryBuilder) {
		return QueryBuilderHandler.executeQuery(queryBuilder, this);
	}

	public void addSavepoint(UUID transactionId, UUID savepointId) {
		dataStore.addSavepoint(transactionId, savepointId);
	}

	public void removeSavepoint(UUID transactionId, UUID savepointId) {
		dataStore.removeSavepoint(transactionId, savepointId);
	}
	
	public void rollbackTransaction(UUID transactionId) {
		dataStore.rollbackTransaction(transactionId);
	}
	
	public void rollbackSavepoint(UUID transactionId, UUID savepointId) {
		dataStore.rollbackSavepoint(transactionId, savepointId);
	}

    /**
     * Builds an OQL query for one column of one object. For the field "Contents", type "Mod.File"
     * and id 42 it is "SELECT Contents FROM Mod.File WHERE ID = 42". With RAW results, the value
     * is read from the first row of the first table.
     */
    public InputStream retrieveBinaryField(IContext context, IDravivoObject object, String fieldName) {

        IOQLTextGetRequest request = createOQLTextGetRequest();
        StringBuilder xpathQueryBuilder = new StringBuilder();
        xpathQueryBuilder.append("SELECT ");
        xpathQueryBuilder.append(fieldName);
        xpathQueryBuilder.append(" FROM ");
        IDravivoIdentifier id = object.getId();
        xpathQueryBuilder.append(id.getObjectType());
        xpathQueryBuilder.append(" WHERE ID = ");
        xpathQueryBuilder.append(id.toLong());
        String xPathQuery = xpathQueryBuilder.toString();
        request.setQuery(xPathQuery);
        request.setResultType(ResultType.RAW);
        try {
            IDataSet dataSet = doRequest(context, request);
            List<IDataTable> tables = dataSet.getTables();
            // No table, no column of that name, or no rows each end in a
            // ConnectionBusRuntimeException with its own message.
            if (tables.size() > 0) {
                IDataTable table = tables.get(0);
                if (table.getSchema().hasColumn(fieldName)) {
                    if (table.getRowCount() > 0) {
                        IDataRow dataRow = (IDataRow) table.getRows().get(0);
                        // The cast assumes the column value is an InputStream.
                        InputStream value = (InputStream) dataRow.getValue(context, fieldName);
                        return value;
                    } else {
                        throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table rows.");
                    }
                } else {
                    throw new ConnectionBusRuntimeException("Binary column query result doesn't have a column with the name '" + fieldName + "'.");
                }
            }
            throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table.");
        } catch (ConnectionBusException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }


    /**
     * The stream and the declared size go into a single binary store request, which passes through
     * the same license check and execution-context setup as other store requests.
     */
    public void commitBinaryField(IContext context, IDravivoObject object, String fieldName, InputStream inputStream, long size) {
        BinaryStoreRequest request = new BinaryStoreRequest(object, fieldName, inputStream);
        request.setLength(size);
        try {
            doRequest(context, request);
        } catch (ConnectionBusException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    public ConnectionBusCache getConnectionBusCache() {
        return this.connectionBusCache;
    }

    /**
     * True only in the RUNNING phase, which initialize sets.
     */
    public boolean isFullyStarted() {
		if (state.ordinal() < ConnectionBusState.RUNNING.ordinal()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The entity id picks which sequence the pool draws from. getEntityIdsByUUID must have created
	 * the pool before this is called.
	 */
	public long newIdentifier(short entityId) {
		return identifierPool.newIdentifier(entityId);
	}

	/**
	 * Each call builds a new IdentifierPool that replaces the old one. The Scala map is returned
	 * as a Java view through a raw cast to Map<UUID, Short>.
	 */
	public Map<UUID, Short> getEntityIdsByUUID() {
      initializeIdentifierPool();
      return (Map) JavaConverters.mapAsJavaMapConverter(identifierPool.entityIdsByUUID()).asJava();
	}
	
	private void initializeIdentifierPool() {
    	identifierPool = new IdentifierPool(component.schemeManager(), dataStore);
	}

	/**
	 * Name lookups go through the data store's mapper, so they need validateLocalComponent to have
	 * created the data store.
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

	public Version getPreviousConnectionBusRuntimeVersion() {
        return previousConnectionBusRuntimeVersion;
	}

	public com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusStatistics getStatistics() {
		return statistics;
	}

	public DecimalRounder getDecimalRounder() {
		return decimalRounder;
	}

	/**
	 * Callers get a ConnectionBusRuntimeException wrapping the cause when the connection manager
	 * throws SQLException.
	 */
	public Connection getConnection() {
		Connection connection = null;
		try {
			connection = connectionManager.getConnection();
		} catch (SQLException e) {
			throw new ConnectionBusRuntimeException(e);
		}
		return connection;
	}

	public LocalComponent getComponent() {
		return this.component;
	}
}

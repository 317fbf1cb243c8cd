/*
 * Sets up the database layer as a bnd-annotated component, compares the stored schema with the
 * domain model, runs the resulting synchronization DDL and then forwards get and store requests,
 * transactions and binary-field access to the JDBC data store. The injected log manager and query
 * parser come first, then initializeConnectionManager creates the ConnectionManager, and
 * validateLocalComponent builds the mapper, thread pool, data store and RequestAnalyzer. A single
 * state field moves through STARTED, HAS_GENERATED_SYNC_QUERIES, DB_HAS_SYNCED and RUNNING as
 * validate, executeDDLCommands and initialize run. Get and store requests run a license runtime
 * check before reaching the RequestAnalyzer, and transaction calls go to the static
 * TransactionConnectionManager.
 */
package com.dravivo.connectionbus;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.dravivo.connectionbus.connections.jdbc.ConnectionManager;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.connections.jdbc.TransactionConnectionManager;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.DDLCommandExecutor;
import com.dravivo.connectionbus.modelsynchronization.DatabaseSynchronisationUpdater;
import com.dravivo.connectionbus.modelsynchronization.DatabaseSynchronizationInformationImpl;
import com.dravivo.connectionbus.modelsynchronization.ModelVersionUpdater;
import com.dravivo.connectionbus.retrieve.MetaAssociationSchema;
import com.dravivo.connectionbus.retrieve.RetrievalSchema;
import com.dravivo.connectionbus.retrieve.SortExpression;
import com.dravivo.connectionbus.retrieve.requests.AutoNumberNextValueGetRequest;
import com.dravivo.connectionbus.retrieve.requests.IdentifierGetRequest;
import com.dravivo.connectionbus.retrieve.requests.OQLTextGetRequest;
import com.dravivo.connectionbus.retrieve.requests.XPathTextGetRequest;
import com.dravivo.connectionbus.store.AssociationStorer;
import com.dravivo.connectionbus.store.BinaryStoreRequest;
import com.dravivo.connectionbus.store.StoreRequest;
import com.dravivo.connectionbus.util.DataValidator;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.objectmanagement.member.DravivoDecimal;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus;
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
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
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

import scala.collection.JavaConverters;
import scala.collection.Seq;
import scala.reflect.ClassTag$;

@Component
public final class ConnectionBusImpl
    implements ConnectionBus
{
    /**
     * The lifecycle phases, in order. validate, initialize and isFullyStarted compare ordinals, so
     * reordering the constants changes which phases count as later. For example,
     * HAS_GENERATED_SYNC_QUERIES has ordinal 1, so validate skips re-analysis for it and for every
     * constant after it.
     */
    public static enum ConnectionBusState
    {
        STARTED("started"),
        HAS_GENERATED_SYNC_QUERIES("has generated synchronization queries"),
        DB_HAS_SYNCED("database has synced"),
        RUNNING("running");

        private final String description;

        private ConnectionBusState(final String description)
        {
            this.description = description;
        }

        /**
         * Prints the readable description instead of the constant name, so DB_HAS_SYNCED appears
         * as "database has synced".
         */
        @Override
        public String toString()
        {
            return description;
        }
    }

    /**
     * Null until validateLocalComponent sets STARTED. After that, validate, executeDDLCommands and
     * initialize move it forward, and executeDDLCommands can move it back.
     */
    private ConnectionBusState state;

    /** Version of the ConnectionBus */
    public static final Version VERSION = Version.parse("4.0.7");
    private RequestAnalyzer requestAnalyzer;
    /**
     * Created with the bus and passed to the JDBCDataStore, so getConnectionBusCache returns the
     * same instance the data store uses.
     */
    private final ConnectionBusCache connectionBusCache = new ConnectionBusCache();
    private ILogNode logger;
    private MxObjectIdReserver mxObjectIdReserver;
    /**
     * Stays null until validateLocalComponent creates a cached pool, so execute needs that call
     * first.
     */
    private ThreadPoolExecutor pool = null;
    /**
     * Set by validate and cleared to null by executeDDLCommands(ICore) after the commands have
     * run, so later readers of this field get null.
     */
    private DatabaseSynchronizationInformationImpl dbSynchronizationInformation;
    private Version previousConnectionBusRuntimeVersion;
    private LocalComponent component;
    private JDBCDataStore dataStore;
    private ConnectionManager connectionManager;
    private QueryParser queryParser;
    /**
     * Lets repeated startHsqldbGUI calls reuse the embedded server that an earlier call started,
     * instead of starting another one.
     */
    private boolean isHsqldbServerStarted;
    private ConnectionBusStatistics statistics = new ConnectionBusStatistics();

    @Reference
    public void setLogManager(final ILogManager manager)
    {
        // The logger is handed to the ConnectionManager at creation, so this injection has to
        // happen before initializeConnectionManager.
        logger = manager.getLogNode("ConnectionBus");
    }

    @Reference
    public void setQueryParser(final QueryParser queryParser)
    {
        this.queryParser = queryParser;
    }

    public QueryParser getQueryParser()
    {
        return queryParser;
    }

    /**
     * Must run before initializeConnection, validateLocalComponent, createDatabase and
     * getInitialDatabaseCommands, because each of them dereferences connectionManager.
     */
    public void initializeConnectionManager(final JDBCDataStoreConfiguration configuration)
    {
        connectionManager = new ConnectionManager(configuration, logger);
    }

    @Override
    public DatabaseSynchronizationInformationImpl initializeConnection()
    {
        // Builds a new initializer on each call from the current manager and logger, and returns
        // the synchronization information it produces.
        return ConnectionBusInitializer.apply(connectionManager, logger).initialize();
    }

    /**
     * Forces state back to STARTED before calling validate. As a result, every call analyzes the
     * schema again and replaces the pool, data store and RequestAnalyzer.
     */
    public synchronized DatabaseSynchronizationInformation validateLocalComponent(final LocalComponent component)
    {
        this.component = component;
        // The mapper is chosen from the DBMS type in the connection manager's configuration, so
        // table and column naming follows that database.
        final Mapper mapper = Mapper.getInstance(connectionManager.getConfigurator().getConfiguration().getDBMSType());
        // The cast holds because Executors.newCachedThreadPool returns a ThreadPoolExecutor.
        pool = (ThreadPoolExecutor) Executors.newCachedThreadPool();

        logger.debug("Initializing Connection Bus...");
        dataStore = new JDBCDataStore(component, connectionManager, connectionBusCache, mapper);
        // The data store is initialized before validate gives it to DatabaseSynchronisationUpdater
        // for analysis.
        dataStore.initialize();
        requestAnalyzer = new RequestAnalyzer(this);
        state = ConnectionBusState.STARTED;
        return validate();
    }

    public List<SQLCommand> getInitialDatabaseCommands(final Configuration configuration)
    {
        return connectionManager.getConfigurator().getInitialDatabaseCommands(configuration);
    }

    public void createDatabase()
    {
        connectionManager.getConfigurator().createDatabase();
    }

    /**
     * Works only when the main data store is HSQLDB. Without a JDBC URL it starts a local HSQLDB
     * server over the built-in database file and connects through it; otherwise it points the
     * Swing manager at the configured URL.
     */
    public void startHsqldbGUI()
    {
        JDBCDataStoreConfiguration configuration = getDataStore().getConfiguration();
        if (!DBMSType.HSQLDB.equals(configuration.getDBMSType()))
        {
            throw new ConnectionBusRuntimeException("Cannot start HSQLDB Management GUI: Main DataStore is not of type HSQLDB");
        }

        String url;

        if (StringUtils.isBlank(configuration.getJdbcUrl()))
        {
            // start local server if not yet started
            if (!isHsqldbServerStarted)
            {
                Server server = new Server();
                // A null log writer makes the HSQLDB server write no log output.
                server.setLogWriter(null);

                final StringBuilder path = new StringBuilder();
                path.append("file:");
                final String dbName = configuration.getDatabaseName();
                // With database name "shop" and built-in path P, the path becomes
                // "file:P/hsqldb/shop/shop;ifexists=true". With ifexists=true, HSQLDB opens only
                // an existing database and never creates a new one.
                final StringBuilder absolute = new StringBuilder("hsqldb/").append(dbName).append("/").append(dbName);
                path.append(new File(component.configuration().getBuiltInDatabasePath(), absolute.toString()).toString())
                    .append(";ifexists=true");

                server.setDatabasePath(0, path.toString());
                server.setDatabaseName(0, "");
                server.start();
                isHsqldbServerStarted = true;
            }
            url = "jdbc:hsqldb:hsql://localhost/";
        }
        else
        {
            url = configuration.getJdbcUrl();
        }

        // "--noexit" stops the manager from exiting the JVM when its window closes. Only the
        // configured user name is passed, with no password.
        DatabaseManagerSwing.main(new String [] {
            "--noexit",
            "--driver", "org.hsqldb.jdbcDriver",
            "--url", url,
            "--user", configuration.getUserName()
        });
    }

    /**
     * Compares the datastore with the domain model and renders the synchronization commands,
     * unless this has already been done.
     */
    private DatabaseSynchronizationInformation validate()
    {
        // From HAS_GENERATED_SYNC_QUERIES onward, the stored information is returned without
        // analysis. In RUNNING this may be null if executeDDLCommands has already cleared it.
        if (state.ordinal() >= ConnectionBusState.HAS_GENERATED_SYNC_QUERIES.ordinal())
        {
            return dbSynchronizationInformation;
        }

        logger.debug("Validating datastore...");

        DatabaseSynchronisationUpdater updater = new DatabaseSynchronisationUpdater(dataStore);

        // Renders the DDL needed to bring the data store in line with the model. It also records
        // the previous runtime version for getPreviousConnectionBusRuntimeVersion.
        dbSynchronizationInformation = updater.analyzeAndRender();
        previousConnectionBusRuntimeVersion = dbSynchronizationInformation.getPreviousConnectionBusRuntimeVersion();

        // The check avoids looping over every command when trace logging is off.
        if (logger.isTraceEnabled())
        {
            for (SQLCommand ddlCommand : dbSynchronizationInformation.getDDLCommands())
            {
                logger.trace(ddlCommand.getValue());
            }
        }

        // Pending commands leave the bus waiting for executeDDLCommands. An empty list means the
        // schema already matches, so initialize can go straight to RUNNING.
        if (dbSynchronizationInformation.getDDLCommands().size() > 0)
        {
            state = ConnectionBusState.HAS_GENERATED_SYNC_QUERIES;
        }
        else
        {
            state = ConnectionBusState.DB_HAS_SYNCED;
        }
        return dbSynchronizationInformation;
    }

    /**
     * Acts only in DB_HAS_SYNCED and silently returns otherwise, for example while DDL is still
     * pending. It records the model version and database info and creates the id reserver before
     * entering RUNNING.
     */
    public void initialize()
    {
        if (state.ordinal() != ConnectionBusState.DB_HAS_SYNCED.ordinal())
        {
            return;
        }

        ModelProject project = component.runtime().getModelProjectStore().getProject();

        ModelVersionUpdater.updateModelVersion(
            dataStore, project.getModelVersion(), project.getSprintrProjectName());

        dataStore.updateDatabaseInfo();

        mxObjectIdReserver = new MxObjectIdReserver(component.schemeManager(), dataStore);

        // This check runs after the database updates, so a missing parser throws
        // IllegalArgumentException with those updates done but the state not yet RUNNING.
        Preconditions.checkArgument(queryParser != null, "QueryParser should not be null");
        state = ConnectionBusState.RUNNING;
    }

    public JDBCDataStore getDataStore()
    {
        return dataStore;
    }

    public DatabaseSynchronizationInformation getDbSynchronizationInformation() {
        return dbSynchronizationInformation;
    }

    /**
     * Runs pending DDL and then picks the next state. An incomplete synchronization returns to
     * STARTED so the next validateLocalComponent analyzes again; otherwise DB_HAS_SYNCED lets
     * initialize proceed. The information is cleared afterwards, so a second call only logs the
     * warning.
     */
    public synchronized void executeDDLCommands(ICore core) throws DravivoException
    {
        if (dbSynchronizationInformation != null)
        {
            // A null command list counts as zero, so no commands run, but the state is still
            // updated from the information below.
            int ddlCommandCount = dbSynchronizationInformation.getDDLCommands() == null ? 0 : dbSynchronizationInformation.getDDLCommands().size();

            if (ddlCommandCount > 0)
            {
                logger.info("Executing " + ddlCommandCount + " database synchronization command(s)...");

                //Execute the DDL-commands
                executeDDLCommands(core, dbSynchronizationInformation);

                logger.info("Executing database synchronization commands finished.");
            }

            if (dbSynchronizationInformation.isIncompleteSynchronization())
            {
                state = ConnectionBusState.STARTED;
            }
            else
            {
                logger.debug("Main datastore is in sync with domain model.");
                state = ConnectionBusState.DB_HAS_SYNCED;
            }
            dbSynchronizationInformation = null;
        }

        else
        {
            logger.warn("No DDL commands available. Have you already synchronized the database or have you not restarted the MxRuntime after previously calling this?");
        }
    }

    /**
     * Attaches the executor to the information object before running the commands. The cast means
     * only DatabaseSynchronizationInformationImpl instances are accepted; any other implementation
     * throws ClassCastException.
     */
    public void executeDDLCommands(ICore core, final DatabaseSynchronizationInformation information) throws ConnectionBusException
    {
        List<SQLCommand> sqlCommands = information.getDDLCommands();

        DDLCommandExecutor executor = new DDLCommandExecutor(connectionManager, core);
        DatabaseSynchronizationInformationImpl informationImpl = (DatabaseSynchronizationInformationImpl) information;
        informationImpl.setExecutor(executor);
        executeDDLCommands(core, executor, sqlCommands);
    }

    /**
     * Static synchronized locks on the class, so DDL runs from all bus instances are serialized.
     * This lock is separate from the instance lock held by the ICore overload.
     */
    private static synchronized void executeDDLCommands(ICore core, DDLCommandExecutor executor, List<SQLCommand> sqlCommands) throws ConnectionBusException
    {
        core.getLogger("ConnectionBus_Synchronize").debug("Executing " + sqlCommands.size() + " database synchronization command(s)...");
        executor.execute(sqlCommands);
    }

    public CurrentSQLCommand getCurrentDDLCommand()
    {
        // The field is read into a local once, so a concurrent clear between the null check and
        // getCurrentCommand cannot cause a NullPointerException.
        DatabaseSynchronizationInformationImpl dbSyncInformation = dbSynchronizationInformation;

        return dbSyncInformation != null ? dbSyncInformation.getCurrentCommand() : null;
    }

    public void shutdown()
    {
        if (dataStore != null)
        {
            dataStore.shutdown();
        }
    }

    /**
     * Submits the task to the cached pool and returns the same object as its Future, so callers
     * wait on or cancel the task they passed in.
     */
    public <V> Future<V> execute(final RunnableFuture<V> command)
    {
        pool.execute(command);
        return command;
    }

    public IDataSet doRequest(final IContext context, final IGetRequest request)
        throws ConnectionBusException
    {
        // The license runtime-duration check runs before any request reaches the RequestAnalyzer.
        component.licenseUtil().checkRuntimeDuration();
        return requestAnalyzer.doRequest(context, request);
    }

    public void doRequest(final IContext context, final Seq<IStoreRequest> requests) throws ConnectionBusException
    {
        component.licenseUtil().checkRuntimeDuration();

        // The ClassTag makes Scala build an array typed IStoreRequest[], which the cast requires;
        // an Object[] would fail the cast.
        IStoreRequest[] requiestsArray = (IStoreRequest[]) requests.toArray(ClassTag$.MODULE$.apply(IStoreRequest.class));
        // Decimal overflow is checked across the whole batch before delegation, so one bad value
        // stops every request in the batch.
        checkForOverflowingDecimalValue(context, requiestsArray);

        requestAnalyzer.doRequest(context, requiestsArray);
    }

    /**
     * Visits every member of every object in each request. Null members, virtual members and
     * decimals with a null value are skipped. Each remaining decimal is turned into a BigDecimal
     * from its string form and checked under its member name.
     */
    private void checkForOverflowingDecimalValue(final IContext context, IStoreRequest[] requests) throws ConnectionBusException {
        for (IStoreRequest req: requests) {
            for (IDravivoObject obj: req.getObjects()) {
                for (Map.Entry<String, ? extends IDravivoObjectMember<?>> entry: obj.getMembers(context).entrySet()) {
                    IDravivoObjectMember<?> value = entry.getValue();
                    if (value == null || value.isVirtual()) {
                        continue;
                    }
                    if (value instanceof DravivoDecimal && ((DravivoDecimal) value).getValue(context) != null) {
                        DataValidator.checkForOverflowingDecimalValue(entry.getKey(), new BigDecimal(((DravivoDecimal) value).parseValueToString(context)));
                    }
                }
            }
        }
    }

    public void insertAssociations(IContext context, String associationName,
            Map<Long, ? extends Collection<Long>> objectHandles)
            throws ConnectionBusException
    {
        // A new AssociationStorer, given the core and this bus, is built for each call, so no
        // storer state carries over between calls.
        new AssociationStorer(component.core(), this).insertAssociations(context, associationName, objectHandles);
    }

    public void updateAssociations(IContext context, String associationName,
            Map<Long, Long> referenceMap) throws ConnectionBusException
    {
        new AssociationStorer(component.core(), this).updateAssociations(context, associationName, referenceMap);
    }

    public IIdentifierGetRequest createIdentifierGetRequest()
    {
        // Each factory passes the parser held at creation time, so later setQueryParser calls do
        // not affect requests that already exist.
        return new IdentifierGetRequest(queryParser);
    }

    public IOQLTextGetRequest createOQLTextGetRequest()
    {
        return new OQLTextGetRequest(queryParser);
    }

    public IXPathTextGetRequest createXPathTextGetRequest()
    {
        return new XPathTextGetRequest(component.core(), queryParser);
    }

    public IGetRequest createAutoNumberNextValueGetRequest(IMetaPrimitive primitive)
    {
        return new AutoNumberNextValueGetRequest(queryParser, primitive);
    }

    public IStoreRequest createStoreRequest(StoreType type)
    {
        return new StoreRequest(type);
    }

    public IRetrievalSchema createRetrievalSchema()
    {
        return new RetrievalSchema();
    }

    public IMetaAssociationSchema createMetaAssociationSchema(String associationName, IRetrievalSchema schema)
    {
        return new MetaAssociationSchema(associationName, schema);
    }

    /**
     * Static, because a sort expression needs only its name and direction and no bus state.
     */
    public static ISortExpression createSortExpression(String name, ISortExpression.SortDirection direction)
    {
        return new SortExpression(name, direction);
    }

    // transactions
    public void commitTransaction(UUID transactionId)
    {
        // Transaction calls go to static methods keyed by transaction id, so they act the same
        // whichever bus instance receives them.
        TransactionConnectionManager.commitTransaction(transactionId);
    }

    public void addSavepoint(UUID transactionId, UUID savepointId)
    {
        TransactionConnectionManager.addSavepoint(transactionId, savepointId);
    }

    public void removeSavepoint(UUID transactionId, UUID savepointId)
    {
        TransactionConnectionManager.removeSavepoint(transactionId, savepointId);
    }

    public void rollbackTransaction(UUID transactionId)
    {
        TransactionConnectionManager.rollbackTransaction(transactionId);
    }

    public void rollbackSavepoint(UUID transactionId, UUID savepointId)
    {
        TransactionConnectionManager.rollbackSavepoint(transactionId, savepointId);
    }

    /**
     * Builds a raw OQL query for one column of one object. For column "Contents", type
     * "Module.Doc" and id 42 it yields "SELECT Contents FROM Module.Doc WHERE ID = 42". The first
     * row's value is returned cast to InputStream. A missing table, column or row throws
     * ConnectionBusRuntimeException.
     */
    public InputStream retrieveBinaryField(IContext context, IDravivoObject dravivoObject, String columnName)
    {
        IOQLTextGetRequest request = createOQLTextGetRequest();
        StringBuilder b = new StringBuilder();
        b.append("SELECT ");
        b.append(columnName);
        b.append(" FROM ");
        IDravivoIdentifier id = dravivoObject.getId();
        b.append(id.getObjectType());
        b.append(" WHERE ID = ");
        b.append(id.toLong());
        request.setQuery(b.toString());
        request.setResultType(ResultType.RAW);
        try
        {
            IDataSet retrieve = doRequest(context, request);
            List<IDataTable> tables = retrieve.getTables();
            if (tables.size() > 0)
            {
                IDataTable table = tables.get(0);

                if (table.getSchema().hasColumn(columnName))
                {
                    if (table.getRowCount() > 0)
                    {
                        return (InputStream) ((IDataRow) table.getRows().get(0)).getValue(context, columnName);
                    }

                    throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table rows.");
                }


                throw new ConnectionBusRuntimeException("Binary column query result doesn't have a column with the name '" + columnName + "'.");
            }


            throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table.");

        }
        catch (ConnectionBusException e)
        {
            // The checked request exception is wrapped so this method can keep a signature without
            // throws.
            throw new ConnectionBusRuntimeException(e);
        }
    }

    public void commitBinaryField(IContext context, IDravivoObject dravivoObject, String columnName,
            InputStream data, long length)
    {
        BinaryStoreRequest binaryStoreRequest = new BinaryStoreRequest(dravivoObject, columnName, data);
        binaryStoreRequest.setLength(length);
        try
        {
            // The single binary request is wrapped in a Scala buffer and sent through the batch
            // doRequest, so the license check and decimal check also apply to it.
            doRequest(context, JavaConverters.asScalaBufferConverter(Lists.<IStoreRequest>newArrayList(binaryStoreRequest)).asScala());
        }
        catch (ConnectionBusException e)
        {
            throw new ConnectionBusRuntimeException(e);
        }
    }


    public ConnectionBusCache getConnectionBusCache()
    {
        return connectionBusCache;
    }

    /**
     * Returns true if the main datastore has synchronized with the domain model
     */
    public boolean isFullyStarted()
    {
        // True only in RUNNING, the last phase, which is reached when initialize completes.
        if (state.ordinal() < ConnectionBusState.RUNNING.ordinal())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Reserves a range of unique ids for a certain entity.
     *
     * @param entityId the ID of the entity to reserve the ranges for
     * @param amount   how many ids to reserve
     */
    public long reserveMxObjectIds(short entityId, int amount)
    {
        // The reserver exists only after initialize, so this needs the bus to have reached that
        // step.
        return mxObjectIdReserver.reserveIds(entityId, amount);
    }

    public Map<UUID, Short> getEntityIdsByUUID()
    {
        // Wraps the Scala map as a java.util.Map; the raw cast changes the element types seen by
        // Java callers.
        return (Map) JavaConverters.mapAsJavaMapConverter(EntityIdsAdministration$.MODULE$.entityIdsByUUID(dataStore)).asJava();
    }


    /**
     * @see Mapper#getTableName(IMetaObject)
     */
    public String getDatabaseTableName(IMetaObject metaObj)
    {
        // Each naming lookup below goes to the mapper of the current data store, so all of them
        // need validateLocalComponent first.
        return getDataStore().getMapper().getTableName(metaObj);
    }

    /**
     * @see Mapper#getTableName(IMetaAssociation)
     */
    public String getDatabaseTableName(IMetaAssociation metaAssoc)
    {
        return getDataStore().getMapper().getTableName(metaAssoc);
    }

    /**
     * @see Mapper#getColumnName(IMetaPrimitive)
     */
    public String getDatabaseColumnName(IMetaPrimitive metaPrim)
    {
        return getDataStore().getMapper().getColumnName(metaPrim);
    }

    /**
     * @see Mapper#getChildColumnName(IMetaAssociation)
     */
    public String getDatabaseChildColumnName(IMetaAssociation metaAssoc)
    {
        return getDataStore().getMapper().getChildColumnName(metaAssoc);
    }

    /**
     * @see Mapper#getParentColumnName(IMetaAssociation)
     */
    public String getDatabaseParentColumnName(IMetaAssociation metaAssoc)
    {
        return getDataStore().getMapper().getParentColumnName(metaAssoc);
    }

    public Version getPreviousConnectionBusRuntimeVersion()
    {
        return previousConnectionBusRuntimeVersion;
    }

    public com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusStatistics getStatistics()
    {
        // Returns the statistics object created with the bus, so each call sees the same instance.
        return statistics;
    }

    public Connection getConnection()
    {
        Connection connection = null;
        // A failing SQLException is logged, and callers receive null instead of an exception and
        // must check for it.
        try {
            connection = connectionManager.getConnection();
        } catch (SQLException e) {
            logger.warn("Could not obtain a database connection: " + e);
        }
        return connection;
    }

    public LocalComponent getComponent() {
        return component;
    }
}

/*
 * Drives the runtime through its lifecycle, keeping progress in the volatile mystate and comparing
 * state ordinals to decide which work is still to do. initialize creates the request connector,
 * registers the admin actions and moves to CREATED. start runs under startLock. It loads the
 * model, builds the core component, initializes the ConnectionBus and gathers pending DDL. A
 * cluster leader may upgrade the schema while other nodes wait for it. Then it attaches storage,
 * runs license, module, session and after-startup work, schedules periodic actions and ends in
 * RUNNING. shutdown tears down whatever startup reached, and subclasses supply events, the admin
 * password check and task queue setup.
 */
package com.dravivo.basis.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.basis.action.ActionListenerFactory;
import com.dravivo.basis.action.Context;
import com.dravivo.basis.action.admin.AboutAction;
import com.dravivo.basis.action.admin.CacheStatisticsAction;
import com.dravivo.basis.action.admin.CheckHealthAction;
import com.dravivo.basis.action.admin.CleanOrphanFilesAction;
import com.dravivo.basis.action.admin.CreateAdminUserAction;
import com.dravivo.basis.action.admin.ExecuteDDLCommandsAction;
import com.dravivo.basis.action.admin.GetCurrentDDLCommandAction;
import com.dravivo.basis.action.admin.GetCurrentExecutions;
import com.dravivo.basis.action.admin.GetDDLCommandsAction;
import com.dravivo.basis.action.admin.GetLoggedInUserNamesAction;
import com.dravivo.basis.action.admin.InterruptRequestAction;
import com.dravivo.basis.action.admin.ReloadModelAction;
import com.dravivo.basis.action.admin.RuntimeStatisticsAction;
import com.dravivo.basis.action.admin.RuntimeStatusAction;
import com.dravivo.basis.action.admin.StartHsqldbGUIAction;
import com.dravivo.basis.action.admin.UpdateAdminUserAction;
import com.dravivo.basis.action.admin.UpdateConfigurationAction;
import com.dravivo.basis.action.admin.debugger.DisableDebuggerAction;
import com.dravivo.basis.action.admin.debugger.EnableDebuggerAction;
import com.dravivo.basis.action.admin.debugger.GetDebuggerStatusAction;
import com.dravivo.basis.action.admin.licensing.GetLicenseInfoAction;
import com.dravivo.basis.action.admin.licensing.SetLicenseKeyAction;
import com.dravivo.basis.action.system.ClusterLeaderManagementAction;
import com.dravivo.basis.action.system.ExceptionHandler;
import com.dravivo.basis.action.system.FileDocumentSizesPopulateAction;
import com.dravivo.basis.action.system.LastActionExecutionUpdateAction;
import com.dravivo.basis.action.system.NodeManagementAction;
import com.dravivo.basis.action.system.SessionKeepAliveUpdateAction;
import com.dravivo.basis.actionmanagement.ActionManager;
import com.dravivo.basis.actionmanagement.IActionRegistry;
import com.dravivo.basis.actionmanagement.UserScheduledAction;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.component.MxRuntime;
import com.dravivo.basis.component.internal.LocalComponentImpl;
import com.dravivo.basis.conf.CertificateProcessor;
import com.dravivo.basis.conf.Configuration;
import com.dravivo.basis.conf.ConfigurationImpl;
import com.dravivo.basis.conf.MxRuntimeConfiguration;
import com.dravivo.basis.conf.Tokens;
import com.dravivo.basis.connectionbus.ConnectionBus;
import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.SystemPropertyManager;
import com.dravivo.basis.connectionbus.TokenResolverCreator;
import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.basis.connectionbus.requests.ConnectionBusConfig;
import com.dravivo.basis.event.EventConstants;
import com.dravivo.basis.objectmanagement.Scheme;
import com.dravivo.basis.objectmanagement.SchemeFactory;
import com.dravivo.basis.objectmanagement.SchemeManagerImpl;
import com.dravivo.basis.session.Language;
import com.dravivo.basis.session.Languages;
import com.dravivo.basis.session.SessionManager;
import com.dravivo.basis.systemmodule.UserManager;
import com.dravivo.basis.util.DatabaseProfilerImpl;
import com.dravivo.configuration.ConfigurationRegistry;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.conf.RuntimeVersion;
import com.dravivo.core.internal.ICore;
import com.dravivo.external.connector.MxRuntimeConnector;
import com.dravivo.externalinterface.connector.IRequestHandler;
import com.dravivo.filedocumentprocessor.OldFileMigration;
import com.dravivo.filedocumentprocessor.UnreferencedFileCleanup;
import com.dravivo.filedocumentprocessor.internal.ThumbnailMigrator;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.model.microflows.ModelMicroflowAction;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.model.settings.ModelRuntimeSettings;
import com.dravivo.modelstorage.ClassInfo;
import com.dravivo.modelstorage.ModelClassRegistry;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modelstorage.ProjectModelStoreLoader;
import com.dravivo.modelstorage.i18n.I18NProcessor;
import com.dravivo.modelstorage.synchronization.Synchronization;
import com.dravivo.modules.microflowengine.actions.MicroflowActionFactory;
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry;
import com.dravivo.storage.StorageService;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import org.json.JSONObject;

import io.micrometer.core.instrument.MeterRegistry;

import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.event.EventAdmin;

import scala.Some;
import scala.compat.java8.functionConverterImpls.FromJavaSupplier;
import scala.concurrent.duration.Deadline;
import scala.concurrent.duration.FiniteDuration;
import scala.jdk.javaapi.CollectionConverters;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxedUnit;

public abstract class MxRuntimeImplBase
implements MxRuntime
{
	/**
	 * System property key that stores the deployment ID of the last model whose database upgrade
	 * finished; isModelUpgraded compares the project's current deployment ID against it.
	 */
	protected static final String RUNTIME_DEPLOYMENT_ID = "Dravivo.Runtime.DeploymentID";

	/**
	 * Taken when the object is constructed, so getStartupDateTime reports construction time rather
	 * than the moment start reached RUNNING.
	 */
	private final Date startupDateTime = new Date(System.currentTimeMillis()); 

	protected ILogNode logger;
	protected IAppContainer appContainer;
	protected ILogManager logManager;
	protected EventAdmin eventAdmin;
	protected ProjectModelStore modelProjectStore;
	protected I18NProcessor i18nProcessor;
	protected Configuration configuration;
	protected MxRuntimeConfiguration config;
	protected UserManager userManager;
	protected MeterRegistry micrometerRegistry;

	/**
	 * Created in initialize; request handling and handler registration delegate to it, and it
	 * stays null until initialize runs, which is why shutdown checks it.
	 */
	private MxRuntimeConnector connector;

	/**
	 * start and shutdown compare ordinals of these states, so the order of the enum constants
	 * encodes progress; volatile so getStatus callers on other threads see the latest write.
	 */
	protected volatile RuntimeState mystate = RuntimeState.FEUT;

	protected String runtimeVersion;

	/**
	 * Filled by registerModelClasses and handed to the model loader in the first start step.
	 */
	protected final ModelClassRegistry modelClassRegistry = new ModelClassRegistry();
	private final MicroflowActionRegistry microflowActionRegistry = new MicroflowActionRegistry();

	protected LocalComponentImpl component;

	protected ConnectionBus connectionBus;

	protected SystemPropertyManager systemPropertyManager;


	/**
	 * selectStorageService walks this list in order and returns the first entry whose package name
	 * starts with the configured name.
	 */
	protected final List<StorageService> storageServices = Lists.newArrayList();

	/**
	 * Holds the sync info from the first ConnectionBus initialization only, because
	 * initializeConnectionBus assigns it just while null; its DDL list is cleared and refilled on
	 * each start pass.
	 */
	private DatabaseSynchronizationInformation initDbSyncInfo;

	/**
	 * Optional because when SkipDatabaseSynchronization is true, it does not exist
	 */
	private Optional<DatabaseSynchronizationInformation> dbSyncInfo = Optional.empty();

	/**
	 * Serializes start so two concurrent calls cannot run the startup steps twice; shutdown does
	 * not take this lock.
	 */
	private final Object startLock = new Object();

	/**
	 * Makes the state check and the move to STOPPING in shutdown() a single step.
	 */
	private final Object shutdownLock = new Object();

	protected ConfigurationRegistry configRegistry;
	protected InternalCore core;

	protected ActionManager actionManager;
	protected IActionRegistry actionRegistry;
	protected Languages languages;
	protected SchemeFactory schemeFactory;
	private Scheme scheme;
	protected JmxBeanRegistrar jmxBeanRegistrar;
	protected ProjectModelStoreLoader projectModelStoreLoader;

	private NodeManagement nodeManagement;
	private UnreferencedFileCleanup unreferencedFileCleanup;
	private OldFileMigration oldFileMigration;
	protected CertificateProcessor certificateProcessor;

	/**
	 * Must be set before start, since initializeCore and initializeConnectionBus pass core on.
	 */
	public void setCore(final InternalCore core)
	{
		this.core = core;
	}

	public void setConfig(MxRuntimeConfiguration config) {
		this.config = config;
	}

	public ConfigurationRegistry getConfigurationRegistry() {
		return configRegistry;
	}

	@Override
	public IActionRegistry getActionRegistry()
	{
		return actionRegistry;
	}

	public void setLogger(ILogNode logger)
	{
		this.logger = logger;
	}

	/**
	 * Needs logManager, jmxBeanRegistrar, connectionBus, configRegistry and eventAdmin already
	 * set, because they are used here or in registerAdminActions.
	 */
	public void initialize(IAppContainer iAppContainer)
	{
		this.appContainer = iAppContainer;
		this.runtimeVersion = RuntimeVersion.getImplementationVersion();

		// Replaces any node given through setLogger with the "Core" log node.
		this.logger = this.logManager.getLogNode("Core");
		String versionText = this.getAboutText();
		// Splits the about text on the platform line separator so each line becomes its own log
		// entry.
		for (String line : versionText.split(System.lineSeparator()))
			this.logger.info(line);
		this.connector = new MxRuntimeConnector(logManager, jmxBeanRegistrar);

		registerAdminActions();

		// CREATED is reached only after the connector and admin actions exist; start's ordinal
		// checks then begin from here.
		this.mystate = RuntimeState.CREATED;
	}

	@Override
	public void registerModelClasses(scala.collection.immutable.Map<String, ClassInfo> list) {
		modelClassRegistry.registerClasses(list);
	}

	/**
	 * Registers only actions that need nothing but this runtime; the actions that need the
	 * component are registered later in initializeCore, once the component exists.
	 */
	private void registerAdminActions()
	{
		appContainer.registerAdminAction(new UpdateConfigurationAction(this, this.configRegistry, eventAdmin));
		// The method reference connectionBus::getCurrentDDLCommand binds the bus object held at
		// this moment, so connectionBus must be non-null here or Java throws immediately.
		appContainer.registerMonitoringAction(new GetCurrentDDLCommandAction(this, new FromJavaSupplier<>(connectionBus::getCurrentDDLCommand)));
		appContainer.registerAdminAction(new GetDDLCommandsAction(this));
		appContainer.registerAdminAction(new ExecuteDDLCommandsAction(this));
		appContainer.registerAdminAction(new StartHsqldbGUIAction(this));
		appContainer.registerAdminAction(new InterruptRequestAction(this));

		appContainer.registerMonitoringAction(new AboutAction(this));

		appContainer.registerMonitoringAction(new RuntimeStatusAction(this));

		appContainer.registerAdminAction(new DisableDebuggerAction(this));
		appContainer.registerAdminAction(new EnableDebuggerAction(this));
		appContainer.registerAdminAction(new GetDebuggerStatusAction(this));

		appContainer.registerAdminAction(new ReloadModelAction(this));

		appContainer.registerAdminAction(new SetLicenseKeyAction(this));
		appContainer.registerMonitoringAction(new GetLicenseInfoAction(this));
		appContainer.registerAdminAction(new CleanOrphanFilesAction(this));
	}

	@Override
	public void registerMicroflowActionFactory(MicroflowActionFactory factory, Set<Class<? extends ModelMicroflowAction>> actions) {
		// Converts the Java set to a Scala immutable set before handing it to the registry.
		microflowActionRegistry.registerMicroflowActionFactory(factory, CollectionConverters.asScala(actions).toSet());
	}

	/**
	 * Each startup step runs only while mystate is below its own state, so a start that failed
	 * midway can be called again and skips steps already done. An example is a failure because the
	 * database does not exist, followed by executeDDLCommands.
	 */
	@Override
	public void start()
	throws AdminException
	{
		try
		{
			synchronized (startLock) {

				// Refuses any state ordered at or after RUNNING with error code 6.
				if (mystate.ordinal() >= RuntimeState.RUNNING.ordinal())
					throw new AdminException(
							"Dravivo Runtime has already been started!",
							6
							);

				// BROKEN is set by fireZeMissiles when the late startup steps fail; start refuses
				// to retry from it.
				if (RuntimeState.BROKEN.equals(mystate))
					throw new AdminException(
							"Dravivo Runtime is in a broken state right now, starting already failed!",
							6
							);

				if (mystate.ordinal() < RuntimeState.STARTING_HAS_MODELCONF.ordinal())
				{
					// Loads the model before certificates are processed, and both come before the
					// core, which needs the loaded store.
					projectModelStoreLoader.load(modelProjectStore, modelClassRegistry,runtimeVersion);
					certificateProcessor.afterConfigurationUpdated(configuration);

					mystate = RuntimeState.STARTING_HAS_MODELCONF;
				}

				if (mystate.ordinal() < RuntimeState.STARTING_HAS_CORE.ordinal())
				{
					initializeCore();

					mystate = RuntimeState.STARTING_HAS_CORE;
				}

				// A cluster slave never creates or upgrades the database; it only waits for the
				// leader.
				boolean clusterSlave = config.isClusterSlave();

				if (mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal())
				{
					initializeConnectionBus(clusterSlave);

					mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
				}

				// Counts as upgraded when no deployment ID is stored yet or the stored one differs
				// from the project's, so only the leader upgrades and slaves wait.
				boolean modelUpgraded = isModelUpgraded(modelProjectStore.getProject());
				boolean upgradeDatabase = !clusterSlave && modelUpgraded;

				if (clusterSlave && modelUpgraded) {
					waitTillDbIsUpgraded(modelProjectStore.getProject());
				}

				// Runs on every start pass, even when the ConnectionBus step was skipped, so the
				// pending DDL lists are rebuilt from the current database.
				initializeConnectionBusAnyway();

				if (upgradeDatabase)
					upgradeDatabaseSchema();

				logger.info("Waiting for configured storage service: " + config.storageService());
				// Gives the storage service one 5 second grace period before failing startup.
				StorageService storageService = findConfiguredStorageService(config.storageService());
				component.initialize(storageService);
				logger.info("Configured storage service started.");

				// Needs the ConnectionBus already initialized, because the entity IDs come from
				// it.
				scheme.registerEntityIdentifiers(connectionBus.getEntityIdsByUUID());

				checkAdmin1Password();

				// fireZeMissiles marks the runtime BROKEN on failure; failures before it leave
				// mystate at the last finished step so start can be retried.
				fireZeMissiles(upgradeDatabase);

				logger.info("Dravivo Runtime successfully started, the application is now available.");
			}
		}
		catch (AdminException e)
		{
			// Rethrown unchanged so its error code and data reach the caller; other exceptions are
			// wrapped below with their message.
			throw e;
		}
		catch (Exception e) {
			throw new AdminException(
					"An error occurred while initializing the Runtime: " + e.getMessage(),
					e
					);
		}
	}

	/**
	 * Sums both lists, e.g. 3 initial commands plus 5 model commands gives 8, and gives just 3
	 * when dbSyncInfo is empty; initDbSyncInfo must already be set by initializeConnectionBus.
	 */
	private long getNumberOfDdlCommands() {
		return initDbSyncInfo.getDDLCommands().size() +
			dbSyncInfo.map(dbSyncInfo -> dbSyncInfo.getDDLCommands().size()).orElse(0);
	}

	/**
	 * The property lookup yields nested Scala options. When the property is absent the result is
	 * true. When the stored value is absent it is compared as null, so the project ID does not
	 * equal it and the result is again true. Only an equal stored ID gives false.
	 */
	private boolean isModelUpgraded(final ModelProject project) {
		return systemPropertyManager.get(RUNTIME_DEPLOYMENT_ID).map(ScalaInterop.asFunction1(
			value -> {
				return !project.getDeploymentID().equals(value.getOrElse(null));
			}
		)).getOrElse(ScalaInterop.asFunction0(() -> true));
	}

	/**
	 * Checks the deadline before each 500 ms sleep, then rechecks the stored ID. With a 1200 ms
	 * limit it checks at about 0, 500 and 1000 ms and throws at about 1500 ms if the leader still
	 * has not stored the new ID.
	 */
	private void waitTillDbIsUpgraded(final ModelProject project) throws AdminException {
		try {
			logger.info("Dravivo Database upgrade needed. Waiting for cluster leader to upgrade the database...");
			final Deadline deadline = FiniteDuration.apply(config.getMaxWaitTimeForClusterUpgrade(), TimeUnit.MILLISECONDS).fromNow();
			do {
				if (!deadline.hasTimeLeft()) {
					throw new AdminException("Timeout while waiting for the cluster leader to upgrade the database");
				}
				Thread.sleep(500);
			} while (isModelUpgraded(project));

			logger.info("Cluster leader upgraded the database.");
		} catch (InterruptedException e) {
			// Restores the interrupt flag before turning the interruption into an AdminException.
			Thread.currentThread().interrupt();
			throw new AdminException("Startup interrupted");
		}
	}

	/**
	 * A null sync info from the bus counts as zero pending commands.
	 */
	private int collectNewDdlCommandsAmount() {
		return Optional.ofNullable(connectionBus.collectDatabaseSynchronizationInformation())
			.map(DatabaseSynchronizationInformation::getDDLCommands)
			.map(List::size)
			.orElse(0);
	}

	/**
	 * initDbSyncInfo comes from the first initialization. An unattended upgrade therefore runs
	 * only when that first check reported the database missing. Otherwise pending commands make
	 * startup fail with code 3, carrying the database name, reason and command count.
	 */
	private void upgradeDatabaseSchema() throws AdminException {

		long numberOfCommands = getNumberOfDdlCommands();

		if (numberOfCommands > 0)
		{
			if (!initDbSyncInfo.shouldCreateDatabase()) {
				JSONObject errorData = new JSONObject();
				errorData.put("dbname", initDbSyncInfo.getDatabaseName());
				// Uses the model sync reason when there is one, else the reason from the initial
				// sync info.
				errorData.put("synchronizationreason",
					dbSyncInfo.map(DatabaseSynchronizationInformation::getReason).orElse(initDbSyncInfo.getReason()));
				errorData.put("numberofcommands", numberOfCommands);

				String message = "The database has to be updated. (" + numberOfCommands + " database change queries needed)";
				throw new AdminException(message, 3, errorData);
			}

			logger.info("Upgrading database schema...");

			// Runs all pending commands, then keeps asking the bus for new ones and running them
			// until none are reported.
			executeDDLCommands();
			while (collectNewDdlCommandsAmount() > 0)
			{
				component.executeDDLCommands();
			}

			logger.info("Upgraded database schema.");
		}
	}

	/**
	 * Replaces rather than accumulates: the initial commands are cleared and fetched again, and
	 * the model sync info is collected anew.
	 */
	private void initializeConnectionBusAnyway() {
		// we always call this
		initDbSyncInfo.clearDDLCommands();

		List<SQLCommand> commandList = connectionBus.getInitialDatabaseCommands();

		initDbSyncInfo.addDDLCommands(commandList);

		dbSyncInfo = Optional.ofNullable(connectionBus.collectDatabaseSynchronizationInformation());
	}

	/**
	 * Builds the main component with the ConnectionBus object before that bus is initialized, so
	 * the bus must already exist here. It then links the scheme, registers MX beans and the
	 * component-dependent actions, and announces the loaded model through sendEvent.
	 */
	private void initializeCore()
	{
		logger.info("Initializing InternalCore and Modules...");

		component = new LocalComponentImpl(
			this,
			core,
			actionManager,
			actionRegistry,
			modelProjectStore,
			connectionBus,
			microflowActionRegistry,
			config,
			userManager,
			languages,
			micrometerRegistry
		);

		((ConfigurationImpl) configuration).setMxRuntimeConfiguration(config);

		// The scheme needs the component, and the scheme manager built from it is then set back on
		// that component, so this order cannot be swapped.
		scheme = schemeFactory.create(component);
		SchemeManagerImpl schemeManager = new SchemeManagerImpl(scheme, modelProjectStore, connectionBus, logManager);

		component.setSchemeManager(schemeManager);

		jmxBeanRegistrar.registerMXBeans(core, modelProjectStore, connectionBus);
		jmxBeanRegistrar.registerStatisticsBeans(component);

		appContainer.registerMonitoringAction(new RuntimeStatisticsAction(this, component));
		appContainer.registerMonitoringAction(new GetCurrentExecutions(this));
		appContainer.registerAdminAction(new CreateAdminUserAction( component, this));
		appContainer.registerAdminAction(new UpdateAdminUserAction( component, this));
		appContainer.registerMonitoringAction(new GetLoggedInUserNamesAction(component, this));

		appContainer.registerMonitoringAction(new CacheStatisticsAction(component, this));

		// Send event that model store is loaded
		Map<String, Object> properties = Maps.newHashMap();
		properties.put(EventConstants.ModelStore(), modelProjectStore);
		properties.put(EventConstants.ConfigurationRegistry(), configRegistry);
		sendEvent(EventConstants.ModelLoadedTopic(), properties);

		logger.info("Initialized InternalCore and Modules.");
	}

	/**
	 * Skips the bus setup once STARTING_HAS_NO_DB or a later state is reached. When the database
	 * is missing on a leader it stops in STARTING_HAS_NO_DB so an admin can create it.
	 */
	private void initializeConnectionBus(boolean clusterSlave)
	throws AdminException, ConnectionBusException {
		logger.info("Initializing ConnectionBus...");

		if (mystate.ordinal() < RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS.ordinal())
			mystate = RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;

		if (mystate.ordinal() < RuntimeState.STARTING_HAS_NO_DB.ordinal())
		{
			ModelRuntimeSettings modelSettings = modelProjectStore.getProjectSettings().getModelSettings();

			final RoundingMode decimalRoundingm = modelSettings.getDecimalRoundingMode();
			final boolean enableDataStorageOptimisticLocking = modelSettings.getEnableDataStorageOptimisticLocking();

			// Passed to the bus as a callback; it uses component, which exists because the core
			// step always runs before this one.
			AbstractFunction0<BoxedUnit> licenseCheck = new AbstractFunction0<BoxedUnit>() {
				@Override
				public BoxedUnit apply() {
					component.licenseUtil().checkRuntimeDuration();
					return BoxedUnit.UNIT;
				}
			};
			final ConnectionBusConfig connectionBusConfig = new ConnectionBusConfig(decimalRoundingm, config.databaseUniqueness(), enableDataStorageOptimisticLocking, config.performDeleteFromStorage());
			// Resolves tokens through getMainComponent at call time, not at creation.
			final TokenResolverCreator tokenResolverCreator = (context, recursionDepth) -> input -> Tokens.resolveTokens(getMainComponent(), (Context) context, input, recursionDepth).value();

			DatabaseSynchronizationInformation dbSyncInfoLocal = connectionBus.initialize(core, connectionBusConfig, licenseCheck, tokenResolverCreator, new DatabaseProfilerImpl());

			// Keeps the first sync info across retried starts; later results are used only for the
			// missing-database check below.
			if (initDbSyncInfo == null)
			{
				initDbSyncInfo = dbSyncInfoLocal;
			}

			// Slaves skip this check and continue, later waiting for the leader. On a leader a
			// missing database is logged at DEBUG in development and at ERROR otherwise, then
			// raised with code 2 and the database name.
			if (!clusterSlave && dbSyncInfoLocal.shouldCreateDatabase())
			{
				JSONObject errorData = new JSONObject();
				errorData.put("dbname", dbSyncInfoLocal.getDatabaseName());
				String errorMessage = "The database to be used does not exist.";
				logger.log((configuration.isInDevelopment() ? LogLevel.DEBUG$.MODULE$ : LogLevel.ERROR$.MODULE$), errorMessage);
				mystate = RuntimeState.STARTING_HAS_NO_DB;
				throw new AdminException(errorMessage, 2, errorData);
			}

			mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
		}

		logger.info("Initialized ConnectionBus.");
	}

	/**
	 * Example: a service registered 3 seconds after the first lookup is found on the retry, while
	 * one registered after 6 seconds makes startup fail.
	 */
	private StorageService findConfiguredStorageService(String storageServiceName) throws AdminException {
		StorageService storageService = selectStorageService(storageServiceName);
		if (storageService == null) { // storage service not found yet, wait for a period of time
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				// An interrupted wait is reported as a failure instead of retrying the lookup.
				throw new AdminException("Exception occurred while waiting for storage service '" + storageServiceName + "' to come online");
			}
			storageService = selectStorageService(storageServiceName);
		}
		if (storageService == null) {
			throw new AdminException("Storage service '" + storageServiceName + "' is not available.");
		}
		return storageService;
	}

	/**
	 * A plain prefix match, so "com.x" matches packages "com.x.y" and also "com.xy"; earlier list
	 * entries win.
	 */
	private StorageService selectStorageService(String storageServiceName) {
		for(StorageService storageService : storageServices) {
			if (storageService.getClass().getPackage().getName().startsWith(storageServiceName)) {
				return storageService;
			}
		}
		return null;
	}

	/**
	 * Any exception from license setup or doFire, including AdminExceptions, sets BROKEN and is
	 * wrapped as the cause of a new AdminException.
	 */
	private void fireZeMissiles(boolean upgradeDatabase) throws AdminException
	{
		try {
			logger.info("Initializing license...");
			component.licenseUtil().initializeLicense();
			logger.info("Initialized license.");

			doFire(upgradeDatabase);
		} catch (Exception e) {

			mystate = RuntimeState.BROKEN;

			throw new AdminException("Starting Dravivo Runtime failed.", e);
		}
	}

	/**
	 * Runs the remaining startup in order. It sets up file handling and modules, then does the
	 * upgrade-only work. After that come the caches, the task queue, the after-startup microflow
	 * and the scheduling. RUNNING is set only as the last step.
	 */
	private void doFire(boolean upgradeDatabase) throws Exception {

		// Constructed only for its effect on the component; the instance itself is discarded.
		new ActionListenerFactory(component);

		// Must come before the file cleanup and scheduling, which take its instance ID.
		nodeManagement = new NodeManagement(core);
		unreferencedFileCleanup = new UnreferencedFileCleanup(core, connectionBus, component.storageService(), nodeManagement.instanceId(), component.runtimeConfiguration().performDeleteFromStorage(), connectionBus::isTransactionAlive, logger);

		new ThumbnailMigrator(component).migrate();
		oldFileMigration = new OldFileMigration(core, this, systemPropertyManager, component.storageService(), logger, 100, 0);

		initializeModules(component);

		if (upgradeDatabase)
		{
			// Only the node that upgraded the schema synchronizes object instances and records the
			// new deployment ID, which releases slaves waiting in waitTillDbIsUpgraded.
			new Synchronization(component).synchronizeObjectInstances();

			//store deployment ID after deployment
			this.systemPropertyManager.set(RUNTIME_DEPLOYMENT_ID, Some.apply(modelProjectStore.getProject().getDeploymentID()));

			//delete sessions after deployment
			try {
				// Deleting sessions is tried first, and invalidating them is the fallback; startup
				// aborts only when both fail.
				deleteSessions();
			} catch (Exception e) {
				logger.error("An exception occurred while deleting sessions after deployment.", e);

				try {
					invalidateSessions();
				} catch (Exception e2) {
					logger.error("An exception occurred while invalidating sessions after deployment.", e2);

					throw new AdminException("An exception occurred while invalidating sessions after deployment.");
				}
			}
		}

		// One system context serves both cache loads and the after-startup microflow.
		IContext context = component.createSystemContext();
		initializeLanguages(languages, core, context);
		initializeSessionManagerCaches(component.sessionManager(), core, context);

		// Gets the upgrade flag so subclasses can act differently after a schema upgrade.
		initializeTaskQueue(component, upgradeDatabase);

		sendEvent(EventConstants.RuntimeBeforeStartupActionTopic(), Maps.newHashMap());
		if (StringUtils.isNotEmpty(component.store().getSettings().getModelSettings().getAfterStartupMicroflow())) {
			try {
				logger.info("Running after-startup-action...");
				Object afterStartupRet = component.core().microflowCall(component.store().getSettings().getModelSettings().getAfterStartupMicroflow()).execute(context);
				// The microflow must return a Boolean true. A false result fails with code 12, and
				// so does a null or non-Boolean result, through the unboxing or cast exception
				// caught below.
				Boolean afterStartupSuccess = (Boolean)afterStartupRet;
				if (!afterStartupSuccess) {
					logger.error("After-startup action failed.");
					throw new AdminException("After-startup-action failed.", 12);
				}
				logger.info("Successfully ran after-startup-action.");
			} catch (AdminException e) {
				throw e;
			} catch (Exception e) {
				logger.error("An exception occurred while running the after-startup-action.", e);
				throw new AdminException("An exception occurred while running the after-startup-action.", 12);
			}
		} else {
			logger.debug("No after-startup-action defined.");
		}

		// Periodic actions are scheduled only after the after-startup microflow succeeded, so they
		// never run against a half-started runtime.
		scheduleActions(component);

		sendEvent(EventConstants.RuntimeBeforeRunningTopic(), Maps.newHashMap());

		// The queue manager starts last, just before the state becomes RUNNING.
		component.queueManager().start();

		mystate = RuntimeState.RUNNING;
	}

	/**
	 * Every node gets the exception handler every 2 minutes, plus the keep-alive, last-execution
	 * and node-management actions. Only the cluster leader also gets the leader actions, the
	 * one-shot file-size job after 5 seconds, the periodic old-file migration and the model's
	 * scheduled events.
	 */
	private void scheduleActions(LocalComponent component) {
		logger.debug("Scheduling all periodic actions.");

		component.actionManager().scheduleWithFixedDelay(new ExceptionHandler(component.actionManager(), core), 2, 2, TimeUnit.MINUTES, false);
		component.actionManager().scheduleWithFixedDelay(new SessionKeepAliveUpdateAction(component), 1000L, configuration.getSessionKeepAliveUpdatesInterval(), TimeUnit.MILLISECONDS, false);
		component.actionManager().scheduleWithFixedDelay(new LastActionExecutionUpdateAction(core, this), 2000L, configuration.getSessionKeepAliveUpdatesInterval(), TimeUnit.MILLISECONDS, false);
		component.actionManager().scheduleWithFixedDelay(new NodeManagementAction(nodeManagement, unreferencedFileCleanup, component.sessionManager(), component.createSystemContext()), 1000L, configuration.getClusterManagerActionInterval(), TimeUnit.MILLISECONDS, false);


		if (!config.isClusterSlave()) // these don't need to be executed on non-leader nodes
		{
		component.actionManager().scheduleWithFixedDelay(new ClusterLeaderManagementAction(component, unreferencedFileCleanup), 1000L, configuration.getClusterManagerActionInterval(), TimeUnit.MILLISECONDS, false);
			component.actionManager().schedule(new FileDocumentSizesPopulateAction(component), 5, TimeUnit.SECONDS);
			// The system context is created once when scheduling and reused by every run of this
			// action.
			component.actionManager().scheduleWithFixedDelay(new CoreAction<Object>(core.createSystemContext()) {

				@Override
				public Object execute() throws Exception {
					oldFileMigration.migrateOldFiles();
					return null;
				}

			}, 1000L, configuration.getClusterManagerActionInterval(), TimeUnit.MILLISECONDS, false);

			component.actionManager().startScheduledEvents(component, configuration, component.projectStore());

			logger.debug("Initialized scheduled actions.");
		}

		logger.debug("Scheduled all periodic actions.");
	}

	/**
	 * Removes every System.Session object in one delete call.
	 */
	private void deleteSessions() {
		logger.debug("Deleting sessions after deployment...");

		Context systemContext = component.sessionManager().createSystemContext();
		List<IDravivoObject> sessions = core.retrieveXPathQuery(systemContext, "//System.Session");

		core.delete(systemContext, sessions);

		logger.debug("Completed deleting sessions.");
	}

	/**
	 * Keeps the session objects but clears their CSRFToken and SessionId, then commits all of them
	 * together.
	 */
	private void invalidateSessions() {
		logger.debug("Invalidating sessions by removing session ids and csrf tokens...");

		Context systemContext = component.sessionManager().createSystemContext();
		List<IDravivoObject> sessions = core.retrieveXPathQuery(systemContext, "//System.Session");

		sessions.forEach(session -> {
			session.setValue(systemContext, "CSRFToken", null);
			session.setValue(systemContext, "SessionId", null);
		});

		core.commit(systemContext, sessions);

		logger.debug("Invalidated sessions by removing session ids and csrf tokens.");
	}

	private void initializeSessionManagerCaches(SessionManager sessionManager, ICore core, IContext context)
	throws Exception {
		// Caches all System.UserRole objects in the session manager.
		sessionManager.initializeUserRoles(core.retrieveXPathQuery(context, "//System.UserRole"));
	}

	private void initializeLanguages(Languages languages, ICore core, IContext context)
	throws Exception {
		// Wraps each System.Language object in a Language and hands them to the languages cache as
		// a Scala iterator.
		languages.initialize(CollectionConverters.asScala(core.retrieveXPathQuery(context, "//System.Language").stream().
				map(obj -> new Language(component, obj)).iterator())
		);
	}

	/**
	 * Reloads microflows from the action registry before registering the health check and starting
	 * integration. Any failure is logged under the "Module" node and rethrown wrapped.
	 */
	private void initializeModules(LocalComponent component)
	throws AdminException {
		ILogNode logger = core.getLogger("Module");
		logger.debug("Initializing other modules....");
		try {
			component.microflowEngine().reload(actionRegistry);
			appContainer.registerMonitoringAction(new CheckHealthAction(component, this));
			new com.dravivo.integration.internal.IntegrationImpl(this).start();
		}
		catch (Exception e) {
			logger.error("An error occurred while initializing modules", e);

			throw new AdminException("An error occurred while initializing modules", e);
		}
		logger.debug("Initializing other modules done.");
	}

	/**
	 * Called by start after storage is attached and before fireZeMissiles.
	 */
	protected abstract void checkAdmin1Password();

	/**
	 * Used for model loaded, before-startup, before-running and data-broker-stop topics.
	 */
	protected abstract void sendEvent(String topic, Map<String, Object> properties);
	/**
	 * Called from doFire before the after-startup microflow, with the same upgrade flag.
	 */
	protected abstract void initializeTaskQueue(LocalComponent component, boolean upgradeDatabase) throws AdminException;

	@Override
	public void addRequestHandler(String handlerName, IRequestHandler requestHandler)
	{
		// Needs initialize to have run, since connector is created there.
		this.connector.addRequestHandler(handlerName, requestHandler);
	}

	@Override
	public void startHsqldbGUI()
	throws AdminException
	{
		// Allowed only once the ConnectionBus step has completed.
		if (mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal())
			throw new AdminException("The ConnectionBus is not fully initialized yet.");

		connectionBus.startHsqldbGUI();
	}

	@Override
	public void shutdown()
	{
		RuntimeState oldState;
		// Makes the check and the move to STOPPING a single step, so concurrent callers run the
		// teardown once; the rest runs outside the lock.
		synchronized (shutdownLock) {
			if (this.mystate.ordinal() >= RuntimeState.STOPPING.ordinal())
				return; // shutting down already or already shut down

			oldState = this.mystate;

			mystate = RuntimeState.STOPPING;
		}

		// stop the core
		if (oldState.ordinal() <= RuntimeState.RUNNING.ordinal())
		{
			logger.info("Dravivo Runtime is shutting down now...");

			if (oldState.equals(RuntimeState.RUNNING))
			{
				// run before shutdown action
				if (StringUtils.isNotEmpty(component.store().getSettings().getModelSettings().getBeforeShutdownMicroflow())) {
					try {
						logger.info("Running before-shutdown-action...");
						core.microflowCall(component.store().getSettings().getModelSettings().getBeforeShutdownMicroflow()).execute(component.createSystemContext());
						logger.info("Successfully ran before-shutdown-action.");
					} catch (Exception e) {
						logger.error("Running before-shutdown-action failed.", e);
					}
				} else {
					logger.debug("No before-shutdown-action defined.");
				}

				// Queue and debugger are stopped only for a fully started runtime.
				component.queueManager().shutdown(core.getXASId());

				component.debugger().disable();
			}

			// stop the data broker before the actionManager
			this.sendEvent(EventConstants.DataBrokerStopTopic(), Maps.newHashMap());

			if(this.component != null && this.component.actionManager() != null)
			{
				// Developer edition stops actions with shutDownNow, other editions with shutDown.
				if (component.licenseUtil().isDeveloperEdition()) {
					component.actionManager().shutDownNow();
				} else {
					component.actionManager().shutDown();
				}

				// Only a start that got as far as registering this node has scheduled actions of its own.
				if (nodeManagement != null) {
					// Marks this node's running scheduled actions as stopped using its instance
					// ID.
					IContext context = component.createSystemContext();
					UserScheduledAction.markRunningActionsStopped(core, context, nodeManagement.instanceId());
				}
			}

			// remove self from cluster list
			if (oldState.equals(RuntimeState.RUNNING))
			{
				try
				{
					// Only a runtime that reached RUNNING removes its own instance record; a
					// failure is logged, not rethrown.
					nodeManagement.deleteXasInstance();
				} catch (Exception e)
				{
					logger.error("Removing myself failed.", e);
				}
			}

			// Closes the bus through the component, so a start that failed before the component
			// existed leaves the bus alone.
			if(this.component != null && this.component.connectionBus() != null)
			{
				logger.debug("Shutting down ConnectionBus...");
				this.component.connectionBus().shutdown();
				logger.debug("ConnectionBus shut down.");
			}
		}

		// close connector
		if (this.connector != null)
		{
			logger.debug("Shutting down MxRuntimeConnector...");
			this.connector.shutdown();
		}

		// shutdown complete
		this.mystate = RuntimeState.STOPPED;
		logger.info("Dravivo Runtime is now shut down.");
	}

	@Override
	public ILogNode getLogger(String logNodeName)
	{
		return this.logManager.getLogNode(logNodeName);
	}

	@Override
	public ILogManager getLogManager() {
		return logManager;
	}

	@Override
	public Date getStartupDateTime() {
		return startupDateTime;
	}

	@Override
	public com.dravivo.core.conf.Configuration getConfiguration() {
		return configuration;
	}

	@Override
	public ProjectModelStore getModelProjectStore() {
		return modelProjectStore;
	}

	@Override
	public I18NProcessor getI18NModule() {
		return i18nProcessor;
	}

	/**
	 * Needs initialize to have run, since the connector is created there.
	 */
	public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response)
	{
		this.connector.processRequest(request, response);
	}

	@Override
	public MxRuntimeConnector getConnector()
	{
		return this.connector;
	}

	@Override
	public void registerLogSubscriber(LogSubscriber subscriber)
	{
		logManager.registerLogSubscriber(subscriber);
	}

	@Override
	public RuntimeState getStatus()
	{
		return this.mystate;
	}

	@Override
	public void addExecutionContext(WeakReference<IContext> ctx) {
		actionManager.addExecutionContext(ctx);
	}

	@Override
	public void removeExecutionContext(WeakReference<IContext> ctx) {
		actionManager.removeExecutionContext(ctx);
	}

	@Override
	public scala.collection.immutable.Set<WeakReference<IContext>> getCurrentExecutions() {
		return actionManager.getCurrentExecutions();
	}

	@Override
	public LocalComponent getMainComponent() {
		return this.component;
	}

	/**
	 * Lists initial commands first and model commands second; initDbSyncInfo must already be set
	 * by initializeConnectionBus.
	 */
	@Override
	public List<String> getDDLCommandList()
	{
		List<String> commands = Lists.newArrayList();
		commands.addAll(initDbSyncInfo.getDeparameterizedQueries());
		dbSyncInfo.ifPresent(dbSyncInfoLocal -> commands.addAll(dbSyncInfoLocal.getDeparameterizedQueries()));
		return commands;
	}

	/**
	 * In STARTING_HAS_NO_DB it only creates the database and steps back to
	 * STARTING_INITIALIZING_CONNECTIONBUS, so the next start runs the bus step again. Otherwise it
	 * runs the initial commands and clears them, runs the component's commands and drops
	 * dbSyncInfo.
	 */
	@Override
	public void executeDDLCommands()
	throws AdminException
	{
		logger.info("Executing DDL commands...");

		if (mystate == RuntimeState.STARTING_HAS_NO_DB)
		{
			this.connectionBus.createDatabase();
			mystate = RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;
		}
		else
		{
			if (initDbSyncInfo.getDDLCommands().size() > 0) {
				try {
					this.connectionBus.executeDDLCommands(this.core, initDbSyncInfo);
				} catch (Exception e) {
					// Wrapped with code 1; because it throws first, the initial commands stay in
					// the list after a failure.
					throw new AdminException("Executing initialization DDL commands failed.", "Execute DDL commands", 1, e);
				}
			}

			initDbSyncInfo.clearDDLCommands();

			component.executeDDLCommands();
			dbSyncInfo = Optional.empty();
		}

		logger.info("Executed DDL commands.");
	}

	@Override
	public void notifyLowOnResources() {
		logger.critical("Got notified system is low on resources. Attempting to free up resources.");
		// Disabling the debugger is the only step taken to free resources.
		component.debugger().disable();
	}

	@Override
	public IDravivoIdentifier getInstanceId() {
		// Valid only once doFire has created nodeManagement.
		return this.nodeManagement.instanceId();
	}
}

/*
 * Holds the result of a synchronization analysis: the DDL command list, the database name, the
 * previous runtime version, a flag for incomplete runs and a reason bitmask, all filled in by
 * DatabaseSynchronisationUpdater.analyzeAndRender. The command list is kept by reference, so
 * addDDLCommands and clearDDLCommands change the caller's list in place, and
 * getDeparameterizedQueries renders whatever it holds at that moment. An executor can be attached
 * later to report the command currently running.
 */
package com.dravivo.connectionbus.modelsynchronization;

import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOQLRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.CurrentSQLCommand;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class DatabaseSynchronizationInformationImpl implements DatabaseSynchronizationInformation {

	/**
	 * The list passed to the constructor is stored as is, not copied, so the caller and this
	 * object see the same changes.
	 */
	private final List<SQLCommand> ddlCommands;
	private DDLCommandExecutor executor;
	private boolean shouldCreateDatabase;
	private String databaseName;
	private final IOQLRenderer oqlRenderer;
	private Version previousConnectionBusRuntimeVersion;
	/**
	 * The updater sets this when migration commands were found; in that case domain-model changes
	 * were not rendered into the list.
	 */
	private boolean incompleteSynchronization;
	private int reason;

	/**
	 * These are combined into reason with |=; each uses its own bit, so
	 * reason & DOMAIN_MODEL_UPDATE is nonzero only when a domain-model update is included.
	 */
	public static final int DOMAIN_MODEL_UPDATE = 1;
	/**
	 * The updater sets either this bit or DOMAIN_MODEL_UPDATE, so its reason is 2 for a migration
	 * run and 1 for a domain-model run.
	 */
	public static final int MIGRATION_UPDATE = 2;

	public DatabaseSynchronizationInformationImpl(List<SQLCommand> ddlCommands, IOQLRenderer oqlRenderer) {
		this.oqlRenderer = oqlRenderer;
		this.ddlCommands = ddlCommands;
	}

	public void setShouldCreateDatabase(boolean shouldCreateDatabase) {
		this.shouldCreateDatabase = shouldCreateDatabase;
	}

	/**
	 * Whether the database should be created, as previously set.
	 */
	public boolean shouldCreateDatabase() {
		return shouldCreateDatabase;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getDatabaseName() {
		return this.databaseName;
	}

	@Override
	public List<SQLCommand> getDDLCommands() {
		return ddlCommands;
	}

	@Override
	public DatabaseSynchronizationInformationImpl addDDLCommands(List<SQLCommand> ddlCommands) {
		this.ddlCommands.addAll(ddlCommands);
		return this;
	}
	
	@Override
	public DatabaseSynchronizationInformationImpl clearDDLCommands() {
		this.ddlCommands.clear();
		return this;
	}

	/**
	 * The renderer gets the live list, so any earlier add or clear calls are reflected in the
	 * result.
	 */
	public List<String> getDeparameterizedQueries() {
		return oqlRenderer.getAllRenderedQueries(ddlCommands);
	}

	public Version getPreviousConnectionBusRuntimeVersion() {
		return previousConnectionBusRuntimeVersion;
	}

	public void setPreviousConnectionBusRuntimeVersion(Version previousConnectionBusRuntimeVersion) {
		this.previousConnectionBusRuntimeVersion = previousConnectionBusRuntimeVersion;
	}

	public boolean isIncompleteSynchronization() {
		return incompleteSynchronization;
	}

	public void setIncompleteSynchronization(boolean incompleteSynchronization) {
		this.incompleteSynchronization = incompleteSynchronization;
	}

	public int getReason() {
		return reason;
	}

	public void setReason(int reason) {
		this.reason = reason;
	}

	public void setExecutor(DDLCommandExecutor executor) {
		this.executor = executor;
	}
	
	public CurrentSQLCommand getCurrentCommand() {
		// Returns null until setExecutor has been given a non-null executor.
		return executor != null ? executor.getCurrentCommand() :  null;
	}
	
}

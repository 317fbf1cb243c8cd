/*
 * Carries the result of a model analysis: the SQL commands to run, a reason code, whether the
 * commands can run without further steps, the database name and whether the database must be
 * created. The command list is held by reference, so addDDLCommands and clearDDLCommands change
 * the list given to the constructor. getDeparameterizedQueries renders the commands through the
 * query renderer.
 */
package com.dravivo.connectionbus.modelsynchronization;

import com.dravivo.connectionbus.connections.jdbc.ConnectionManager;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOQLRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.ArrayList;
import java.util.List;

public class ModelSynchronizationInformation implements
		DatabaseSynchronizationInformation 
{
	private final List<SQLCommand> ddlCommands;
	private boolean shouldCreateDatabase;
	private String databaseName;
	private final IOQLRenderer oqlRenderer;
	private ConnectionManager connectionManager;
	/**
	 * False until setReady is called; nothing sets it back.
	 */
	private boolean isReady;
	/**
	 * Set through setReason and 0 until then.
	 */
	private int reason;
	
	public static final int DOMAIN_MODEL_UPDATE = 1; 
	public static final int MIGRATION_UPDATE = 3;
	public static final int SOURCE_DOMAIN_MODEL_UPDATE = 4;
	public static final int DATABASE_COPY = 5;


	public ModelSynchronizationInformation(List<SQLCommand> ddlCommands, IOQLRenderer oqlRenderer, ConnectionManager connectionManager) {
		this.oqlRenderer = oqlRenderer;
		this.ddlCommands = ddlCommands;
		this.connectionManager = connectionManager;
	}

	public void setShouldCreateDatabase(boolean shouldCreateDatabase) {
		this.shouldCreateDatabase = shouldCreateDatabase;
	}

	public boolean shouldCreateDatabase() {
		return shouldCreateDatabase;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	@Override
	public List<SQLCommand> getDDLCommands() {
		return ddlCommands;
	}
	
	@Override
	public ModelSynchronizationInformation addDDLCommands(List<SQLCommand> ddlCommands) {
		this.ddlCommands.addAll(ddlCommands);
		return this;
	}
	
	@Override
	public ModelSynchronizationInformation clearDDLCommands() {
		this.ddlCommands.clear();
		return this;
	}

	/**
	 * Skips the renderer for an empty list and returns a new empty list instead.
	 */
	public List<String> getDeparameterizedQueries() {
		if (ddlCommands.size() > 0)
			return oqlRenderer.getAllRenderedQueries(this.ddlCommands);
		else
			return new ArrayList<String>();
	}

	public boolean isReady() {
		return isReady;
	}
	
	public void setReady() {
		this.isReady = true;
	}
	
	public int getReason() {
		return reason;
	}

	public ModelSynchronizationInformation setReason(int reason) {
		this.reason = reason;
		return this;
	}
	
	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}
}

package com.dravivo.connectionbus.modelsynchronization;

import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOQLRenderer;
import com.dravivo.connectionbus.modelsynchronization.analysis.DatabaseAnalyzer;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingUpdater;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.migration.PreanalysisPhaseMigrationHelper;
import com.dravivo.connectionbus.modelsynchronization.renderers.ChangeRenderer;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Computes the DDL that brings a JDBC datastore's schema in line with the model, with migration
 * steps taking priority.
 */
public class DatabaseSynchronisationUpdater {

	private final ChangeRenderer changeRenderer;
	private final DatabaseAnalyzer databaseAnalyzer;
	private final IOQLRenderer oqlRenderer;
	private final JDBCDataStore datastore;

	/**
	 * Create a synchronizer based on the given datastore
	 * 
	 * @param datastore the datastore to synchronize
	 */
	public DatabaseSynchronisationUpdater(JDBCDataStore datastore) {
		this.changeRenderer = new ChangeRenderer(datastore);
		this.databaseAnalyzer = new DatabaseAnalyzer(datastore);
		this.oqlRenderer = datastore.getQueryRenderer();
		this.datastore = datastore;
	}

	/**
	 * Analyze the difference between the database model and the last known
	 * connectionbus model. Return all DDL commands to achieve this change
	 * 
	 * @return all ddl queries to bring the database in sync
	 */
	public DatabaseSynchronizationInformationImpl analyzeAndRender() {
		List<SQLCommand> ddlCommands = new ArrayList<>();
		boolean isIncompleteSynchronization = false;
		int reason = 0;
		// Migration commands are appended to ddlCommands here. The returned info carries the
		// stored runtime version and the database name.
		DatabaseChangeInfo changeInfo = databaseAnalyzer.analyzeAndFillMigrationCommands(ddlCommands);
		// as long as the migration is not fully completed we do not try to
		// analyze the domainmodel.
		if (ddlCommands.size() == 0) {
			if (changeInfo.getRuntimeVersion() == null || changeInfo.getRuntimeVersion().compareTo(Version.parse("3.0")) >= 0) { // only attempt to render after version conversion
				ddlCommands.addAll(changeRenderer.getSQLCommands(changeInfo));
				// Set even when the renderer yields no commands.
				reason |= DatabaseSynchronizationInformationImpl.DOMAIN_MODEL_UPDATE;
				// The stored version is written only when something changes, so an unchanged model
				// leaves the version row as it is.
				if (ddlCommands.size() > 0) {
					MappingUpdater mappingUpdater = new MappingUpdater(datastore);
					// No stored version means no version row exists yet, so one is inserted rather
					// than updated.
					if (changeInfo.getRuntimeVersion() == null) {
						mappingUpdater.addInsertVersionCommands(ddlCommands, ConnectionBusImpl.VERSION, new Date(), PreanalysisPhaseMigrationHelper.VERSION());
					} else {
						mappingUpdater.addUpdateVersionCommands(ddlCommands, ConnectionBusImpl.VERSION, new Date());
					}
				}
			} else {
				throw new DravivoRuntimeException("Unsupported database version '" + changeInfo.getRuntimeVersion() + "'");
			}
		} else {
			// Domain-model changes are left out until the migration commands have been applied.
			isIncompleteSynchronization = true;
			reason |= DatabaseSynchronizationInformationImpl.MIGRATION_UPDATE;
		}

		DatabaseSynchronizationInformationImpl info = new DatabaseSynchronizationInformationImpl(ddlCommands, oqlRenderer);
		info.setReason(reason);
		info.setIncompleteSynchronization(isIncompleteSynchronization);
		info.setDatabaseName(changeInfo.getDatabaseName());
		info.setPreviousConnectionBusRuntimeVersion(changeInfo.getRuntimeVersion());
		return info;

	}

}

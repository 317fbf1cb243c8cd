/*
 * Analyzes the database against the domain model and wraps the SQL commands needed to update it in
 * a ModelSynchronizationInformation. Migration commands found by the analyzer take precedence:
 * when there are any, only they are returned and the result is not ready. Otherwise the rendered
 * change commands are returned, followed by commands that insert or update the version record.
 */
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
import com.dravivo.logging.ILogManager;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ModelSynchronizationUpdater {

	private final ChangeRenderer changeRenderer;
	private final DatabaseAnalyzer databaseAnalyzer;
	private final IOQLRenderer oqlRenderer;
	private final JDBCDataStore datastore;

	public ModelSynchronizationUpdater(JDBCDataStore datastore, ILogManager logManager) {
		this.changeRenderer = new ChangeRenderer(datastore);
		this.databaseAnalyzer = new DatabaseAnalyzer(datastore, logManager);
		this.oqlRenderer = datastore.getQueryRenderer();
		this.datastore = datastore;
	}

	/**
	 * Example: with no migration commands and two change commands where no runtime version is
	 * recorded, the result holds those two commands plus the version insert commands, with reason
	 * DOMAIN_MODEL_UPDATE and ready set. With one migration command the reason is MIGRATION_UPDATE
	 * and ready stays unset.
	 */
	public ModelSynchronizationInformation analyzeAndRender() {
		List<SQLCommand> commands = new ArrayList<SQLCommand>();
		boolean isReady = true;
		int reason = ModelSynchronizationInformation.DOMAIN_MODEL_UPDATE;
		DatabaseChangeInfo changes = databaseAnalyzer.analyzeAndFillMigrationCommands(commands);

		if (commands.size() > 0) {
			reason = ModelSynchronizationInformation.MIGRATION_UPDATE;
			isReady = false;
		}
		else {
			// A recorded runtime version below 3.0 is rejected. When no version is recorded, the
			// version record is inserted below instead of updated.
			if (changes.getRuntimeVersion() != null && changes.getRuntimeVersion().compareTo(Version.parse("3.0")) < 0)
				throw new DravivoRuntimeException("Unsupported database version '" + changes.getRuntimeVersion() + "'");
			commands.addAll(changeRenderer.getSQLCommands(changes));
			if (commands.size() > 0) {
				MappingUpdater mappingUpdater = new MappingUpdater(datastore);
				if (changes.getRuntimeVersion() == null)
					mappingUpdater.addInsertVersionCommands(commands, ConnectionBusImpl.VERSION, new Date(), PreanalysisPhaseMigrationHelper.VERSION());
				else
					mappingUpdater.addUpdateVersionCommands(commands, ConnectionBusImpl.VERSION, new Date());				
			}
		}

		ModelSynchronizationInformation info = new ModelSynchronizationInformation(commands, this.oqlRenderer, datastore.getConnectionManager());
		info.setReason(reason);
		if (isReady)
			info.setReady();
		info.setDatabaseName(changes.getDatabaseName());
		return info;
	}
}

package com.dravivo.connectionbus.modelsynchronization.migration.preanalysis;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.modelsynchronization.DDLCommandExecutor;
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Association;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Entity;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel;
import com.dravivo.connectionbus.modelsynchronization.analysis.mappingreaders.DatabaseMappingReader$;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.logging.ILogManager;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is responsible for:
 * <ul>
 * <li>Making sure that every association in the mapping model has an index name</li>
 * <li>Updating the preanalysis version in the version table</li>
 * </ul>
 */
public class AssociationIndexAdministration {

	private JDBCDataStore dataStore;
	private MappingConstants mc;
	private Version preanalysisVersion;
	private ILogManager logManager;

	public AssociationIndexAdministration(JDBCDataStore dataStore, ILogManager logManager, MappingConstants mc, Version preanalysisVersion) {
		this.dataStore = dataStore;
		this.logManager = logManager;
		this.mc = mc;
		this.preanalysisVersion = preanalysisVersion;
	}

	/**
	 * Make sure that for every association in the database the IndexName is not empty and update the preanalysis version. 
	 * 
	 * This method:
	 * <ol>
	 * <li>Gets entities and associations from database mapping table information</li>
	 * <li>Goes through all associations, if association name is System.owner or System.changedBy or the
	 * 	association already has an index name=>skip</li>
	 * <li>From database meta data reads the primary key's name and the table's indexes</li>
	 * <li>Iterates through all the indexes looking for an index 
	 * 	not starting with "SYS_IDX_" and not being the primary key index.</li>
	 * <li>If an index name is found it is placed in the mapping database table,
	 * 	otherwise the database is considered corrupt.</li>
	 * <li>Finally the preanalysis version in the version table of the database
	 *  gets updated to the current preanalysis version.</li>
	 * </ol>
	 */
	public void updateIndexNamesAndIncreaseVersion() {
		Connection c = null;
		// Every update is only collected here and run after the whole scan. An association without
		// a usable index therefore throws before any index name or the version is written.
		List<SQLCommand> sqlCommands = new ArrayList<SQLCommand>();
		try {
			c = dataStore.getConnection();
			MappingModel mm = DatabaseMappingReader$.MODULE$.getDatabaseMappingModel(dataStore, c);
			DatabaseMetaData dmd = c.getMetaData();
			Iterator<Entity> entityIterator = mm.getEntities().iterator();
			while (entityIterator.hasNext()) {
				Entity entity = entityIterator.next();
				Iterator<Association> associationIterator = entity.getParentAssociations().iterator();
				while (associationIterator.hasNext()) {
					Association association = associationIterator.next();
					// Null and empty index names both count as missing, so a second run touches
					// only associations that still lack one. System.owner and System.changedBy are
					// never given an index name here.
					if ("System.owner".equals(association.getAssociationName()) 
							|| "System.changedBy".equals(association.getAssociationName()) 
							|| StringUtils.isNotEmpty(association.getIndexName())) {
						continue;
					}
					String indexName = getIndexName(association, dmd);
					if (indexName != null) {
						UpdateQuery updateQuery = new UpdateQuery(mc.getAssociation());
						updateQuery.addTerm(mc.getAssociationIndexName(), new ValueString(indexName));
						//Match the row on the association's id column
						WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL,
								new SelectorLocation(mc.getAssociationId()), new ValueString(association.getGuid().toString()));
						WhereClause whereClause = new WhereClause();
						whereClause.addItem(whereTerm);
						updateQuery.setWhereClause(whereClause);
						sqlCommands.add(new SQLCommandImpl(dataStore.getQueryRenderer().render(
								dataStore.getComponent().createSystemContext(), updateQuery)));
					}
					else {
						throw new ConnectionBusRuntimeException("Association " + association.getAssociationName() + " does not have an index. The database is in a corrupt state.");
					}
				}
			}
		}
		catch (SQLException e) {
			throw new ConnectionBusRuntimeException("Exception during migrating connectionbus version", e);
		}
		finally {
			// The connection is released before the commands run. The executor is given the
			// connection manager, not this connection.
			dataStore.closeConnection(c);
		}
		//Update the version last
		UpdateQuery updateQuery = new UpdateQuery(new FromLocation(mc.getVersion()));
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getVersionPreAnalysisMigrationVersionNumber()), 
				new ValueString(this.preanalysisVersion.toString())));
		sqlCommands.add(new SQLCommandImpl(dataStore.getQueryRenderer().render(
				dataStore.getComponent().createSystemContext(), updateQuery)));
		// The version update is the last entry in the list, so it runs after all index name
		// updates.
		DDLCommandExecutor commandExecutor = new DDLCommandExecutor(dataStore.getConnectionManager(), logManager);
		try {
			commandExecutor.execute(sqlCommands);
		} catch (ConnectionBusException e) {
			throw new ConnectionBusRuntimeException("Exception during migrating connectionbus version", e);
		}
	}

	/**
	 * Returns the last index of the association's table that is neither a "SYS_IDX_" index
	 * nor the primary key index, or null if there is none.
	 */
	private String getIndexName(Association association, DatabaseMetaData dmd)
			throws SQLException {
		String primaryKey = null;
		// Only the first row is read, since every row of a composite key carries the same PK_NAME.
		// When PK_NAME is null, no index is excluded as the primary key.
		ResultSet resultSet = dmd.getPrimaryKeys(null, dataStore.getConfigurator().getSchemaPattern(), association.getTableName());
		if (resultSet.next()) {
			primaryKey = resultSet.getString("PK_NAME");
		}
		resultSet.close();
		// unique=false also returns non-unique indexes, and approximate=false asks the driver for
		// accurate values.
		resultSet = dmd.getIndexInfo(null, dataStore.getConfigurator().getSchemaPattern(), 
				association.getTableName(), false, false);
		String indexName = null;
		while (resultSet.next()) {
			String index = resultSet.getString("INDEX_NAME");
			// Statistic rows from getIndexInfo carry a null INDEX_NAME, so they are skipped before
			// the prefix test.
			if (index != null && !index.startsWith("SYS_IDX_")) {
				if (!index.equals(primaryKey)) {
					// The last qualifying row wins, so with several candidate indexes the result
					// follows the driver's row order. JDBC orders index info by NON_UNIQUE, TYPE,
					// INDEX_NAME and ORDINAL_POSITION. A multi-column index returns one row per
					// column, so the same name can be assigned repeatedly.
					indexName = index;
				}
			}
		}
		resultSet.close();
		return indexName;
	}

}

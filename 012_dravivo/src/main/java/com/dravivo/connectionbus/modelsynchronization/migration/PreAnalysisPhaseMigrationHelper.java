/*
 * Brings the mapping tables that describe the data model up to the pre-analysis migration level in
 * VERSION. handleConnectionBusVersionChanges reads the stored level from the DatabaseChangeInfo.
 * When none is stored, it appends commands to the caller's list: an association index-name column
 * if the database lacks it, an index on the entity name, an identifier table, corrected table
 * names for the System.owner and System.changedBy associations, and a version column set to 1.0.0
 * and then made required. When a lower level is stored, it instead fills missing association index
 * names from database metadata and raises the level to 1.0.1. It executes those updates itself
 * rather than returning them.
 */
package com.dravivo.connectionbus.modelsynchronization.migration;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.modelsynchronization.DDLCommandExecutor;
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.analysis.SortDirection;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Association;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Entity;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingUpdater;
import com.dravivo.connectionbus.modelsynchronization.analysis.mappingreaders.DatabaseMappingReader$;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.IndexColumn;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.PrimaryKey;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerms;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PreAnalysisPhaseMigrationHelper {

	// When making changes to pre-analysis phase, update this version number
	public static final Version VERSION = Version.parse("1.0.1");

	/**
	 * Only the no-version branch appends to the given list. The other branch runs its own commands
	 * and leaves the list untouched. When the stored version equals or exceeds VERSION, nothing is
	 * done. A later call that reads 1.0.0 back takes the second branch.
	 */
	public static void handleConnectionBusVersionChanges(List<SQLCommand> commands,
			JDBCDataStore dataStore, DatabaseChangeInfo changeInfo) {

		Version currentVersion = changeInfo.getPreAnalysisMigrationVersionNumber();
		MappingConstants mappingConstants = new MappingConstants(
				dataStore.getMapper());
		MappingUpdater mappingUpdater = new MappingUpdater(dataStore);
		if (currentVersion == null) {
			// If version number not found, mapping tables are either of version 1.0.0 or before 1.0.0,
			// both having different structure.
			Connection connection = null;
			try {
				// The connection is used here only for metadata. The finally block hands it back
				// to the data store even when an SQLException escapes.
				connection = dataStore.getConnection();
				DatabaseMetaData metadata = connection.getMetaData();
				DDLRenderer ddlRenderer = DDLRenderer.getInstance(dataStore);
				// Add AssociationIndexName, if it does not exists
				ResultSet rs = metadata.getColumns(null, dataStore.getConfigurator()
						.getSchemaPattern(),
						mappingConstants.getAssociation(),
						mappingConstants.getAssociationIndexName());
				// getColumns filtered by table and column name yields a row only if the column
				// exists, so a single next call answers the question.
				boolean columnExists = rs.next();
				rs.close();
				if (!columnExists) {
					addMappingModelAssociationIndexColumn(commands, mappingConstants,
							ddlRenderer);
				}
				// Unlike the column above, the entity-name index and the identifier table are not
				// guarded by any metadata check.
				addIndexToEntityTableNameColumn(commands, mappingConstants,
						ddlRenderer);
				createIdentifierTable(commands, mappingConstants, ddlRenderer);
				updateEntityNamesForSystemAssociationsInAssociationTable(commands,
						mappingConstants, dataStore);
				// Create pre-analysis version column and set version number to 1.0.0
				// If version is greater than 1.0.0, based on this version number different migration action will be applied.
				createAndUpdatePreAnalysisVersionColumn(commands, mappingConstants,
						mappingUpdater, ddlRenderer, "1.0.0");
			} catch (SQLException e) {
				throw new ConnectionBusRuntimeException(
						"Exception during migrating connectionbus version", e);
			} finally {
				dataStore.closeConnection(
						dataStore.getComponent().createSystemContext(), connection);
			}
		} else if (currentVersion.compareTo(VERSION) < 0) {
			// Version is >= 1.0.0, but < 1.0.1
			// Older Mapping model association table index names does not match with
			// names used in database,
			// changing it to follow naming convention
			updateIndexNamesAndIncreaseVersion(dataStore, mappingConstants);
		}
	}

	/**
	 * Renders an ADD COLUMN of NVARCHAR(255) for the index name. The Table object only names the
	 * target table and holds no other columns.
	 */
	private static void addMappingModelAssociationIndexColumn(
			List<SQLCommand> commands, MappingConstants mappingConstants,
			DDLRenderer ddlRenderer) {
		Table table = new Table(mappingConstants.getAssociation());
		Column column = new Column(table, mappingConstants.getAssociationIndexName(),
				Types.NVARCHAR, 255, null, false, false);
		ddlRenderer.renderAddColumn(commands, column);
	}

	/**
	 * Only the index is rendered. The column object describes the existing entity-name column,
	 * NVARCHAR(511), so the index definition can refer to it.
	 */
	private static void addIndexToEntityTableNameColumn(List<SQLCommand> commands,
			MappingConstants mappingConstants, DDLRenderer ddlRenderer) {
		Table table = new Table(mappingConstants.getEntity());
		Column column = new Column(table, mappingConstants.getEntityEntityName(),
				Types.NVARCHAR, 511, null, false, true);
		Index index = new Index(table, mappingConstants.getEntityNameIndexName());
		index.addColumn(new IndexColumn(column, SortDirection.ASC));
		ddlRenderer.renderCreateIndex(commands, index);
	}

	/**
	 * Builds the identifier table with three columns: the NVARCHAR(36) id as primary key, a
	 * SMALLINT short id and a BIGINT object sequence. It renders the table first and then a
	 * separate ascending index on the short id, so the index command follows the table it depends
	 * on.
	 */
	private static void createIdentifierTable(List<SQLCommand> commands,
			MappingConstants mappingConstants, DDLRenderer ddlRenderer) {
		Table table = new Table(mappingConstants.getEntityIdentifier());
		Column columnId = new Column(table, mappingConstants.getEntityIdentifierId(),
				Types.NVARCHAR, 36, null, false, true);
		Column columnShortId = new Column(table,
				mappingConstants.getEntityIdentifierShortId(), Types.SMALLINT, 0, null,
				false, false);
		Column columnObject = new Column(table,
				mappingConstants.getEntityIdentifierObjectSequence(), Types.BIGINT, 0,
				null, false, false);
		table.addColumn(columnId);
		table.addColumn(columnShortId);
		table.addColumn(columnObject);
		PrimaryKey constraint = new PrimaryKey();
		constraint.addColumn(columnId);
		table.setPrimaryKey(constraint);
		ddlRenderer.renderCreateTable(commands, table);
		Index index = new Index(table,
				mappingConstants.getEntityIdentifierShortIdIndexName());
		index.addColumn(new IndexColumn(columnShortId, SortDirection.ASC));
		ddlRenderer.renderCreateIndex(commands, index);
	}

	// This method updates mapping model indexes based on database indexes and
	// increases version number to 1.0.1
	private static void updateIndexNamesAndIncreaseVersion(JDBCDataStore dataStore,
			MappingConstants mappingConstants) {
		Connection connection = null;
		// This branch owns its command list and runs it before returning, unlike the no-version
		// branch.
		List<SQLCommand> commands = new ArrayList<SQLCommand>();
		try {
			connection = dataStore.getConnection();
			// The current mapping model is read over the same connection, so its associations can
			// be matched against live index metadata.
			MappingModel model = DatabaseMappingReader$.MODULE$
					.getDatabaseMappingModel(dataStore, connection);
			DatabaseMetaData metadata = connection.getMetaData();
			for (Entity entity : model.getEntities()) {
				for (Association association : entity.getParentAssociations()) {
					// The two system associations are left out of the index-name fill.
					if (!"System.owner".equals(association.getAssociationName())
							&& !"System.changedBy"
									.equals(association.getAssociationName())) {
						// Get the new index name for the association from db
						if (!StringUtils.isNotEmpty(association.getIndexName())) {
							// Reached only when the stored index name is null or empty. Names
							// already present are kept, so a rerun does not overwrite them.
							String indexName = getIndexName(association, metadata,
									dataStore);
							if (indexName != null) {
								// Generate update command for updating old index name
								// column value
								UpdateQuery updateQuery = new UpdateQuery(
										mappingConstants.getAssociation());
								updateQuery.addTerm(mappingConstants
										.getAssociationIndexName(),
										new ValueString(indexName));
								// The row is matched on the association id column equal to the
								// association's guid as a string, so only that association's row
								// changes.
								WhereTerm whereTerm = new WhereTerm(
										WhereTerm.WhereTermOperatorType.EQUAL,
										new SelectorLocation(mappingConstants.getAssociationId()),
										new ValueString(
												association.getGuid().toString()));
								WhereClause whereClause = new WhereClause();
								whereClause.addItem(whereTerm);
								updateQuery.setWhereClause(whereClause);
								// Each update is rendered to SQL text now and only queued. Nothing
								// runs until every association has been checked and the connection
								// released.
								commands.add(new SQLCommandImpl(dataStore
										.getQueryRenderer()
										.render(dataStore.getComponent()
												.createSystemContext(), updateQuery)));
							} else {
								// This should not happen, since every entity need to
								// be mapped
								throw new ConnectionBusRuntimeException(
										"Association "
												+ association.getAssociationName()
												+ " does not have an index. The database is in a corrupt state.");
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			// A failure while collecting throws before anything executes, so no index name and no
			// version change is written. This covers an SQLException and the missing-index
			// exception above, which passes through the finally.
			throw new ConnectionBusRuntimeException(
					"Exception during migrating connectionbus version", e);
		} finally {
			dataStore.closeConnection(dataStore.getComponent().createSystemContext(),
					connection);
		}
		// Increase version number
		UpdateQuery updateVersion = new UpdateQuery(
				new FromLocation(mappingConstants.getVersion()));
		// No where clause is set, so the pre-analysis version is written on every row of the
		// version table. The literal equals VERSION as declared. The update is appended after all
		// index-name updates.
		updateVersion.addUpdateTerm(new UpdateTerm(new SelectorLocation(
				mappingConstants.getVersionPreAnalysisMigrationVersionNumber()),
				new ValueString("1.0.1")));
		// The version update is rendered with a fresh system context, like the index-name updates.
		commands.add(new SQLCommandImpl(dataStore.getQueryRenderer()
				.render(dataStore.getComponent().createSystemContext(), updateVersion)));
		// Execute all commands
		DDLCommandExecutor executor = new DDLCommandExecutor(
				dataStore.getConnectionManager(), dataStore.getComponent().core());
		// Execution uses a DDLCommandExecutor built from the connection manager, because the
		// connection opened above is already closed at this point.
		try {
			executor.execute(commands);
		} catch (ConnectionBusException e) {
			// Execution failures are wrapped in the same runtime exception used for SQL failures,
			// so callers see a single exception type.
			throw new ConnectionBusRuntimeException(
					"Exception during migrating connectionbus version", e);
		}
	}

	/**
	 * Appends one UPDATE on the association table. For the System.owner and System.changedBy rows
	 * it sets the table-name column to the table name of the entity whose id equals the row's
	 * parent entity id. Example: a System.owner row with parent entity id E gets the table name
	 * stored for entity E.
	 */
	private static void updateEntityNamesForSystemAssociationsInAssociationTable(
			List<SQLCommand> commands, MappingConstants mappingConstants,
			JDBCDataStore dataStore) {
		UpdateQuery updateQuery = new UpdateQuery(
				new FromLocation(mappingConstants.getAssociation()));

		SelectQuery selectQuery = new SelectQuery();
		selectQuery.setFrom(new FromClause(
				new FromLocation(mappingConstants.getEntity())));
		selectQuery.setSelectColumns(new SelectColumns(getSelectorLocation(
				mappingConstants.getEntity(), mappingConstants.getEntityTableName())));

		// Using where terms to link the old and new value
		WhereClause whereClause = new WhereClause();
		// This term compares two column references rather than a column and a value, which ties
		// the subquery to the row being updated. Table-qualified names keep the entity and
		// association columns apart.
		WhereTerm term = new WhereTerm();
		term.setLeftElementField(getSelectorLocation(mappingConstants.getEntity(),
				mappingConstants.getEntityId()));
		term.setRightElementField(getSelectorLocation(
				mappingConstants.getAssociation(),
				mappingConstants.getAssociationParentEntityId()));
		whereClause.addItem(term);
		selectQuery.setWhere(whereClause);

		UpdateTerm updateTerm = new UpdateTerm(new SelectorLocation(
				mappingConstants.getAssociationTableName()), new SubQuery(selectQuery));
		updateQuery.setUpdateTerms(new UpdateTerms(updateTerm));
		// Set the where clause on the update query
		WhereClause updateWhereClause = new WhereClause(
				WhereClause.WhereClauseOperatorType.OR);
		// The where clause was built with OR, so the single statement updates both system
		// associations and leaves rows with any other name untouched.
		WhereTerm termSystemOwner = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL,
				new SelectorLocation(mappingConstants.getAssociationAssociationName()),
				new ValueString("System.owner"));
		WhereTerm termSystemChangedBy = new WhereTerm(
				WhereTerm.WhereTermOperatorType.EQUAL, new SelectorLocation(
						mappingConstants.getAssociationAssociationName()),
				new ValueString("System.changedBy"));
		updateWhereClause.addItem(termSystemOwner);
		updateWhereClause.addItem(termSystemChangedBy);
		updateQuery.setWhereClause(updateWhereClause);

		// The rendered update is only appended. This method does not execute it.
		commands.add(new SQLCommandImpl(dataStore.getQueryRenderer()
				.render(dataStore.getComponent().createSystemContext(), updateQuery)));
	}

	/**
	 * Joins table and column with a dot, for example table A and column B give A.B, so a column is
	 * named unambiguously inside the subquery.
	 */
	private static SelectorLocation getSelectorLocation(String tableName,
			String columnName) {
		return new SelectorLocation(tableName + "." + columnName);
	}

	/**
	 * Reads the primary key name first so it can be excluded. It then scans the index metadata of
	 * the association's table and returns an index name that is neither the primary key nor
	 * prefixed SYS_IDX_, or null when none qualifies.
	 */
	private static String getIndexName(Association association,
			DatabaseMetaData metadata, JDBCDataStore dataStore) throws SQLException {
		String primaryKeyName = null;
		ResultSet rs = metadata.getPrimaryKeys(null,
				dataStore.getConfigurator().getSchemaPattern(),
				association.getTableName());
		// Only the first primary-key row is read, since every row of one key carries the same
		// PK_NAME.
		if (rs.next()) {
			primaryKeyName = rs.getString("PK_NAME");
		}
		rs.close();
		// With unique set to false, all indexes are listed, not only unique ones. With approximate
		// set to false, accurate data is requested.
		rs = metadata.getIndexInfo(null,
				dataStore.getConfigurator().getSchemaPattern(),
				association.getTableName(), false, false);
		String indexName = null;
		// Index info has one row per index column, so a multi-column index repeats its name. When
		// several indexes qualify, the last one listed wins, because each match overwrites
		// indexName.
		while (rs.next()) {
			String currentIndexName = rs.getString("INDEX_NAME");
			// Based on JDBC API, currentIndexName is null when index data is about
			// statistics
			if (currentIndexName != null) {
				// Ignore system generated indexes and the primary key
				if (!currentIndexName.startsWith("SYS_IDX_")
						&& !currentIndexName.equals(primaryKeyName)) {
					indexName = currentIndexName;
				}
			}
		}
		rs.close();
		return indexName; // index name found or null, null if none found
	}

	/**
	 * Adds the version column as optional, fills it, and only then marks it required. Setting the
	 * constraint first would meet existing rows that still hold null.
	 */
	private static void createAndUpdatePreAnalysisVersionColumn(
			List<SQLCommand> commands, MappingConstants mappingConstants,
			MappingUpdater mappingUpdater, DDLRenderer ddlRenderer, String version) {
		Table table = new Table(mappingConstants.getVersion());
		Column column = new Column(table,
				mappingConstants.getVersionPreAnalysisMigrationVersionNumber(),
				Types.NVARCHAR, 255, null, false, false);
		ddlRenderer.renderAddColumn(commands, column);
		// The only caller passes 1.0.0, which is parsed into the version value written by the
		// mapping updater.
		mappingUpdater.addUpdateVersionCommands(commands, Version.parse(version));
		// The same Column object is reused for the alter, so the required constraint targets the
		// column that was just added.
		column.setRequired(true);
		ddlRenderer.renderAlterColumnRequiredConstraint(commands, column);
	}

}

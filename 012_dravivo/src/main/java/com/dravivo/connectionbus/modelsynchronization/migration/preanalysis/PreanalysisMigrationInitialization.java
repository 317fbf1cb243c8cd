package com.dravivo.connectionbus.modelsynchronization.migration.preanalysis;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.analysis.SortDirection;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingUpdater;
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
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for creating all the sql ddl commands needed
 * to migrate the ConnectionBus database structure to a version with pre-analysis.
 */
public class PreanalysisMigrationInitialization {

	private JDBCDataStore dataStore;
	private MappingUpdater mappingUpdater;
	private MappingConstants mc;
	private String preanalysisVersionString;
	private DDLRenderer renderer;

	public PreanalysisMigrationInitialization(JDBCDataStore dataStore, MappingUpdater mappingUpdater, MappingConstants mc, String preanalysisVersionString) {
		this.dataStore = dataStore;
		this.mappingUpdater = mappingUpdater;
		this.mc = mc;
		this.preanalysisVersionString = preanalysisVersionString;
		this.renderer = DDLRenderer.getInstance(dataStore);
	}

	/**
	 * Renders SQLCommands for the migration of the database structure to one that contains 
	 * a preanalysis version column in the version table and an Identifier table for storing entity identifiers.
	 * 
	 * At the end of these SQLCommands a preanalysis version column gets added
	 * to the version table in the database and it gets filled with the given preanalysis version.
	 * 
	 * The order of the SQLCommands is saved.
	 * 
	 * @return A list of the SQLCommands needed to bring the database to the preanalysis structure.
	 */
	public List<SQLCommand> getCommands() {
		List<SQLCommand> sqlCommands = new ArrayList<SQLCommand>();
		boolean executePostTransactionPart = true;
		Connection c = null;
		try {
			c = dataStore.getConnection();
			// Detection is by metadata: any returned row means the index name column already
			// exists. Table and column names are patterns here, so '_' and '%' in them act as
			// wildcards.
			ResultSet rs = c.getMetaData().getColumns(null, dataStore.getConfigurator().getSchemaPattern(), 
					mc.getAssociation(), mc.getAssociationIndexName());
			try {
				if (rs.next()) {
					executePostTransactionPart = false;
				}
			}
			finally {
				rs.close();
			}
		}
		catch (SQLException e) {
			throw new ConnectionBusRuntimeException("Exception during migrating connectionbus version", e);
		}
		finally {
			dataStore.closeConnection(c);
		}
		// Only this step is conditional, so a database that already has the column is not given it
		// twice. Every later command is rendered on each call.
		if (executePostTransactionPart) {
			/*
			 * If not already added, add the "Index" column to the mapping model
			 */
			addMappingModelAssociationIndexColumn(sqlCommands);
		}
		/*
		 * Add an index to the "EntityName" column of the mapping model 
		 */
		addIndexToEntityTableNameColumn(sqlCommands);
		/*
		 * Create a table for storing the entity's identifiers
		 */
		createIdentifierTable(sqlCommands);
		/*
		 * Sets the table name of the System.owner and System.changedBy associations to their parent entity's table name.
		 */
		updateEntityNamesForSystemAssociationsInAssociationTable(sqlCommands);
		/*
		 * Create and render preanalysis version column
		 */
		createAndUpdatePreAnalysisVersionColumn(sqlCommands);
		// Commands are returned in the order they were added, which is the order they must run,
		// with the version column last.
		return sqlCommands;
	}

	private void addMappingModelAssociationIndexColumn(List<SQLCommand> sqlCommands) {
		//Add an "Index" column to the table in the mapping model that contains associations
		Table table = new Table(mc.getAssociation());
		Column column = new Column(table, mc.getAssociationIndexName(), 
				Types.NVARCHAR, 255, 0, 0, null, false, false);
		renderer.renderAddColumn(sqlCommands, column);
	}

	/**
	 * The column is described only so that the index can refer to it. No command for the column
	 * itself is rendered.
	 */
	private void addIndexToEntityTableNameColumn(List<SQLCommand> sqlCommands) {
		Table entityTable = new Table(mc.getEntity());
		Column entityNameColumn = new Column(entityTable, mc.getEntityEntityName(), 
				Types.NVARCHAR, 511, 0, 0, null, false, true);
		Index index = new Index(entityTable, mc.getEntityNameIndexName());
		index.addColumn(new IndexColumn(entityNameColumn, SortDirection.ASC));
		renderer.renderCreateIndex(sqlCommands, index);
	}

	/**
	 * The id column holds 36 characters, the length of a UUID in its standard text form, and is
	 * the primary key. The short id gets its own ascending index.
	 */
	private void createIdentifierTable(List<SQLCommand> sqlCommands) {
		Table table = new Table(mc.getEntityIdentifier());
		Column id = new Column(table, mc.getEntityIdentifierId(), 
				Types.NVARCHAR, 36, 0, 0, null, false, true);
		Column shortId = new Column(table, mc.getEntityIdentifierShortId(), 
				Types.SMALLINT, 0, 0, 0, null, false, false);
		Column objSeq = new Column(table, mc.getEntityIdentifierObjectSequence(), 
				Types.BIGINT, 0, 0, 0, null, false, false);
		table.addColumn(id);
		table.addColumn(shortId);
		table.addColumn(objSeq);
		PrimaryKey pk = new PrimaryKey();
		pk.addColumn(id);
		table.setPrimaryKey(pk);
		// Columns and the key must be set on the table before this call. The index follows the
		// table because commands run in list order.
		renderer.renderCreateTable(sqlCommands, table);
		Index index = new Index(table, mc.getEntityIdentifierShortIdIndexName());
		index.addColumn(new IndexColumn(shortId, SortDirection.ASC));
		renderer.renderCreateIndex(sqlCommands, index);
	}

	/**
	 * In effect this renders: UPDATE association SET tableName = (SELECT entity.tableName FROM
	 * entity WHERE entity.id = association.parentEntityId) WHERE associationName = 'System.owner'
	 * OR associationName = 'System.changedBy'. The subquery is evaluated per updated row, so each
	 * system association gets its own parent's table name. For a row whose parent entity is
	 * missing, the subquery yields NULL.
	 */
	private void updateEntityNamesForSystemAssociationsInAssociationTable(List<SQLCommand> sqlCommands) {
		UpdateQuery updateQuery = new UpdateQuery(new FromLocation(mc.getAssociation()));
		SelectQuery selectQuery = new SelectQuery();
		selectQuery.setFrom(new FromClause(new FromLocation(mc.getEntity())));
		selectQuery.setSelectColumns(new SelectColumns(getSelectorLocation(mc.getEntity(), mc.getEntityTableName())));
		com.dravivo.connectionbus.retrieve.query.oql.WhereClause whereClause =
				new com.dravivo.connectionbus.retrieve.query.oql.WhereClause();
		WhereTerm term = new WhereTerm();
		// Both sides are qualified with their table name because the subquery compares an entity
		// column with a column of the outer association row being updated.
		term.setLeftElementField(getSelectorLocation(mc.getEntity(), mc.getEntityId()));
		term.setRightElementField(getSelectorLocation(mc.getAssociation(), mc.getAssociationParentEntityId()));
		whereClause.addItem(term);
		selectQuery.setWhere(whereClause);
		UpdateTerm updateTerm = new UpdateTerm(new SelectorLocation(mc.getAssociationTableName()), new SubQuery(selectQuery));
		updateQuery.setUpdateTerms(new UpdateTerms(updateTerm));
		WhereClause systemAssociationWhereClause = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
		WhereTerm owner = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, 
				new SelectorLocation(mc.getAssociationAssociationName()), new ValueString("System.owner"));
		WhereTerm changedBy = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, 
				new SelectorLocation(mc.getAssociationAssociationName()), new ValueString("System.changedBy"));
		systemAssociationWhereClause.addItem(owner);
		systemAssociationWhereClause.addItem(changedBy);
		updateQuery.setWhereClause(systemAssociationWhereClause);
		sqlCommands.add(new SQLCommandImpl(dataStore.getQueryRenderer().render(
				dataStore.getComponent().createSystemContext(), updateQuery)));
	}

	/**
	 * Qualifies a column with its table name, e.g. ("T", "C") gives the selector "T.C".
	 */
	private SelectorLocation getSelectorLocation(String tableName, String columnName) {
		StringBuilder builder = new StringBuilder();
		builder.append(tableName);
		builder.append(".");
		builder.append(columnName);
		return new SelectorLocation(builder.toString());
	}

	/**
	 * The column is first added without the required constraint, then filled with the version, and
	 * only then made required. Making it required on creation would fail for version rows that
	 * already exist, because they have no value for it.
	 */
	private void createAndUpdatePreAnalysisVersionColumn(List<SQLCommand> sqlCommands) {
		Table table = new Table(mc.getVersion());
		Column versionNumberColumn = new Column(table, mc.getVersionPreAnalysisMigrationVersionNumber(), 
				Types.NVARCHAR, 255, 0, 0, null, false, false);
		renderer.renderAddColumn(sqlCommands, versionNumberColumn);
		mappingUpdater.addUpdatePreanalysisVersionCommands(sqlCommands, Version.parse(this.preanalysisVersionString));
		versionNumberColumn.setRequired(true);
		renderer.renderAlterColumnRequiredConstraint(sqlCommands, versionNumberColumn);
	}

}

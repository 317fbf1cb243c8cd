/*
 * Records what must change for one table, pairing the table as read from the database with the
 * table from the model, where the database side may be null. Boolean flags mark whether to create,
 * drop or rename the table and how to treat inheritance and super rows. Column-level records are
 * created on demand and keyed by the pair of old and new column names, each holding a back
 * reference to this object. Indices to drop and to create are kept by name, and a list collects
 * SQLCommand system table updates.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableChangeInfo {

	private final Table dbTable;
	private final Table modelTable;

	// if true, table will be added to the database
	private boolean createTable = false;

	// if true, table will be removed from the database
	private boolean dropTable = false;

	private boolean alterTableName = false;
	private boolean deleteInheritance = false;
	private boolean addInheritance = false;
	private boolean moveInheritance = false;
	private boolean removeSuperRows = false;

	// in case both the old and the new table name are used, a temporary name
	// is used as intermediary to prevent naming collisions
	private String tempName = null;

	/**
	 * The key is a two-element list holding the database column name and the model column name,
	 * with null for an absent side. List equality compares content, so the same pair of names
	 * always finds the same entry. A HashMap gives no ordering, so the records come back in no
	 * fixed order.
	 */
	private final Map<List<String>, ColumnChangeInfo> columnChangeInfoMap = new HashMap<>();
	/**
	 * A LinkedHashMap keeps insertion order; an index added again under the same name replaces the
	 * stored one but keeps its first position.
	 */
	private final Map<String, Index> indicesToRemove = new LinkedHashMap<>();
	private final Map<String, Index> indicesToCreate = new LinkedHashMap<>();
	/**
	 * Returned directly by getSystemTableUpdates, so callers append commands to this list in
	 * place.
	 */
	private final List<SQLCommand> systemTableUpdates = new ArrayList<>();
	private InheritanceInfo dbInheritanceInfo;
	private InheritanceInfo modelInheritanceInfo;

	public TableChangeInfo(Table dbTable, Table modelTable) {
		this.dbTable = dbTable;
		this.modelTable = modelTable;
	}

	public Table getDbTable() {
		return dbTable;
	}

	public Table getModelTable() {
		return modelTable;
	}

	public void setCreateTable(boolean createTable) {
		this.createTable = createTable;
	}

	public boolean shouldCreateTable() {
		return createTable;
	}

	public void setDropTable(boolean dropTable) {
		this.dropTable = dropTable;
	}

	public boolean shouldDropTable() {
		return dropTable;
	}

	public void setAlterTableName(boolean alterTableName) {
		this.alterTableName = alterTableName;
	}

	public boolean shouldAlterTableName() {
		return alterTableName;
	}

	/**
	 * Returns a live view of the map's values, not a copy.
	 */
	public Collection<ColumnChangeInfo> getColumnChangeInfoCollection() {
		return columnChangeInfoMap.values();
	}

	public void addIndexToRemove(Index index) {
		indicesToRemove.put(index.getName(), index);
	}

	public Collection<Index> getIndicesToRemove() {
		return indicesToRemove.values();
	}

	public Index getIndexToRemove(String name) {
		return indicesToRemove.get(name);
	}

	public void addIndexToCreate(Index index) {
		indicesToCreate.put(index.getName(), index);
	}

	public Collection<Index> getIndicesToCreate() {
		return indicesToCreate.values();
	}

	/**
	 * The record is created only on the first request for a given name pair, so repeated calls
	 * share one ColumnChangeInfo and its flags. Example: database column a renamed to model column
	 * b uses the key [a, b], and a column that exists only in the model as c uses [null, c].
	 */
	public ColumnChangeInfo getOrCreateColumnChangeInfo(Column dbColumn, Column modelColumn) {
		List<String> key = Lists.newArrayList(dbColumn != null ? dbColumn.getColumnName() : null,
				modelColumn != null ? modelColumn.getColumnName() : null);
		ColumnChangeInfo columnChangeInfo = columnChangeInfoMap.get(key);
		if (columnChangeInfo == null) {
			columnChangeInfo = new ColumnChangeInfo(this, dbColumn, modelColumn);
			columnChangeInfoMap.put(key, columnChangeInfo);
		}
		return columnChangeInfo;
	}

	public List<SQLCommand> getSystemTableUpdates() {
		return this.systemTableUpdates;
	}

	public void setDeleteInheritance(boolean delete) {
		this.deleteInheritance = delete;
	}

	public boolean shouldDeleteInheritance() {
		return this.deleteInheritance;
	}

	public void setAddInheritance(boolean add) {
		this.addInheritance = add;
	}

	public boolean shouldAddInheritance() {
		return this.addInheritance;
	}

	public boolean shouldMoveInheritance() {
		return this.moveInheritance;
	}

	public void setMoveInheritance(boolean move) {
		this.moveInheritance = move;
	}

	public void setDbInheritanceInfo(InheritanceInfo info) {
		this.dbInheritanceInfo = info;
	}

	public InheritanceInfo getDbInheritanceInfo() {
		return this.dbInheritanceInfo;
	}

	public void setModelInheritanceInfo(InheritanceInfo info) {
		this.modelInheritanceInfo = info;
	}

	public InheritanceInfo getModelInheritanceInfo() {
		return this.modelInheritanceInfo;
	}

	public void setTemporaryName(String tempName) {
		this.tempName = tempName;
	}

	public String getTemporaryName() {
		return tempName;
	}

	public boolean shouldRemoveSuperRows() {
		return this.removeSuperRows;
	}

	public void setRemoveSuperRows(boolean delete) {
		this.removeSuperRows = delete;
	}

	@Override
	public String toString() {
		// Uses the database table's name when there is one, otherwise the model table's, so a
		// table that exists only in the model reports its model name.
		if (dbTable != null) {
			return dbTable.getTableName();
		} else {
			return modelTable.getTableName();
		}
	}
}

/*
 * Represents a database table as name-keyed, insertion-ordered maps of columns, indices, unique
 * constraints and foreign key constraints. It also holds an optional primary key and the names of
 * owner, changed-by, created-date and changed-date columns. Each add method keys an entry by the
 * item's name at the time of the call, and changeColumnName re-keys columns after a rename. clone
 * builds a copy whose columns, primary key and indices point at the copy's own Column objects,
 * while foreign key constraints are shared.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation;

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Table implements Cloneable {

	private String tableName;
	private PrimaryKey primaryKey;
	/**
	 * Each of these maps replaces an entry when another item with the same name is added, while
	 * keeping the entry's first position.
	 */
	private Map<String, TableUniqueConstraint> uniqueConstraints = new LinkedHashMap<>();
	private Map<String, ForeignKeyConstraint> foreignKeyConstraints = new LinkedHashMap<>();
	private Map<String, Column> columns = new LinkedHashMap<>();
	private Map<String, Index> indices = new LinkedHashMap<>();

	/**
	 * These names are looked up in the column map on every getter call, so a getter returns null
	 * when no column is stored under that name.
	 */
	private String ownerColumnName;
	private String changedByColumnName;
	private String createdDateColumnName;
	private String changedDateColumnName;
	/**
	 * Set only by the constructor, so setTableName does not change it.
	 */
	private String originalTableName;
	private boolean remotePrimaryKeyTable;

	public Table(String tableName) {
		this.tableName = tableName;
		this.originalTableName = this.tableName;
	}

	public Table(String tableName, String ownerColumnName, String changedByColumnName, String createdDateColumnName, String changedDateColumnName, boolean remotePrimaryKeyTable) {
		this(tableName);
		this.ownerColumnName = ownerColumnName;
		this.changedByColumnName = changedByColumnName;
		this.createdDateColumnName = createdDateColumnName;
		this.changedDateColumnName = changedDateColumnName;
		this.remotePrimaryKeyTable = remotePrimaryKeyTable;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Keys the column by its current name; renaming the column afterwards leaves it under its old
	 * key until changeColumnName rebuilds the map.
	 */
	public void addColumn(Column column) {
		columns.put(column.getColumnName(), column);
	}

	public void removeColumn(Column column) {
		columns.remove(column.getColumnName());
	}

	public Collection<Column> getColumns() {
		return columns.values();
	}

	public Column getColumn(String columnName) {
		return columns.get(columnName);
	}

	public Collection<Index> getIndices() {
		return indices.values();
	}

	public Table addIndex(Index index) {
		indices.put(index.getName(), index);
		return this;
	}

	public void removeIndex(Index index) {
		indices.remove(index.getName());
	}

	public void setPrimaryKey(PrimaryKey primaryKey) {
		this.primaryKey = primaryKey;
	}

	public PrimaryKey getPrimaryKey() {
		return primaryKey;
	}

	public void addUniqueConstraint(TableUniqueConstraint uniqueConstraint) {
		uniqueConstraints.put(uniqueConstraint.name(), uniqueConstraint);
	}

	public void addUniqueConstraints(List<TableUniqueConstraint> uniqueConstraints) {
		uniqueConstraints.forEach(this::addUniqueConstraint);
	}

	public TableUniqueConstraint getUniqueConstraint(String uniqueConstraintName) {
		return uniqueConstraints.get(uniqueConstraintName);
	}

	public Collection<TableUniqueConstraint> getUniqueConstraints() {
		return uniqueConstraints.values();
	}

	public void removeUniqueConstraint(String uniqueConstraintName) {
		uniqueConstraints.remove(uniqueConstraintName);
	}

	public void addForeignKeyConstraint(ForeignKeyConstraint foreignKeyConstraint) {
		foreignKeyConstraints.put(foreignKeyConstraint.name(), foreignKeyConstraint);
	}

	public Collection<ForeignKeyConstraint> getForeignKeyConstraints() {
		return foreignKeyConstraints.values();
	}

	public void removeForeignKeyConstraint(String foreignKeyConstraintName) {
		foreignKeyConstraints.remove(foreignKeyConstraintName);
	}

	/**
	 * Renames the column, then re-adds every column in its old order so that each is keyed by its
	 * current name; for example, renaming A to C in {A, B} gives {C, B}. If the new name matches
	 * another column, the column visited later takes that key.
	 */
	public void changeColumnName(Column column, String newName) {
		column.setColumnName(newName);

		Map<String, Column> oldColumns = columns;
		columns = new LinkedHashMap<>(oldColumns.size());

		for (Column col : oldColumns.values()) {
			addColumn(col);
		}
	}

	public Column getOwnerColumn() {
		return getColumn(this.ownerColumnName);
	}

	public Column getChangedByColumn() {
		return getColumn(this.changedByColumnName);
	}

	public Column getChangedDateColumn() {
		return getColumn(this.changedDateColumnName);
	}

	public Column getCreatedDateColumn() {
		return getColumn(this.createdDateColumnName);
	}

	public String getOriginalTableName() {
		return originalTableName;
	}

	public boolean isRemotePrimaryKeyTable() {
		return remotePrimaryKeyTable;
	}

	@Override
	public String toString() {
		return this.toString(0);
	}

	/**
	 * Columns, indices and the primary key print at the given depth; unique constraints use their
	 * plain toString.
	 */
	public String toString(int tabs) {
		StringBuilder sb = new StringBuilder();

		WhiteSpaceUtil.addTabs(sb, tabs).append("TABLE");

		WhiteSpaceUtil.addNewLineWithTabs(sb, tabs).append("table name: ").append(getTableName());

		WhiteSpaceUtil.addNewLine(sb);
		for (Column column : getColumns()) {
			sb.append(column.toString(tabs));
			WhiteSpaceUtil.addNewLine(sb);
		}

		for (Index index : getIndices()) {
			sb.append(index.toString(tabs));
			WhiteSpaceUtil.addNewLine(sb);
		}

		if (getPrimaryKey() != null) {
			sb.append(getPrimaryKey().toString(tabs));
		}

		WhiteSpaceUtil.addNewLine(sb);
		tabs++;

		for (TableUniqueConstraint constraint : getUniqueConstraints()) {
			sb.append(constraint.toString());
			WhiteSpaceUtil.addNewLine(sb);
		}

		return sb.toString();
	}

	@Override
	public Table clone() {
		Table copy;
		try {
			// super.clone copies fields shallowly, so the maps are replaced below to avoid sharing
			// them with this table. The foreign key map is copied, sharing its constraint entries.
			copy = (Table) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.getLocalizedMessage());
		}

		copy.tableName = tableName;

		//columns
		copy.columns = new LinkedHashMap<>(this.columns.size());
		// Each column is cloned and attached to the copy, so later lookups on the copy by name
		// return the copy's own columns.
		for (Column column : this.columns.values()) {
			copy.addColumn(column.clone()
				.setTable(copy));
		}

		//primaryKeys
		// A table without a primary key gives a copy without one.
		if (this.primaryKey != null) {
			// Key columns are looked up by name in the copy, which is why the columns are copied
			// first.
			PrimaryKey copyPk = new PrimaryKey();
			for (Column column : this.primaryKey.getColumns()) {
				copyPk.addColumn(copy.getColumn(column.getColumnName()));
			}
			copy.primaryKey = copyPk;

			if (primaryKey.getIndex() != null) {
				copyPk.setIndex(cloneIndex(copy, primaryKey.getIndex()));
			}
		}

		//unique constraints
		copy.uniqueConstraints = new LinkedHashMap<>(
			this.uniqueConstraints.size());
		// copy passes on the constraint's own table and columns, so each new entry refers to the
		// same table and column values as the original.
		for (TableUniqueConstraint constraint : this.uniqueConstraints.values()) {
			copy.addUniqueConstraint(
				constraint.copy(constraint.name(), constraint.table(), constraint.columns()));
		}

		//foreign key constraints
		copy.foreignKeyConstraints = new LinkedHashMap<>(this.foreignKeyConstraints);

		//indices
		copy.indices = new LinkedHashMap<>();
		// cloneIndex looks columns up by name in the copy, so the copy's columns must already be
		// in place.
		for (Index index : this.indices.values()) {
			copy.addIndex(cloneIndex(copy, index));
		}

		return copy;
	}

	/**
	 * Builds an Index with the same name on copyTable, adding an IndexColumn for each column in
	 * order, with the same sort direction and the column of the same name from copyTable. A name
	 * missing from copyTable gives an IndexColumn with a null column.
	 */
	private Index cloneIndex(Table copyTable, Index index) {
		Index copy = new Index(copyTable, index.getName());
		for (IndexColumn indexColumn : index.getColumns()) {
			Column copyColumn = copyTable.getColumn(indexColumn
				.getColumn()
				.getColumnName());
			copy.addColumn(new IndexColumn(copyColumn, indexColumn.getSortDirection()));
		}
		return copy;
	}

}

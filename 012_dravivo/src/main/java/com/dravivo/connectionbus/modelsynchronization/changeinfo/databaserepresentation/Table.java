/*
 * Represents a table's structure in memory: its name, columns and indices kept by name in
 * insertion order, a primary key, and optional names of the owner, changed-by, created-date and
 * changed-date columns, which are resolved through the column map. The name given at construction
 * is kept as the original name even after setTableName. changeColumnName rebuilds the column map
 * so its key follows the new name. clone builds a copy whose columns, primary key and indices all
 * refer to the copied columns rather than to the source's.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation;

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Table implements Cloneable {

	private String tableName;
	private PrimaryKey primaryKey;
	/**
	 * Keyed by column name; adding a column whose name is already present replaces the old one and
	 * keeps its position.
	 */
	private Map<String, Column> columns = new LinkedHashMap<>();
	private Map<String, Index> indices = new LinkedHashMap<>();

	private String ownerColumnName;
	private String changedByColumnName;
	private String createdDateColumnName;
	private String changedDateColumnName;
	/**
	 * Set only in the constructor and left unchanged by setTableName, so it keeps the name the
	 * table was built with.
	 */
	private String originalTableName;

	public Table(String tableName) {
		this.tableName = tableName;
		this.originalTableName = this.tableName;
	}

	public Table(String tableName, String ownerColumnName, String changedByColumnName, String createdDateColumnName,
			String changedDateColumnName) {
		this(tableName);
		this.ownerColumnName = ownerColumnName;
		this.changedByColumnName = changedByColumnName;
		this.createdDateColumnName = createdDateColumnName;
		this.changedDateColumnName = changedDateColumnName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * The key is read from the column at the time of this call.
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

	/**
	 * Returns null when no column is stored under that name.
	 */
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
		return this.primaryKey;
	}

	// Rename column. Columns is LinkedHashMap with name of the column as key. so rename the name of the column in HashMap
	public void changeColumnName(Column column, String newColumnName) {
		// The column object is renamed first, then every column is added again under its current
		// name into a fresh map in the old order, so the renamed column keeps its place. Example:
		// with columns a, b, c and b renamed to x, the keys become a, x, c. A column that is not
		// in this table is renamed but never added.
		column.setColumnName(newColumnName);
		//Rename key
		Map<String, Column> resetColumns = this.columns;
		//Reset columns
		this.columns = new LinkedHashMap<>(resetColumns.size());
		for (Column changedColumn : resetColumns.values()) {
			this.addColumn(changedColumn);
		}
	}

	/**
	 * Each of these four getters returns null when that column name was not passed to the
	 * constructor or no column has it.
	 */
	public Column getOwnerColumn() {
		return getColumn(ownerColumnName);
	}

	public Column getChangedByColumn() {
		return getColumn(changedByColumnName);
	}

	public Column getChangedDateColumn() {
		return getColumn(changedDateColumnName);
	}

	public Column getCreatedDateColumn() {
		return getColumn(createdDateColumnName);
	}

	public String getOriginalTableName() {
		return originalTableName;
	}

	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * Builds a multi-line text dump: a header and the name, then each column, each index and the
	 * primary key if one is set, all at the same indentation.
	 */
	public String toString(int indentation) {
		StringBuilder sb = new StringBuilder();
		WhiteSpaceUtil.addTabs(sb, indentation).append("TABLE");
		WhiteSpaceUtil.addNewLineWithTabs(sb, indentation).append("table name: ").append(getTableName());
		WhiteSpaceUtil.addNewLine(sb);

		for (Column column : getColumns()) {
			sb.append(column.toString(indentation));
			WhiteSpaceUtil.addNewLine(sb);
		}
		for (Index index : getIndices()) {
			sb.append(index.toString(indentation));
			WhiteSpaceUtil.addNewLine(sb);
		}
		if (getPrimaryKey() != null)
			sb.append(getPrimaryKey().toString(indentation));
		WhiteSpaceUtil.addNewLine(sb);

		return sb.toString();
	}

	@Override
	public Table clone() {
		try {
			// super.clone copies fields shallowly, so the maps and the primary key would still be
			// shared with this table; each of them is replaced below.
			Table clone = (Table) super.clone();
			clone.tableName = this.tableName;
			//Clone the columns
			clone.columns = new LinkedHashMap<>(this.columns.size());
			for (Column column : this.columns.values()) {
				// Each copied column is pointed at the clone, and the columns are added before the
				// key and indices are built so that those can find the columns by name in the
				// clone.
				clone.addColumn(column.clone().setTable(clone));
			}
			//Clone the Primary Key
			PrimaryKey clonedPk = new PrimaryKey();
			// Primary key columns are matched by name to the cloned columns, so the copied key
			// refers to the clone's own Column objects.
			for (Column column : this.primaryKey.getColumns()) {
				Column cloneCol = clone.getColumn(column.getColumnName());
				clonedPk.addColumn(cloneCol);
			}
			clone.primaryKey = clonedPk;
			//Clone the index from the primary key
			Index index = this.primaryKey.getIndex();
			if (index != null) {
				Index clonedIndex = cloneIndex(clone, index);
				clonedPk.setIndex(clonedIndex);
			}

			//Clone the indices
			clone.indices = new LinkedHashMap<>();
			// Indices are rebuilt one by one through cloneIndex, in the same order as in this
			// table.
			for (Index clientIndex : this.indices.values()) {
				Index clonedIndex = cloneIndex(clone, clientIndex);
				clone.addIndex(clonedIndex);
			}
			return clone;
		} catch (CloneNotSupportedException cnse) {
			// should not occur, since this class implements java.lang.Cloneable
			throw new InternalError(cnse.getLocalizedMessage());
		}
	}

	/**
	 * Creates an index with the same name owned by the clone, copying each column's sort direction
	 * and replacing the column with the clone's column of the same name; a name the clone lacks
	 * gives a null column.
	 */
	private Index cloneIndex(Table clone, Index index) {
		Index clonedIndex = new Index(clone, index.getName());
		for (IndexColumn indexColumn : index.getColumns()) {
			Column column = indexColumn.getColumn();
			Column cloneCol = clone.getColumn(column.getColumnName());
			clonedIndex.addColumn(new IndexColumn(cloneCol, indexColumn.getSortDirection()));
		}
		return clonedIndex;
	}
}

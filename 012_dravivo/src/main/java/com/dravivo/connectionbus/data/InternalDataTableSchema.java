/*
 * Describes the columns of a data table: an ordered list whose positions are the column indexes,
 * plus a map for lookup by column name. All addColumn overloads end in
 * addColumn(InternalDataColumnSchema), which assigns the index, registers the name, records the
 * primary key and may derive the table name from a dotted column name. Lookups by name go through
 * the map; lookups by index go through the list. InternalDataTable reads getPrimaryKey() to index
 * rows and uses equals() to check schemas when validating addRows.
 */
package com.dravivo.connectionbus.data;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.data.DataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.SystemUtils;

public class InternalDataTableSchema implements DataTableSchema {

	/**
	 * Position in this list equals each column's index, so columns must only be appended through
	 * addColumn.
	 */
	private List<InternalDataColumnSchema> columns;
	/**
	 * Holds only columns with a non-null name; when a name is added twice, the first column stays
	 * mapped.
	 */
	private Map<String,InternalDataColumnSchema> columnsByName;
	private String name;
	private String dataStoreName;
	private InternalDataColumnSchema primaryKey;
	private boolean isAssociation;
	private Optional<String> metaObjectName = Optional.empty();
	
	/**
	 * Creates an empty schema without a name.
	 */
	public InternalDataTableSchema() {
		columns = new ArrayList<>();
		columnsByName = new HashMap<>();
	}
	
	/**
	 * Creates an empty schema with the given name.
	 */
	public InternalDataTableSchema(String name) {
		this();
		this.name = name;
	}
	
	public InternalDataColumnSchema addColumn(String name, boolean isPrimaryKey, boolean isForeignKey) throws ConnectionBusException{
		InternalDataColumnSchema column = new InternalDataColumnSchema(name);
		column.setPrimaryKey(isPrimaryKey);
		column.setForeignKey(isForeignKey);
		return addColumn(column);
	}
	
	public InternalDataColumnSchema addColumn(String name, boolean isPrimaryKey) throws ConnectionBusException{
		InternalDataColumnSchema column = new InternalDataColumnSchema(name);
		column.setPrimaryKey(isPrimaryKey);
		return addColumn(column);
	}
	
	public InternalDataColumnSchema addColumn(String name) throws ConnectionBusException {
		InternalDataColumnSchema column = new InternalDataColumnSchema(name);
		return addColumn(column);
	}
	
	public InternalDataColumnSchema addColumn(IMetaPrimitive primitive) throws ConnectionBusException {
		InternalDataColumnSchema column = new InternalDataColumnSchema(primitive.getName());
		column.setMetaPrimitive(primitive);
		return addColumn(column);
	}

	/**
	 * Falls back to a column built from the given name when no primitive is given; otherwise the
	 * primitive's name is used and the name argument is ignored.
	 */
	public InternalDataColumnSchema addColumn(IMetaPrimitive primitive, String name, String dataStoreName) throws ConnectionBusException {
		InternalDataColumnSchema column = (primitive == null) ? addColumn(name) : addColumn(primitive);
		column.setDataStoreName(dataStoreName);
		return column;
	}
	
	public InternalDataColumnSchema addColumn(InternalDataColumnSchema column) throws ConnectionBusException {
		String columnName = column.getName();
		if (columnName != null) {
			// Checked before the put so that a repeat of the same name can be detected below.
			boolean alreadyAdded = columnsByName.containsKey(columnName);
			if (!alreadyAdded) {
				columnsByName.put(columnName, column);
			}
			
			// The duplicate check in the else branch is reached only when this schema has no name,
			// the column name already carries the schema name as prefix, or the prefixed form is
			// already mapped.
			if ( this.name != null && !columnName.startsWith(this.name + ".") && !columnsByName.containsKey(this.name + "." + columnName) ) {
				columnName = this.name + "." + columnName;//thisName is not here, so we add it again
			}
			else if (alreadyAdded) {
				StringBuilder errorMessage = new StringBuilder();
				errorMessage.append("The column name '").append(columnName).append("' is already present in the data table schema");
				if (this.name != null) {
					errorMessage.append(" '").append(this.name).append('\'');
				}
				errorMessage.append('.');
				throw new ConnectionBusException(errorMessage.toString());
			}
	
			// Derives the table name from the text before the last dot; for example
			// "Order.Line.amount" sets the name to "Order.Line". A column name without a dot
			// leaves the name null.
			if (this.name == null) {
				int locationOfDot = columnName.lastIndexOf('.');
				if (locationOfDot != -1) {
					this.name = columnName.substring(0, locationOfDot);
				}
			}
		}	
		
		// With several primary-key columns, the last one added becomes the primary key.
		if (column.isPrimaryKey()) {
			this.primaryKey = column;
		}

		// Indexes are 0-based; the first column gets 0 because the list is still empty.
		column.setIndex(columns.size());
		columns.add(column);
		
		return column;
	}

	@Override
	public boolean hasColumn(String columnName) {
		return columnsByName.containsKey(columnName);
	}
	
	/**
	 * The amount of columns in this schema.
	 * 
	 * @return The number of columns of data tables using this schema. 
	 */
	public int getColumnCount() {
		return columns.size();
	}

	
	/**
	 * Returns the column schema used as a primary key.
	 *   
	 * @return The column of the schema used as a primary key to identify all rows uniquely.
	 */
	public InternalDataColumnSchema getPrimaryKey() {
		return primaryKey;
	}

	/**
	 * Get the index of the column in the data table with the given name.
	 * The data table will hold the values of its rows in this order.
	 * 
	 * @param columnName The name of the 'column' of the DataTable.
	 * @return The index of the column in the data table with the given name.
	 */
	public int getColumnIndex(String columnName) {
		InternalDataColumnSchema column = columnsByName.get(columnName);
		if (column == null) {
			throw new IllegalArgumentException("This data table '" + name + "' doesn't have the column '" + columnName + "'.");
		}
		return column.getIndex();
	}

	/**
	 * Tries the exact name first, then the prefixed form; for example prefix "Person" and "name"
	 * falls back to "Person.name". An unknown name throws instead of returning -1.
	 */
	protected int getColumnIndex(String namePrefix, String columnName) {
		InternalDataColumnSchema column = columnsByName.get(columnName);
		if (column == null) {
			column = columnsByName.get(namePrefix + '.' + columnName);
		}
		if (column == null) {
			throw new IllegalArgumentException("This data table '" + name + "' doesn't have the column '" + columnName + "'.");
		}
		return column.getIndex();
	}

	/**
	 * The name (alias) of the data table.
	 * 
	 * @return The (alias) name for the data table.
	 */
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public int hashCode() {
		// Hash and equality cover columns, the name map, the name and the primary key;
		// dataStoreName, isAssociation and metaObjectName are left out.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((columns == null) ? 0 : columns.hashCode());
		result = prime * result
				+ ((columnsByName == null) ? 0 : columnsByName.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result
				+ ((primaryKey == null) ? 0 : primaryKey.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		InternalDataTableSchema other = (InternalDataTableSchema) obj;
		if (columns == null) {
			if (other.columns != null) {
				return false;
			}
		}
		else if (!columns.equals(other.columns)) {
			return false;
		}
		if (columnsByName == null) {
			if (other.columnsByName != null) {
				return false;
			}
		}
		else if (!columnsByName.equals(other.columnsByName)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		}
		else if (!name.equals(other.name)) {
			return false;
		}
		if (primaryKey == null) {
			if (other.primaryKey != null) {
				return false;
			}
		}
		else if (!primaryKey.equals(other.primaryKey)) {
			return false;
		}
		return true;
	}

	/**
	 * A simple String representation of a TableSchema without indentation.
	 * 
	 * @return A simple String.
	 */
	@Override
	public String toString() {
		return this.toString(0);
	}
	
	/**
	 * Unlike the table's toString, every column is written, each numbered from 1 on its own line.
	 */
	public String toString(int indentation) {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append(getTabs(indentation)).append("Data schema ");
		if (getName() != null) {
			stringBuilder.append(getName());
		}
		else {
			stringBuilder.append("(No table name)");
		}

		int i = 0;
		for (InternalDataColumnSchema column : columns) {
			stringBuilder.append(SystemUtils.LINE_SEPARATOR).append(getTabs(indentation));
			stringBuilder.append(++i).append(' ');
			stringBuilder.append(column);
		}

		return stringBuilder.toString();
	}

	/**
	 * Indentation 0 to 3 uses ready-made strings; larger values build one tab per level, and a
	 * negative value yields an empty string because the loop never runs.
	 */
	protected static String getTabs(int indentation) {
		String tabs;
	
		if (indentation == 0) {
			tabs = "";
		}
		else if (indentation == 1) {
			tabs = "\t";
		}
		else if (indentation == 2) {
			tabs = "\t\t";
		}
		else if (indentation == 3) {
			tabs = "\t\t\t";
		}
		else {
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < indentation; i++) {
				stringBuilder.append("\t");
			}
	
			tabs = stringBuilder.toString();
		}
		
		return tabs;
	}

	public final boolean isAssociation() {
		return isAssociation;
	}

	public final void setAssociation(boolean isAssociation) {
		this.isAssociation = isAssociation;
	}
	
	@Override
	public InternalDataColumnSchema getColumnSchema(int i) {
		// Throws IndexOutOfBoundsException for an index outside 0 to getColumnCount() - 1.
		return columns.get(i);
	}
	
	@Override
	public InternalDataColumnSchema getColumnSchema(String name) {
		// Returns null for an unknown or null name, unlike getColumnIndex, which throws.
		return columnsByName.get(name);				
	}
	
	public List<InternalDataColumnSchema> getColumnSchemas() {
		// Returns the backing list itself; adding to it directly skips index assignment and name
		// registration.
		return columns;
	}

	public final String getDataStoreName() {
		// Without an explicit store name, the table name (possibly null) is used.
		return dataStoreName != null ? dataStoreName : name;
	}

	public final void setDataStoreName(String name) {
		this.dataStoreName = name;
	}
	
	/**
	 * Joins the table name and each column name in index order with '&'; for example name "Person"
	 * with columns "id" and "name" gives "Person&id&name". A null table name is appended as the
	 * text "null".
	 */
	public String getUniqueId() {
		final StringBuilder result = new StringBuilder();
		
		result.append(name);
		
		final List<InternalDataColumnSchema> columns = this.columns;
		
		for (int i = 0, n = columns.size(); i != n; ++i) {
			result.append('&');
			result.append(columns.get(i).getName());				
		}
		
		return result.toString();
	}

	public Optional<String> getMetaObjectName() {
		return metaObjectName;
	}

	public void setMetaObjectName(String metaObjectName) {
		// A null argument becomes Optional.empty(), so the getter never returns null.
		this.metaObjectName = Optional.ofNullable(metaObjectName);
	}
}

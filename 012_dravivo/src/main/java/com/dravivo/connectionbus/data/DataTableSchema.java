package com.dravivo.connectionbus.data;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTableSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

/**
 * <p>
 * A DataTableSchema refers to DataColumnSchemas to fully specify a table as recognized
 * by ConnectionBus.
 * </p>
 * 
 * @see DataColumnSchema
 */
public class DataTableSchema implements IDataTableSchema {
	/**
	 * A column's index is its position in this list, starting at 0; getColumnSchema(int) and
	 * DataTable rows rely on this.
	 */
	private List<DataColumnSchema> columns = new ArrayList<DataColumnSchema>();
	private Map<String, DataColumnSchema> columnsByName = new HashMap<String, DataColumnSchema>();
	/**
	 * Given "Module.Entity.attr" as the first qualified column, the derived name is
	 * "Module.Entity", split at the last dot.
	 */
	private String name;						// The name of the table. If not given, it is taken from the prefix of a qualified column name.
	private String dataStoreName;				// The name in the data store, which is sometimes different from the expected schema structure
	/**
	 * When more than one column is marked as primary key, the last one added wins.
	 */
	private DataColumnSchema primaryKey;		// May be null
	private boolean isAssociation;
	private String metaObjectName;				// In case of ConnectionBus tables: which entity this schema represents

	/**
	 * Default constructor.
	 */
	public DataTableSchema() {
		super();
	}

	/**
	 * Constructor with the name of the table.
	 */
	public DataTableSchema(final String tableName) {
		this();
		this.name = tableName;
	}

	/**
	 * Construct a dataColumnSchema with the given name
	 * and add it to the list of dataColumnSchemas.
	 * 
	 * @param name
	 * @param isPrimaryKey
	 * @param isForeignKey
	 * @throws ConnectionBusException When the given column name already exists.
	 */
	public DataColumnSchema addColumn(final String name, final boolean isPrimaryKey, final boolean isForeignKey) throws ConnectionBusException {
		DataColumnSchema column = new DataColumnSchema(name);
		column.setPrimaryKey(isPrimaryKey);
		column.setForeignKey(isForeignKey);
		return addColumn(column);
	}

	/**
	 * Construct a dataColumnSchema with the given name
	 * and add it to the list of dataColumnSchemas. The column is not a foreignKey.
	 * 
	 * @param name
	 * @param isPrimaryKey
	 * @throws ConnectionBusException When the given column name already exists.
	 */
	public DataColumnSchema addColumn(final String name, final boolean isPrimaryKey) throws ConnectionBusException {
		DataColumnSchema column = new DataColumnSchema(name);
		column.setPrimaryKey(isPrimaryKey);
		return addColumn(column);
	}
	
	/**
	 * Construct a dataColumnSchema with the given name
	 * and add it to the list of dataColumnSchemas. The column is not a primary or foreignKey.
	 * 
	 * @param name
	 * @throws ConnectionBusException When the given column name already exists.
	 */
	public DataColumnSchema addColumn(final String name) throws ConnectionBusException {
		DataColumnSchema column = new DataColumnSchema(name);
		return addColumn(column);
	}
	
	/**
	 * Construct a dataColumnSchema with the name and information in the primitive and
	 * and add it to the list of dataColumnSchemas.
	 * 
	 * @param primitive
	 * @throws ConnectionBusException When the given column name already exists.
	 */
	public DataColumnSchema addColumn(final IMetaPrimitive primitive) throws ConnectionBusException {
		DataColumnSchema column = new DataColumnSchema(primitive.getName());
		column.setMetaPrimitive(primitive);
		return addColumn(column);
	}

	/**
	 * <p>
	 * Add the given dataColumnSchema to the list of columns. The column must be unambiguous, 
	 * meaning that its name differs from the other dataColumnSchemas already registered for 
	 * this schema.
	 * </p>
	 * <p>
	 * If this schema has no name yet, it is taken from the prefix of a qualified column name.
	 * </p>
	 * 
	 * @throws ConnectionBusException When the given column name already exists.
	 */
	public DataColumnSchema addColumn(DataColumnSchema column) throws ConnectionBusException {
		// A column whose name is null skips the name checks, but it is still appended and indexed.
		String columnName = column.getName();
		if (columnName != null) {
			// The lookup keeps the name exactly as given, unqualified or not. When the name
			// already exists, the first column keeps the entry.
			boolean exists = columnsByName.containsKey(columnName);
			if (!exists) {
				columnsByName.put(columnName, column);
			}
			// The duplicate exception is thrown whenever the name as given is already registered;
			// otherwise a name that is not yet qualified is qualified with the schema name.
			if (!exists && this.name != null && !columnName.startsWith(this.name + ".") && !columnsByName.containsKey(this.name + "." + columnName)) {
				// Qualify the column name with the table name.
				columnName = this.name + "." + columnName;
			} else if (exists) {
				StringBuilder builder = new StringBuilder();
				builder.append("The column name '").append(columnName).append("' is already present in the data table schema");
				if (this.name != null) {
					builder.append(" '").append(this.name).append('\'');
				}
				builder.append('.');
				throw new ConnectionBusException(builder.toString());
			}
			// A name without a dot leaves the schema unnamed, so a later qualified column can
			// still set it.
			if (this.name == null) {
				int separatorIndex = columnName.lastIndexOf('.');
				if (separatorIndex != -1) {
					this.name = columnName.substring(0, separatorIndex);
				}
			}
		}
		if (column.isPrimaryKey()) {
			this.primaryKey = column;
		}
		// Indexes are assigned only here, so columns must be added through addColumn and never
		// removed.
		int index = columns.size();
		column.setIndex(index);
		this.columns.add(column);
		return column;
	}

	public boolean hasColumn(String columnName) {
		return columnsByName.containsKey(columnName);
	}

	/**
	 * @return the number of columns registered to this dataTableSchema.
	 */
	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * @return the column that is the primary key of this table, or null if this table has no primary key.
	 */
	public DataColumnSchema getPrimaryKey() {
		return primaryKey;
	}
	
	/**
	 * Return the index of the column with the given name.
	 * 
	 * @param columnName
	 * @return the index of the column
	 */
	public int getColumnIndex(String columnName) {
		DataColumnSchema column = columnsByName.get(columnName);
		if (column == null) {
			throw new IllegalArgumentException("This data table '" + name + "' doesn't have the column '" + columnName + "'.");
		}
		return column.getIndex();
	}

	protected int getColumnIndex(String tableName, String columnName) {
		// Tries the name as given first, then "tableName.columnName"; for example "Order" then
		// "Shop.Order".
		DataColumnSchema column = columnsByName.get(columnName);
		if (column == null) {
			column = columnsByName.get(tableName + '.' + columnName);
		}
		if (column == null) {
			throw new IllegalArgumentException("This data table '" + name + "' doesn't have the column '" + columnName + "'.");
		}
		return column.getIndex();
	}

	/**
	 * @return the name of the table.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name of the table.
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	/**
	 * Returns the name and the columns of this schema.
	 */
	public String toString() {
		return toString(0);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Data store name, association flag and meta object name are excluded, so schemas
		// differing only in those are equal.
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
		DataTableSchema other = (DataTableSchema) obj;
		if (columns == null) {
			if (other.columns != null) {
				return false;
			}
		} else if (!columns.equals(other.columns)) {
			return false;
		}
		if (columnsByName == null) {
			if (other.columnsByName != null) {
				return false;
			}
		} else if (!columnsByName.equals(other.columnsByName)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (primaryKey == null) {
			if (other.primaryKey != null) {
				return false;
			}
		} else if (!primaryKey.equals(other.primaryKey)) {
			return false;
		}
		return true;
	}

	public String toString(int indent) {
		StringBuilder builder = new StringBuilder();
		builder.append(getTabs(indent));
		builder.append("Data schema ");
		if (getName() != null) {
			builder.append(getName());
		} else {
			builder.append("(No table name)");
		}
		
		int rowCount = 0;
		for (DataColumnSchema listColumn : this.columns) {
			builder.append(SystemUtils.LINE_SEPARATOR);
			builder.append(getTabs(indent));
			rowCount++;
			builder.append(rowCount);
			builder.append(' ');
			builder.append(listColumn);
		}
		return builder.toString();
	}
	
	/**
	 * Provide a String with the given number of tabs.
	 * @param tabCount
	 * @return a String of tabCount tabs
	 */
	protected static String getTabs(int tabCount) {
		String tabs;
		// Counts 0 to 3 return fixed strings. A negative count gives an empty string through the
		// loop.
		if (tabCount == 0) {
			tabs = "";
		} else if (tabCount == 1) {
			tabs = "\t";
		} else if (tabCount == 2) {
			tabs = "\t\t";
		} else if (tabCount == 3) {
			tabs = "\t\t\t";
		} else {
			StringBuilder builder = new StringBuilder();
			for (int count = 0; count < tabCount; count++) {
				builder.append("\t");
			}
			tabs = builder.toString();
		}
		return tabs;
	}

	public final boolean isAssociation() {
		return isAssociation;
	}

	public final void setAssociation(boolean isAssociation) {
		this.isAssociation = isAssociation;
	}

	public DataColumnSchema getColumnSchema(int columnIndex) {
		return columns.get(columnIndex);
	}
	
	public DataColumnSchema getColumnSchema(String columnName) {
		return columnsByName.get(columnName);
	}

	/**
	 * Returns the internal list itself; columns added through it get no index and no name lookup
	 * entry.
	 */
	public List<DataColumnSchema> getColumnSchemas() {
		return columns;
	}
	
	/**
	 * @return the name in the data store, which is sometimes different
	 * from the expected schema structure. If not set, getName() is returned.
	 */
	public final String getDataStoreName()
	{
		// Falls back to the table name, which may itself be null.
		return dataStoreName != null ? dataStoreName : name;
	}
	
	/**
	 * @param dataStoreName the name in the data store, which is sometimes different
	 * from the expected schema structure.
	 */
	public final void setDataStoreName(final String dataStoreName)
	{
		this.dataStoreName = dataStoreName;
	}
	
	/**
	 * Returns a key particular for this DataTableSchema consisting of
	 * the DataTableSchema's name and the names of the columns it contains.
	 * @return unique ID for this DataTableSchema
	 */
	public String getUniqueId() {
		// A schema "Shop" with columns "id" and "total" gives "Shop&id&total". A null name is
		// appended as "null".
		StringBuilder key = new StringBuilder();
		key.append(name);
		List<DataColumnSchema> dataColumnSchemas = this.columns;
		int columnCount = dataColumnSchemas.size();
		for (int i = 0; i != columnCount; i++) {
			key.append('&').append(dataColumnSchemas.get(i).getName());
		}
		return key.toString();
	}

	/**
	 * @return In case of ConnectionBus tables: which entity this schema represents
	 */
	public String getMetaObjectName() {
		return metaObjectName;
	}

	/**
	 * @param metaObjectName In case of ConnectionBus tables: which entity this schema represents
	 */
	public void setMetaObjectName(String metaObjectName) {
		this.metaObjectName = metaObjectName;
	}
	
}

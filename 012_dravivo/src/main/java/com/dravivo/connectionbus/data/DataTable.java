package com.dravivo.connectionbus.data;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

/**
 * <p>
 * Table containing rows with field values. Each row in the table
 * has the same data columns.
 * </p>
 * 
 * <p>
 * The DataTableSchema of a DataTable can be shared amongst
 * other DataTable instances.
 * </p>
 */
public class DataTable implements IDataTable {
	/**
	 * Read on every add, so changing it affects only rows added afterwards; rows already in the
	 * table keep the schema they were given.
	 */
	private boolean mustValidateSchema = true;		// If true, an added row must use the schema of this table
	protected ArrayList<DataRow> rows;				// The rows in the DataTable
	/**
	 * Keys are the values returned by getPrimaryKeyValue until mapId2GUID replaces the whole map
	 * with one keyed by Long ids. Rows whose key is null appear only in rows, never here.
	 */
	private Map<Object, DataRow> rowsOnGUID;		// Rows by primary key value, filled if there is a primary key
	private final DataTableSchema schema;			// The DataTableSchema used to decode this data table
	private List<DataRow> publicDataRowsInterface;	// Cached public interface - only used in getRows()
	private DataTable parentTable = null;
	private DataTable childTable = null;
	private String simpleAssociationName;
	private String childTableName = "";
	private boolean isHorizontalDependentTable;
	private StoreType storeType;
	private long totalRowCount;						// Total amount of rows, if set; otherwise zero
	private boolean keepConnection;					// Indicates whether the connection should be kept open
	/**
	 * Counts every row added since creation or the last clear of the getRows() view.
	 * getRowCount(), size() and isEmpty() use it, not rows.size(). Row numbers come from it, so
	 * each row's number equals its position in rows.
	 */
	private int rowCounter; 						// The row number given to the next added row
	
	/**
	 * Constructor.
	 * 
	 * @param schema
	 * @param storeType
	 */
	public DataTable(DataTableSchema schema, StoreType storeType) {
		rows = new ArrayList<DataRow>();
		rowsOnGUID = new HashMap<Object, DataRow>();
		this.schema = schema;
		this.storeType = storeType;
	}

	/**
	 * @return the schema of this table.
	 */
	public DataTableSchema getSchema() {
		return schema;
	}

	/**
	 * @return a new row for this table
	 */
	public DataRow createRow() {
		return new DataRow(schema, this);
	}
	
	/**
	 * Adds the given row to this table. If a primary key is specified, the row is
	 * also kept by its primary key value. A test on schema identity is performed only if
	 * mustValidateSchema is true. Otherwise the schema of the row is replaced by the
	 * table schema.
	 * 
	 * @param row
	 * @throws ConnectionBusRuntimeException When the dataTableSchema from the row differs from 
	 * the dataTableSchema given during the creation of the dataTable.
	 */
	public void addRow(IDataRow row) {
		if(!(row instanceof DataRow)) {
			throw new ConnectionBusRuntimeException("Only instances of DataRow can be added to DataTable, not another implementation of IDataRow.");
		}
		addRow(rows, rowsOnGUID, (DataRow) row);
	}
	
	/**
	 * The row is appended before its number is taken from rowCounter. With 3 rows present, the new
	 * row sits at index 3 and gets number 3, which keeps get(rowNr) pointing at the right row.
	 */
	private void addRow(List<DataRow> destinationRows, Map<Object, DataRow> destinationRowsOnGUID, DataRow dataRow) {
		if (dataRow == null) {
			throw new IllegalArgumentException("Given DataRow shouldn't be null.");
		}
		DataTableSchema dataRowSchema = dataRow.getSchema();
		if (mustValidateSchema) {
			// This is an identity check: an equal but separate schema instance is rejected here,
			// while addRows accepts any equal schema.
			if (dataRowSchema != schema) {
				throw new ConnectionBusRuntimeException("DataTableSchema of the given row has to be the same DataTableSchema used for this data table");
			}
		} else { 
			// Use the table's schema for this row.
			dataRow.schema = schema;
		}
		// When validation is off, the row's schema has already been overwritten in place, so the
		// caller's row object is changed even if it also belongs elsewhere.
		destinationRows.add(dataRow);
		dataRow.setRowNr(rowCounter++);
		if (schema.getPrimaryKey() != null) {
			Object primaryKeyValue = dataRow.getPrimaryKeyValue();
			// A later row with the same key replaces the earlier one in the lookup, but both stay
			// in rows.
			if (primaryKeyValue != null) {
				destinationRowsOnGUID.put(primaryKeyValue, dataRow);
			}
		}
	}
	
	/**
	 * Add all rows from the given table to this table. If this table has
	 * a primary key, duplicate rows will not be added. If not, all rows will
	 * be added unconditionally.
	 * A test on schema equality is performed only if mustValidateSchema
	 * is true. Otherwise the schema of the added rows is replaced by the table schema.
	 * 
	 * @param otherTable the table to be added to this table
	 * @throws ConnectionBusRuntimeException When the dataTableSchema of the given table differs from 
	 * the dataTableSchema given during the creation of the dataTable.
	 */
	public void addRows(DataTable otherTable) {
		if (otherTable == null) {
			throw new IllegalArgumentException("Given data table shouldn't be null.");
		}
		// Rows are moved by reference, not copied, and get this table's row numbers. The other
		// table's rows therefore no longer carry numbers that match their positions there.
		List<DataRow> otherRows = otherTable.rows;
		Map<Object, DataRow> otherRowsOnGUID = otherTable.rowsOnGUID;
		if (mustValidateSchema) {
			// Uses equals, which ignores the data store name, association flag and meta object
			// name of the schemas.
			if (!otherTable.getSchema().equals(getSchema())) {
				throw new ConnectionBusRuntimeException("DataTableSchema of the given data table has to be the same DataTableSchema used for this data table");
			}
			if (schema.getPrimaryKey() != null) {
				// Rows are taken in the other table's row order. Rows with a null key are added;
				// a keyed row is skipped when its key is already present here.
				addKeyedRows(otherRows, otherRowsOnGUID, false);
			} else {
				for (DataRow otherRow : otherRows) {
					otherRow.setRowNr(rowCounter++);
				}
				rows.addAll(otherRows);
				// Copies whatever key entries the other table holds, even though this branch only
				// runs when this schema has no primary key.
				rowsOnGUID.putAll(otherRowsOnGUID);
			}
		} else { 
			// Use the table's schema for the added rows.
			DataTableSchema tableSchema = schema;
			if (schema.getPrimaryKey() != null) {
				addKeyedRows(otherRows, otherRowsOnGUID, true);
			} else {
				for (DataRow otherRow : otherRows) {
					otherRow.schema = tableSchema;
					otherRow.setRowNr(rowCounter++);
				}
				rows.addAll(otherRows);
				rowsOnGUID.putAll(otherRowsOnGUID);
			}
		}
	}

	private void addKeyedRows(List<DataRow> otherRows, Map<Object, DataRow> otherRowsOnGUID, boolean useTableSchema) {
		Map<DataRow, Object> keysOfOtherRows = new IdentityHashMap<DataRow, Object>();
		for (Map.Entry<Object, DataRow> otherGUIDEntry : otherRowsOnGUID.entrySet()) {
			keysOfOtherRows.put(otherGUIDEntry.getValue(), otherGUIDEntry.getKey());
		}
		for (DataRow otherRow : otherRows) {
			Object key = keysOfOtherRows.get(otherRow);
			boolean add = (key != null) ? !rowsOnGUID.containsKey(key) : otherRow.getPrimaryKeyValue() == null;
			if (add) {
				if (useTableSchema) {
					otherRow.schema = schema;
				}
				otherRow.setRowNr(rowCounter++);
				rows.add(otherRow);
				if (key != null) {
					rowsOnGUID.put(key, otherRow);
				}
			}
		}
	}

	/**
	 * @param id
	 * @return the row with the given id, or null if there was no such id in this table.
	 */
	public DataRow getRowOnPrimaryKey(Object id) {
		// After mapId2GUID the keys are Long values, so an IDravivoIdentifier passed here will not
		// match.
		return rowsOnGUID.get(id);
	}

	/**
	 * Return how many rows have been added to this table since it was
	 * created or last cleared.
	 */
	public int getRowCount() {
		// Keeps counting rows that were moved to another table or replaced in the lookup.
		return rowCounter;
	}

	DataRow get(int rowNr) {
		return rows.get(rowNr);
	}
	
	/**
	 * Return a view of this DataTable as a list of rows. This list cannot be modified,
	 * except for clearing it.
	 * 
	 * @return a List containing all rows that are currently in this DataTable
	 */
	public List<DataRow> getRows() {
		if (publicDataRowsInterface == null) {
			publicDataRowsInterface = new List<DataRow>() {

				public boolean add(DataRow row) {
					throw new UnsupportedOperationException();
				}

				public void add(int index, DataRow row) {
					throw new UnsupportedOperationException();
				}

				public boolean addAll(Collection<? extends DataRow> collection) {
					throw new UnsupportedOperationException();
				}

				public boolean addAll(int index,
						Collection<? extends DataRow> collection) {
					throw new UnsupportedOperationException();
				}

				// Clearing is the only allowed change. It also resets the row counter so that
				// numbering restarts at 0.
				public void clear() {
					DataTable.this.rows.clear();
					DataTable.this.rowsOnGUID.clear();
					DataTable.this.rowCounter = 0;
				}

				public boolean contains(Object object) {
					return DataTable.this.rows.contains(object);
				}

				public boolean containsAll(Collection<?> collection) {
					return DataTable.this.rows.containsAll(collection);
				}

				public DataRow get(int index) {
					return DataTable.this.get(index);
				}

				public int indexOf(Object object) {
					return DataTable.this.rows.indexOf(object);
				}

				public boolean isEmpty() {
					return DataTable.this.getRowCount() == 0;
				}

				public Iterator<DataRow> iterator() {
					return new Iterator<DataRow>() {
						Iterator<IDataRow> mainIterator = DataTable.this.iterator(); 
						
						public boolean hasNext() {
							return mainIterator.hasNext();
						}

						public DataRow next() {
							return (DataRow) mainIterator.next();
						}

						// Delegates to DataTable.iterator(), whose remove always throws.
						public void remove() {
							mainIterator.remove();
						}
					};
				}

				public int lastIndexOf(Object object) {
					return DataTable.this.rows.lastIndexOf(object);
				}

				public ListIterator<DataRow> listIterator() {
					return listIterator(0);
				}

				public ListIterator<DataRow> listIterator(int index) {
					return new ReadOnlyListIterator<DataRow>(rows, index);
				}

				public boolean remove(Object object) {
					throw new UnsupportedOperationException();
				}

				public DataRow remove(int index) {
					throw new UnsupportedOperationException();
				}

				public boolean removeAll(Collection<?> collection) {
					throw new UnsupportedOperationException();
				}

				public boolean retainAll(Collection<?> collection) {
					throw new UnsupportedOperationException();
				}

				public DataRow set(int index, DataRow row) {
					throw new UnsupportedOperationException();
				}

				public int size() {
					return DataTable.this.getRowCount();
				}

				public List<DataRow> subList(int start, int end) {
					return Collections.unmodifiableList(DataTable.this.rows.subList(start, end));
				}

				public Object[] toArray() {
					return DataTable.this.rows.toArray();
				}

				public <T> T[] toArray(T[] array) {
					return DataTable.this.rows.toArray(array);
				}
			};
		}
		return publicDataRowsInterface;
	}
	
	/**
	 * Set a parent table to this table. This way a table can be part
	 * of a chain of tables.
	 * 
	 * @param parentTable
	 */
	public void setParent(DataTable parentTable){
		this.parentTable = parentTable;
	}
	
	/**
	 * Get the parent of this table. This way a table can be part
	 * of a chain of tables. 
	 * 
	 * @return parent table
	 */
	public DataTable getParent(){
		return this.parentTable;
	}
	
	/**
	 * Set a child table to this table. This way a table can be part
	 * of a chain of tables.
	 * 
	 * @param childTable
	 */
	public void setChild(DataTable childTable){
		this.childTable = childTable;
	}
	
	/**
	 * Get the child of this table. This way a table can be part
	 * of a chain of tables. 
	 * 
	 * @return child table
	 */
	public DataTable getChild(){
		return this.childTable;
	}
	
	/**
	 * Set the name of the childtable.
	 * @param childTableName
	 */
	public void setChildTableName(String childTableName) {
		this.childTableName = childTableName;
	}
	
	/**
	 * Get the name of the childtable.
	 * @return childTableName
	 */
	public String getChildTableName() {
		return this.childTableName;
	}
	
	/**
	 * <p>
	 * For all primary key columns replace the numeric 
	 * Id's with the associated GUID instances, and rebuild the
	 * lookup of rows by primary key using these GUID's.
	 * </p>
	 * 
	 * @throws ConnectionBusRuntimeException In case a value in the 
	 * relevant fields is neither a number nor an identifier.
	 */
	public void mapId2GUID(ICore core) {
		// Only the column returned by getPrimaryKey feeds the new lookup. If several columns are
		// flagged as primary key, that is the last one added, yet all of them are converted below.
		DataColumnSchema pkColumn = schema.getPrimaryKey();
		if (pkColumn != null) {
			Map<Object, DataRow> newMap = new HashMap<Object, DataRow>();
			for (DataColumnSchema column : getSchema().getColumnSchemas()) {
				if (!column.isPrimaryKey()) {
					continue;
				}
				final int index = column.getIndex();
				for (DataRow row : rows) {
					IDravivoIdentifier gid = null;
					Object value = row.getValue(null, index);
					// Numbers are replaced in the row itself. If an unknown value type throws
					// later, the rows already converted stay converted while the old lookup
					// remains in place.
					if (value instanceof Number) {
						gid = core.createDravivoIdentifier(((Number) value).longValue());
						row.setValue(index, gid);
					} else if (value instanceof IDravivoIdentifier) {
						gid = (IDravivoIdentifier) value;
					} else if (value != null) {
						throw new ConnectionBusRuntimeException("Converting data store id's to GUID's failed. Value is of unknown type: " + value);
					}
					if (gid != null) {
						// Keyed by gid.toLong(), so lookups after this call must use a Long. Rows
						// with a null key value are left out of the lookup.
						if (pkColumn.getIndex() == column.getIndex()) {
							newMap.put(gid.toLong(), row);
						}
					}
				}
			}
			// The map is swapped only after every row has converted, so rows added by addRow go
			// into the new map from here on.
			rowsOnGUID = newMap;
		}
	}

	/**
	 * For the owner and changedBy columns and all foreign key columns with a
	 * reference to meta data, replace the numeric Id's with the associated
	 * GUID instances.
	 */
	public void mapOtherGUIDs(ICore core) {
		for (DataColumnSchema column : getSchema().getColumnSchemas()) {
			// Names must match exactly, including the "System." prefix. A foreign key column is
			// converted only when it names a meta object.
			if ("System.owner".equals(column.getName())) {
				mapOtherGUIDColumn(core, column);
			} else if ("System.changedBy".equals(column.getName())) {
				mapOtherGUIDColumn(core, column);
			} else if (column.isForeignKey() && column.getMetaObjectName() != null) {
				mapOtherGUIDColumn(core, column);
			}
		}
	}

	/**
	 * Replace the Numeric Id's of the given column with GUIDs for every
	 * row in this datatable. Other values are left as they are.
	 * 
	 * @param core
	 * @param column
	 */
	private void mapOtherGUIDColumn(ICore core, DataColumnSchema column) {
		boolean valueTypeChecked = false;
		for (DataRow row : rows) {
			Object value = row.getValue(null, column);
			if(value == null) {
				continue;
			}
			// Unlike mapId2GUID, non-numeric values are left unchanged instead of causing an
			// exception.
			if (value instanceof Number) {
				if (!valueTypeChecked) {
					valueTypeChecked = true;
				}
				row.setValue(column, core.createDravivoIdentifier(((Number) value).longValue()));
			}
		}
	}
	
	@Override
	public String toString() {
		return toString(0);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Covers the rows, the lookup, the linked child table and the parent table's schema, so the
		// hash changes whenever rows are added or cleared. Store type, counts and flags are not included.
		result = prime * result + ((childTable == null) ? 0 : childTable.hashCode());
		result = prime * result + ((childTableName == null) ? 0 : childTableName.hashCode());
		result = prime * result + ((parentTable == null || parentTable.schema == null) ? 0 : parentTable.schema.hashCode());
		result = prime * result + ((rows == null) ? 0 : rows.hashCode());
		result = prime * result + ((rowsOnGUID == null) ? 0 : rowsOnGUID.hashCode());
		result = prime * result + ((schema == null) ? 0 : schema.hashCode());
		result = prime * result + ((simpleAssociationName == null) ? 0 : simpleAssociationName.hashCode());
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
		DataTable other = (DataTable) obj;
		if (childTable == null) {
			if (other.childTable != null) {
				return false;
			}
		} else if (!childTable.equals(other.childTable)) {
			return false;
		}
		if (childTableName == null) {
			if (other.childTableName != null) {
				return false;
			}
		} else if (!childTableName.equals(other.childTableName)) {
			return false;
		}
		if (parentTable == null) {
			if (other.parentTable != null) {
				return false;
			}
		} else if (other.parentTable == null || (parentTable.schema == null ? other.parentTable.schema != null : !parentTable.schema.equals(other.parentTable.schema))) {
			return false;
		}
		if (rows == null) {
			if (other.rows != null) {
				return false;
			}
		} else if (!rows.equals(other.rows)) {
			return false;
		}
		if (rowsOnGUID == null) {
			if (other.rowsOnGUID != null) {
				return false;
			}
		} else if (!rowsOnGUID.equals(other.rowsOnGUID)) {
			return false;
		}
		if (schema == null) {
			if (other.schema != null) {
				return false;
			}
		} else if (!schema.equals(other.schema)) {
			return false;
		}
		if (simpleAssociationName == null) {
			if (other.simpleAssociationName != null) {
				return false;
			}
		} else if (!simpleAssociationName.equals(other.simpleAssociationName)) {
			return false;
		}
		return true;
	}

	public String toString(int indent) {
		StringBuilder builder = new StringBuilder();
		builder.append("Data table ").append(schema.getName());
		builder.append(" (").append(rows.size());
		// A total row count of zero means it was not set, so it is not printed.
		if (getTotalRowCount() > 0) {
			builder.append(" from ").append(getTotalRowCount());
		}
		builder.append(" row(s))").append(SystemUtils.LINE_SEPARATOR);
		writeSchemaData(indent, builder);
		builder.append(SystemUtils.LINE_SEPARATOR);
		
		// Iterate over a copy of the rows; at most 4 rows are written
		int rowCount = 0;
		// Writes at most 4 rows. With 10 rows the output ends with "6 rows left. Total 10 rows."
		for (DataRow row : new ArrayList<DataRow>(rows)) {
			builder.append(SystemUtils.LINE_SEPARATOR);
			builder.append(DataTableSchema.getTabs(indent));
			builder.append("Row ");
			rowCount++;
			builder.append(rowCount);
			builder.append(':');
			builder.append(SystemUtils.LINE_SEPARATOR);
			builder.append(row.toString(indent));
			if (rowCount == 4) {
				if (rows.size() > rowCount) {
					int total = rows.size();
					builder.append(SystemUtils.LINE_SEPARATOR);
					builder.append(DataTableSchema.getTabs(indent));
					builder.append(total - rowCount);
					builder.append(" rows left. Total ");
					builder.append(total);
					builder.append(" rows.");
				}
				break;
			}
		}
		return builder.toString();
	}

	private void writeSchemaData(int indent, StringBuilder builder) {
		builder.append(DataTableSchema.getTabs(indent));
		builder.append("Column names: ");
		int rowCount = 0;
		for (DataColumnSchema column : schema.getColumnSchemas()) {
			builder.append(SystemUtils.LINE_SEPARATOR);
			builder.append(DataTableSchema.getTabs(indent));
			rowCount++;
			builder.append(rowCount);
			builder.append(' ');
			builder.append(column);
		}
	}

	public Iterator<IDataRow> iterator() {
		return new Iterator<IDataRow>() {
			Iterator<DataRow> mainIterator = rows.iterator(); 
			
			public boolean hasNext() {
				return mainIterator.hasNext();
			}

			public DataRow next() {
				return mainIterator.next();
			}

			// Rows can only be removed by clearing the getRows() view.
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public final boolean isHorizontalDependentTable() {
		return isHorizontalDependentTable;
	}

	public final void setHorizontalDependentTable(
			boolean isHorizontalDependentTable) {
		this.isHorizontalDependentTable = isHorizontalDependentTable;
	}

	public StoreType getStoreType() {
		return storeType;
	}

	public void setStoreType(StoreType storeType) {
		this.storeType = storeType;
	}

	/**
	 * Stays zero unless setTotalRowCount is called; addRow and addRows do not change it.
	 */
	public long getTotalRowCount() {
		return totalRowCount;
	}

	public void setTotalRowCount(long totalRowCount) {
		this.totalRowCount = totalRowCount;
	}

	public boolean mustKeepConnection() {
		return keepConnection;
	}

	public void setKeepConnection(boolean keepConnection) {
		this.keepConnection = keepConnection;
	}

	public void setMustValidateSchema(boolean mustValidateSchema) {
		this.mustValidateSchema = mustValidateSchema;
	}

	public final String getSimpleAssociationName() {
		return simpleAssociationName;
	}

	public final void setSimpleAssociationName(String simpleAssociationName) {
		this.simpleAssociationName = simpleAssociationName;
	}

}

package com.dravivo.connectionbus.data;

import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.StoreType;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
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
 * The DataTable is a data structure to transfer data. The table consists of {@link InternalDataRow InternalDataRows} and an {@link InternalDataTableSchema}.
 */
public class InternalDataTable implements DataTable 
{
	/** 
	 * By default, the adding of a row ({@link #addRow(InternalDataRow)}, and the adding of rows 
	 * from other data tables ({@link #addRows(InternalDataTable)}), requires this data table
	 * to have the same schema as the other row or data table.
	 * 
	 * However, in borderline cases it might be faster to check the validity of this requirement yourself, and
	 * hence be able to switch off this validation by using {@link #setMustValidateSchema(boolean)}.
	 */
	private boolean mustValidateSchema = true;
	
	/**
	 * List with rows  actual values.
	 */
	protected ArrayList<InternalDataRow> rows;
	/**
	 * Maps a row's primary key value to that row. Entries exist only when the schema has a primary
	 * key and the row's key value is non-null. A later row with the same key replaces the earlier
	 * entry here, while both rows stay in the list.
	 */
	private Map<Object, InternalDataRow> rowsOnGuid;
	private final InternalDataTableSchema schema;

	/* Read-only list view on the rows, created lazily by getRows(). */
	private List<InternalDataRow> publicDataRowsInterface;
	
	private InternalDataTable parentTable = null;
	private InternalDataTable childTable = null;
	private String simpleAssociationName;
	private String childTableName = "";
	private boolean isHorizontalDependentTable;
	
	private StoreType storeType;
	private long totalRowCount;
	private boolean keepConnection;
	
	/**
	 * Unique index number for each row.
	 */
	private int rowCounter;
	
	/**
	 * Create a new data table with the given schema and store type.
	 * 
	 * @param schema The schema to use for this table.
	 */
	public InternalDataTable(InternalDataTableSchema schema, StoreType storeType) {
		rows = new ArrayList<InternalDataRow>();
		rowsOnGuid = new HashMap<Object, InternalDataRow>();

		this.schema = schema;
		this.storeType = storeType;
	}

	/**
	 * 
	 * @return Schema which describes the contents of the data table.
	 */
	@Override
	public InternalDataTableSchema getSchema() {
		return schema;
	}
	
	/**
	 * Create a new dynamic data row with the current schema.
	 * 
	 * @return A new data row with the current schema.
	 */
	public InternalDataRow createRow() {
		return new InternalDataRow(schema, this);
	}
	
	/**
	 * Add an existing data row to this data table. 
	 * Unless schema validation is switched off, this data table must use the same DataTableSchema as the DataRow.
	 * 
	 * Use createRow() to create a row if you can not ensure yourself that
	 * the DataRow uses the same DataTableSchema!!!
	 * 
	 * @param row The dynamic data row to add to this data table.
	 */
	public void addRow(InternalDataRow row) {
		// instanceof is false for null, so a null row is rejected here with this exception rather
		// than by the null check of the private overload.
		if (!(row instanceof InternalDataRow)) {
			throw new ConnectionBusRuntimeException("Only instances of DataRow can be added to DataTable, not another implementation of IDataRow.");
		}
		addRow(rows, rowsOnGuid, row);
	}
	
	private void addRow(List<InternalDataRow> list, Map<Object, InternalDataRow> rowsOnGuid, InternalDataRow row) {
		if (row == null) {
			throw new IllegalArgumentException("Given DataRow shouldn't be null.");
		}
		
		InternalDataTableSchema rowSchema = row.getSchema();
		
		// addRow demands the very same schema instance, while addRows accepts an equal one.
		if (mustValidateSchema) {
			if (rowSchema != schema) {
				throw new ConnectionBusRuntimeException("DataTableSchema of the given row has to be the same DataTableSchema used for this data table");
			}
		}
		else {
			// With validation off, the row object itself is rebound to this table's schema, which
			// every other holder of the row also sees.
			row.schema = schema;
		}
		
		list.add(row);
		// Numbers come from rowCounter, so rows are numbered 0, 1, 2 … in the order added. They
		// are not reused until clear() on the getRows() view resets the counter.
		row.setRowNr(rowCounter++);
	
		if ( schema.getPrimaryKey() != null ) {//register GUID
			Object value = row.getPrimaryKeyValue();
			if (value != null) {
				rowsOnGuid.put(value, row);
			}
		}
	}
	
	/**
	 * Add rows from an existing data table to this data table.
	 * Unless schema validation is switched off, both data tables need to have the same schema.
	 * 
	 * @param table The data table the data rows are from.
	 */
	public void addRows(InternalDataTable table) {
		if (table == null) {
			throw new IllegalArgumentException("Given data table shouldn't be null.");
		}

		// Make local references
		List<InternalDataRow> incomingRows = table.rows;
		Map<Object, InternalDataRow> incomingRowsOnGuid = table.rowsOnGuid;
		
		if (mustValidateSchema) {
			// Unlike addRow, an equal schema is enough here; it need not be the same instance.
			if (!table.getSchema().equals(getSchema())) {
				throw new ConnectionBusRuntimeException("DataTableSchema of the given data table has to be the same DataTableSchema used for this data table");
			}
			// With a primary key, rows are taken in the other table's row order. Rows with a null
			// key are added; a keyed row is skipped when its key is already present here.
			if (schema.getPrimaryKey() != null) {//register GUID
				addKeyedRows(incomingRows, incomingRowsOnGuid, false);
			}
			else {
				// Numbers are set before the bulk add, and the rows keep the other table's order.
				for (InternalDataRow row : incomingRows) {
					row.setRowNr(rowCounter++);
				}				
				rows.addAll(incomingRows);
				rowsOnGuid.putAll(incomingRowsOnGuid);
			}
		}
		else {
			InternalDataTableSchema thisSchema = schema;
			// Same key handling as the validated branch, but each row taken is also rebound to
			// this schema.
			if (schema.getPrimaryKey() != null) {//register GUID
				addKeyedRows(incomingRows, incomingRowsOnGuid, true);
			} 
			else {
				for (InternalDataRow row : incomingRows) {
					row.schema = thisSchema;
					row.setRowNr(rowCounter++);
				}
				rows.addAll(incomingRows);
				rowsOnGuid.putAll(incomingRowsOnGuid);
			}
		}		
	}

	private void addKeyedRows(List<InternalDataRow> incomingRows, Map<Object, InternalDataRow> incomingRowsOnGuid, boolean useTableSchema) {
		Map<InternalDataRow, Object> keysOfIncomingRows = new IdentityHashMap<InternalDataRow, Object>();
		for (Map.Entry<Object, InternalDataRow> entry : incomingRowsOnGuid.entrySet()) {
			keysOfIncomingRows.put(entry.getValue(), entry.getKey());
		}
		for (InternalDataRow row : incomingRows) {
			Object key = keysOfIncomingRows.get(row);
			boolean add = (key != null) ? !rowsOnGuid.containsKey(key) : row.getPrimaryKeyValue() == null;
			if (add) {
				if (useTableSchema) {
					row.schema = schema;
				}
				// The same row objects are added, so renumbering them also changes the numbers
				// seen through the other table.
				row.setRowNr(rowCounter++);
				rows.add(row);
				if (key != null) {
					rowsOnGuid.put(key, row);
				}
			}
		}
	}
	
	/**
	 * @param primaryKeyId The object ID of the row to get from the data table.
	 * @return The row with the given ID or <code>null</code> if there is no row with that ID in the table.
	 */
	public InternalDataRow getRowOnPrimaryKey(Object primaryKeyId) {
		// The key must match the stored type exactly: after mapId2Guid the keys are Long values
		// from toLong(), so an Integer 42 finds nothing.
		return rowsOnGuid.get(primaryKeyId);
	}
	
	/**
	 * The amount of rows in this table.
	 * 
	 * @return The amount of rows in this table.
	 */
	@Override
	public int getRowCount() {
		// rowCounter grows with each added row and is reset by clear(), so it tracks rows.size()
		// as long as rows change only through these paths.
		return rowCounter;
	}
	
	/**
	 * A row indexed based.
	 * @param index The 0-based index of the row to get in this table.
	 * 
	 * @return The row with the index or an exception when out of bounds.
	 */
	InternalDataRow get(int index) {
		return rows.get(index);
	}
	
	@Override
	public List<InternalDataRow> getRows() {
		if (publicDataRowsInterface == null) {
			// The view blocks additions and removals. clear() is its one mutator and resets the
			// key map and counter together with the rows, keeping getRowCount() consistent.
			publicDataRowsInterface = new List<InternalDataRow>() {
				@Override
				public boolean add(InternalDataRow e) {
					throw new UnsupportedOperationException();
				}
				@Override
				public void add(int index, InternalDataRow e) {
					throw new UnsupportedOperationException();
				}
				@Override
				public boolean addAll(Collection<? extends InternalDataRow> c) {
					throw new UnsupportedOperationException();
				}
				@Override
				public boolean addAll(int index, Collection<? extends InternalDataRow> c) {
					throw new UnsupportedOperationException();
				}
				@Override
				public void clear() {
					rows.clear();
					rowsOnGuid.clear();
					rowCounter = 0;
				}
				@Override
				public boolean contains(Object arg0) {
					return rows.contains(arg0);
				}
				@Override
				public boolean containsAll(Collection<?> arg0) {
					return rows.containsAll(arg0);
				}
				@Override
				public InternalDataRow get(int index) {
					return InternalDataTable.this.get(index);
				}
				@Override
				public int indexOf(Object arg0) {
					return rows.indexOf(arg0);
				}
				@Override
				public boolean isEmpty() {
					return getRowCount() == 0;
				}
				@Override
				public Iterator<InternalDataRow> iterator() {
					return new Iterator<InternalDataRow>() {
						// Delegates to iterator(), whose remove() throws, so removal through this
						// view fails too.
						Iterator<IDataRow> mainIterator = InternalDataTable.this.iterator();
						@Override
						public boolean hasNext() {
							return mainIterator.hasNext();
						}
						@Override
						public InternalDataRow next() {
							return (InternalDataRow) mainIterator.next();
						}
						@Override
						public void remove() {
							mainIterator.remove();
						}
					};
				}
				@Override
				public int lastIndexOf(Object o) {
					return rows.lastIndexOf(o);
				}
				@Override
				public ListIterator<InternalDataRow> listIterator() {
					return listIterator(0);
				}
				@Override
				public ListIterator<InternalDataRow> listIterator(int index) {
					return new ReadOnlyListIterator<InternalDataRow>(rows, index);
				}

				@Override
				public boolean remove(Object o) {
					throw new UnsupportedOperationException();
				}

				@Override
				public InternalDataRow remove(int index) {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean removeAll(Collection<?> c) {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean retainAll(Collection<?> c) {
					throw new UnsupportedOperationException();
				}

				@Override
				public InternalDataRow set(int index, InternalDataRow element) {
					throw new UnsupportedOperationException();
				}

				@Override
				public int size() {
					return getRowCount();
				}

				@Override
				public List<InternalDataRow> subList(int fromIndex, int toIndex) {
					return Collections.unmodifiableList(rows.subList(fromIndex, toIndex));
				}

				@Override
				public Object[] toArray() {
					return rows.toArray();
				}

				@Override
				public <T> T[] toArray(T[] a) {
					return rows.toArray(a);
				}
					
			};
		}
		return publicDataRowsInterface;
	}
	
	public void setParent(InternalDataTable parentTable) {
		this.parentTable = parentTable;
	}
	
	public InternalDataTable getParent() {
		return parentTable;
	}
	
	public void setChild(InternalDataTable childTable) {
		this.childTable = childTable;
	}
	
	public InternalDataTable getChild() {
		return childTable;
	}
	
	public void setChildTableName(String name) {
		childTableName = name;
	}
	
	public String getChildTableName() {
		return childTableName;
	}
	
	/**
	 * Map primary keys that are expressed in the database as an id to a GUID. 
	 * Use the core to create GUIDs.
	 * 
	 * @param core The core used to create the identifiers.
	 */
	public void mapId2Guid(ICore core) {
		InternalDataColumnSchema primaryKey = schema.getPrimaryKey();
		
		if (primaryKey != null) {
			// A fresh map is built and swapped in only after all rows are done. If an unknown
			// value type throws, the old map stays, but values already converted in earlier rows
			// remain converted.
			Map<Object, InternalDataRow> rowsOnGuid = new HashMap<Object, InternalDataRow>();
			
			// Every primary-key column is converted, but only the column held by
			// schema.getPrimaryKey() supplies map keys.
			for (InternalDataColumnSchema column : getSchema().getColumnSchemas()) {
				if (column.isPrimaryKey()) {
					final int index = column.getIndex();
					for (InternalDataRow row : rows) {
						IDravivoIdentifier guid = null;
						Object value = row.getValue(null, index);
						// Example: a stored id 42 (Integer or Long) becomes
						// createDravivoIdentifier(42L) and is keyed as 42L.
						if (value instanceof Number) {
							guid = core.createDravivoIdentifier(((Number)value).longValue());
							row.setValue(index, guid);
						}
						else if (value instanceof IDravivoIdentifier) {
							guid = ((IDravivoIdentifier)value);
						}
						else if (value != null) {
							throw new ConnectionBusRuntimeException("Converting data store id's to GUID's failed. Value is of unknown type: " + value);
						}
						// Rows whose key is null are left out of the new map.
						if (guid != null && primaryKey.getIndex() == column.getIndex()) {
							rowsOnGuid.put(guid.toLong(), row);
						}
					}
				}
			}
			this.rowsOnGuid = rowsOnGuid;
		}
	}
	
	/**
	 * Map reference guids that are expressed in the database as an id to a GUID. 
	 * Use the core to create GUIDs.
	 * 
	 * @param core The core used to create the identifiers.
	 */
	public void mapOtherGuids(ICore core) {
		// Converts the owner and changedBy system columns and the foreign keys tied to a meta
		// object; all other columns keep their raw values.
		for (InternalDataColumnSchema column : getSchema().getColumnSchemas()) {
			if( "System.owner".equals(column.getName())) {
				mapOtherGuidColumn(core, column);
			}
			else if ("System.changedBy".equals(column.getName())) {
				mapOtherGuidColumn(core, column);
			}
			else if (column.isForeignKey() && column.getMetaObjectName() != null) {
				mapOtherGuidColumn(core, column);
			}
		}
	}

	private void mapOtherGuidColumn(ICore core, InternalDataColumnSchema column) {
		boolean mapped = false;
		for (InternalDataRow row : rows) {
			Object value = row.getValue(null, column);
			// Only Number values are converted. Identifiers already in place and other types are
			// left as they are, without the error mapId2Guid raises.
			if (value != null && value instanceof Number) {
				if (!mapped) {
					mapped = true;
				}
				long longValue = ((Number)value).longValue();
				
				IDravivoIdentifier guid = core.createDravivoIdentifier(longValue);
				row.setValue(column, guid);
			}
		}	
	}
	
	/**
	 * Equality and hash cover the parent table (by identity) and child table, rows, key map, schema and names.
	 * storeType, row counts, keepConnection and the horizontal and validation flags are left out.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((childTable == null) ? 0 : childTable.hashCode());
		result = prime * result
				+ ((childTableName == null) ? 0 : childTableName.hashCode());
		result = prime * result
				+ ((parentTable == null) ? 0 : System.identityHashCode(parentTable));
		result = prime * result + ((rows == null) ? 0 : rows.hashCode());
		result = prime * result
				+ ((rowsOnGuid == null) ? 0 : rowsOnGuid.hashCode());
		result = prime * result + ((schema == null) ? 0 : schema.hashCode());
		result = prime
				* result
				+ ((simpleAssociationName == null) ? 0 : simpleAssociationName
						.hashCode());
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
		InternalDataTable other = (InternalDataTable) obj;
		if (childTable == null) {
			if (other.childTable != null) {
				return false;
			}
		}
		else if (!childTable.equals(other.childTable)) {
			return false;
		}
		if (childTableName == null) {
			if (other.childTableName != null) {
				return false;
			}
		}
		else if (!childTableName.equals(other.childTableName)) {
			return false;
		}
		if (parentTable == null) {
			if (other.parentTable != null) {
				return false;
			}
		}
		else if (parentTable != other.parentTable) {
			return false;
		}
		if (rows == null) {
			if (other.rows != null) {
				return false;
			}
		}
		else if (!rows.equals(other.rows)) {
			return false;
		}
		if (rowsOnGuid == null) {
			if (other.rowsOnGuid != null) {
				return false;
			}
		}
		else if (!rowsOnGuid.equals(other.rowsOnGuid)) {
			return false;
		}
		if (schema == null) {
			if (other.schema != null) {
				return false;
			}
		}
		else if (!schema.equals(other.schema)) {
			return false;
		}
		if (simpleAssociationName == null) {
			if (other.simpleAssociationName != null) {
				return false;
			}
		}
		else if (!simpleAssociationName.equals(other.simpleAssociationName)) {
			return false;
		}
		return true;
	}

	
	/**
	 * A simple String representation of the contents of a Table without indentation. The schema data and some row data is included.
	 * 
	 * @return A simple String with some table contents.
	 */
	@Override
	public String toString() {
		return this.toString(0);
	}
	
	public String toString(int indentation) {
		StringBuilder builder = new StringBuilder();
		
		builder.append("Data table ").append(schema.getName());
		builder.append(" (").append(rows.size());
		// The store's total appears only when set above zero, e.g. "(4 from 120 row(s))".
		if(getTotalRowCount() > 0) {
			builder.append(" from ").append(getTotalRowCount());
		}
		builder.append(" row(s))").append(SystemUtils.LINE_SEPARATOR);
		writeSchemaData(indentation, builder);
		builder.append(SystemUtils.LINE_SEPARATOR);
		int rowNr = 0;
		
		//fill
		List<InternalDataRow> tempRows = new ArrayList<InternalDataRow>(this.rows);
		
		// Only the first four rows are written out
		for (InternalDataRow tempRow : tempRows) {
			builder.append(SystemUtils.LINE_SEPARATOR);
			
			builder.append(InternalDataTableSchema.getTabs(indentation));
			
			builder.append("Row ").append(++rowNr).append(':').append(SystemUtils.LINE_SEPARATOR);
			
			builder.append(tempRow.toString(indentation));
			
			// At most four rows are written. With 10 rows the text ends with "6 rows left. Total
			// 10 rows."
			if(rowNr == 4) {
				if(this.rows.size() > rowNr) {
					int totalRows = this.rows.size();
					builder.append(SystemUtils.LINE_SEPARATOR);
					builder.append(InternalDataTableSchema.getTabs(indentation)).append(totalRows - rowNr).append(" rows left. Total ").append(totalRows).append(" rows.");
				}
				break;
			}
		}
		return builder.toString();
	}

	private void writeSchemaData(int indentation, StringBuilder builder) {
		builder.append(InternalDataTableSchema.getTabs(indentation)).append("Column names: ");
		int i = 0;
		for (InternalDataColumnSchema column : schema.getColumnSchemas()) {
			builder.append(SystemUtils.LINE_SEPARATOR);
			builder.append(InternalDataTableSchema.getTabs(indentation));
			builder.append(++i).append(' ').append(column);
		}
	}
	
	public Iterator<IDataRow> iterator() {
		// The raw type lets an iterator over InternalDataRow be returned as Iterator<IDataRow>
		// without copying the rows.
		@SuppressWarnings("rawtypes")
		Iterator result = new Iterator() {
			Iterator<InternalDataRow> mainIterator = rows.iterator();
			
			@Override
			public boolean hasNext() {
				return mainIterator.hasNext();
			}

			@Override
			public InternalDataRow next() {
				return mainIterator.next();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
			
		};
		return result;
	}

	public final boolean isHorizontalDependentTable() {
		return isHorizontalDependentTable;
	}

	public final void setHorizontalDependentTable(boolean isHorizontalOptimalizedTable) {
		this.isHorizontalDependentTable = isHorizontalOptimalizedTable;
	}

	public StoreType getStoreType() {
		return storeType;
	}

	public void setStoreType(StoreType storeType) {
		this.storeType = storeType;
	}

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

	/**
	 * By default, the adding of a row ({@link #addRow(InternalDataRow)}, and the adding of rows 
	 * from other data tables ({@link #addRows(InternalDataTable)}), requires this data table
	 * to have the same schema as the other row or data table.
	 * If this check is switched off, the schema of this data table will be enforced onto the other.
	 *  
	 * <p> 
	 * However, in borderline cases it might be faster to check the validity of this requirement yourself, and
	 * hence be able to switch off this validation by using this method.
	 * <p>
	 * Only change this setting after you have read the above and know what you are doing!
	 *  
	 * By default, this behavior is turned ON.
	 * 
	 * @param check Indicate whether the schema of the other data rows/table must match
	 * 				this data table when adding is requested.
	 */
	public void setMustValidateSchema(boolean check) {
		this.mustValidateSchema = check;
	}

	public final String getSimpleAssociationName() {
		return simpleAssociationName;
	}

	public final void setSimpleAssociationName(String associationName) {
		this.simpleAssociationName = associationName;
	}
}

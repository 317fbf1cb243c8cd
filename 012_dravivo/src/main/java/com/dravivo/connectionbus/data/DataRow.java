package com.dravivo.connectionbus.data;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaObjectAccess;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

/**
 * Values for one row, stored by column index, with optional per-column read and write flags.
 */
public class DataRow implements IDataRow {

	/**
	 * Sized to the schema's column count at construction. If the schema later reports more
	 * columns, setValue grows this array, and reads past its end return null.
	 */
	private Object[] columns;

	protected DataTableSchema schema;
	protected IDataTable table;

	private String specificTableName; // Only used when the current table is
										// accessed by alias name
	private int rowNr; // Used to index rows

	/**
	 * While both arrays are null, every column counts as readable and writable.
	 */
	private boolean[] readAccess;
	private boolean[] writeAccess;

	private boolean isSecuritySet;
	private List<IMetaObjectAccess> metaObjectAccessList;

	protected DataRow(DataTableSchema schema, IDataTable dataTable) {
		this.schema = schema;
		this.table = dataTable;
		this.columns = new Object[schema.getColumnCount()];
		this.rowNr = 0;
	}

	/**
	 * Retrieve the columnIndex for a specific columnName, using the specific
	 * table name of this DataRow (the alias if one is set, otherwise the
	 * entity name).
	 * 
	 * @param columnName
	 * @return returns the column index of the requested column (columnName)
	 * @throws IllegalArgumentException
	 *             if columnName could no be found in the DataTableSchema
	 */
	public int getColumnIndex(String columnName) {
		String specificTableName = getSpecificTableName();

		int columnIndex = schema.getColumnIndex(specificTableName, columnName);
		if (columnIndex == -1) {
			throw new IllegalArgumentException("DataTableSchema doesn't have columnName '" + columnName + "'.");
		}

		return columnIndex;
	}

	public boolean hasReadAccess(int columnIndex) {
		// assume sudo by default
		return readAccess == null || readAccess[columnIndex];
	}

	public boolean hasWriteAccess(int columnIndex) {
		// assume sudo by default
		return writeAccess == null || writeAccess[columnIndex];
	}

	/**
	 * Copy the value of a dataRow column (at original index position) in a
	 * dataRow column (at target index position)
	 * 
	 * @param dataRow
	 * @param orginalIndex
	 * @param targetIndex
	 */
	public void copy(DataRow dataRow, int orginalIndex, int targetIndex) {
		this.setValue(targetIndex, dataRow.columns[orginalIndex]);

		if (readAccess != null || dataRow.readAccess != null) {
			if (readAccess == null) {
				// Columns of this row that were not copied with flags keep full access.
				this.readAccess = new boolean[this.schema.getColumnCount()];
				this.writeAccess = new boolean[this.schema.getColumnCount()];
				Arrays.fill(this.readAccess, true);
				Arrays.fill(this.writeAccess, true);
			}
			// A source row without access arrays counts as fully readable and writable.
			this.setAccess(targetIndex, dataRow.hasReadAccess(orginalIndex), dataRow.hasWriteAccess(orginalIndex));
		}
	}

	public void setValue(DataColumnSchema columnDef, Object value) {
		int index = columnDef.getIndex();
		setValue(index, value);
	}

	/**
	 * The first call allocates both arrays all false, so every column not set explicitly loses
	 * read and write access.
	 */
	public void setAccess(int index, boolean readAccess, boolean writeAccess) {
		if (this.readAccess == null) {
			this.readAccess = new boolean[this.schema.getColumnCount()];
		}
		if (this.writeAccess == null) {
			this.writeAccess = new boolean[this.schema.getColumnCount()];
		}
		this.readAccess[index] = readAccess;
		this.writeAccess[index] = writeAccess;
	}

	public void setValue(String columnName, Object value) {
		int index = schema.getColumnIndex(columnName);
		setValue(index, value);
	}

	public void setValue(int index, Object value) {
		// Only indexes below the schema's current column count are accepted; larger ones throw
		// IndexOutOfBoundsException.
		if (index < this.schema.getColumnCount()) {
			if (index >= this.columns.length) {
				increaseList(index + 1);
			}

			this.columns[index] = value;
		} else {
			throw new IndexOutOfBoundsException("Column index out of range [" + index + "/" + this.schema.getColumnCount() + "]");
		}
	}

	/**
	 * The access arrays grow together with the values so their indexes stay aligned; the new slots
	 * are false.
	 */
	private void increaseList(int newLength) {
		this.columns = Arrays.copyOf(this.columns, newLength);
		if (this.readAccess != null) {
			this.readAccess = Arrays.copyOf(this.readAccess, newLength);
		}
		if (this.writeAccess != null) {
			this.writeAccess = Arrays.copyOf(this.writeAccess, newLength);
		}
	}

	@Override
	public <T> T getValue(IContext context, IDataColumnSchema columnDef) {
		return getValue(context, columnDef.getIndex());
	}

	/**
	 * Checks access before the length check. When flags exist, a denied column throws for a null
	 * or non-sudo context, while a sudo context reads it anyway.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getValue(IContext context, String columnName) {
		int index = getColumnIndex(columnName);

		if (this.readAccess != null) {
			if (!readAccess[index] && (context == null || !context.isSudo())) { // new
																				// DataRows
																				// have
																				// access
																				// by
																				// default
				throw new SecurityRuntimeException("Read access denied for DataRow column " + columnName);
			}
		}
		if (index >= this.columns.length) { // a value that was not set, is
											// null/access
			return null;
		} else {
			return (T) this.columns[index];
		}
	}

	/**
	 * Unlike the lookup by name, an index past the stored values returns null without any access
	 * check.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getValue(IContext context, int index) {
		if (index < this.schema.getColumnCount()) {
			if (index >= this.columns.length) { // a value that was not set, is
												// null/access
				return null;
			} else {
				if (this.readAccess != null) {
					if (!readAccess[index] && (context == null || !context.isSudo())) { // new
																						// DataRows
																						// have
																						// access
																						// by
																						// default
						String columnName = getSchema().getColumnSchema(index).getName();
						throw new SecurityRuntimeException("Read access denied for DataRow column " + (columnName == null ? index : ("'" + columnName + "' (" + index + ")")));
					}
				}
				return (T) this.columns[index];
			}
		} else {
			throw new IndexOutOfBoundsException("Column index out of range [" + index + "/" + this.schema.getColumnCount() + "]");
		}
	}

	/**
	 * Tries the plain name first, then the name qualified by the alias or entity name, e.g.
	 * "Orders" and "Total" give "Orders.Total".
	 */
	public boolean hasColumn(String columnName) {
		if (schema.hasColumn(columnName)) {
			return true;
		} else {
			return schema.hasColumn(this.getSpecificTableName() + "." + columnName);
		}
	}

	/**
	 * Returns the value of the primary key column of this dataRow.
	 * 
	 * @return the primary key value, or null if no primary key column is
	 *         defined
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getPrimaryKeyValue() {

		// Reads the value directly, without any read access check.
		DataColumnSchema primaryKeyColumnSchema = schema.getPrimaryKey();

		if (primaryKeyColumnSchema == null) // No primaryKey could be found
			return null;

		int primaryKeyColumnIndex = primaryKeyColumnSchema.getIndex();
		Object primaryKeyValue = columns[primaryKeyColumnIndex];
		return (T) primaryKeyValue;
	}

	@Override
	public DataTableSchema getSchema() {
		return this.schema;
	}

	public IDataTable getDataTable() {
		return table;
	}

	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * Only the values and the schema are compared. Alias, row number and access flags are ignored,
	 * matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(columns);
		result = prime * result + ((schema == null) ? 0 : schema.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DataRow other = (DataRow) obj;
		if (!Arrays.equals(columns, other.columns))
			return false;
		if (schema == null) {
			if (other.schema != null)
				return false;
		} else if (!schema.equals(other.schema))
			return false;
		return true;
	}

	/**
	 * Writes one line per schema column, numbered from 1, e.g. "1: [rw] 42". A nested DataTable
	 * value is rendered one indentation level deeper.
	 */
	public String toString(int level) {
		StringBuilder sb = new StringBuilder();
		DataTableSchema schema = getSchema();
		int columnCount = schema.getColumnCount();

		for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
			Object value;
			if (columnIndex != 0) {
				sb.append(SystemUtils.LINE_SEPARATOR);
			}
			if (columnIndex >= this.columns.length) { // the value was never
														// assigned, is null
				value = null;
			} else {
				value = this.columns[columnIndex];
			}
			sb.append(DataTableSchema.getTabs(level));
			sb.append(columnIndex + 1);
			sb.append(": ");

			writeRights(sb, columnIndex);

			sb.append(' ');

			if (value == null) {
				sb.append("NULL");
			} else if (value instanceof DataTable) {
				sb.append(((DataTable) value).toString(level + 1));
			} else {
				sb.append(value.toString());
			}

		} // end for

		return sb.toString();
	}

	private void writeRights(StringBuilder sb, int columnIndex) {
		sb.append('[');
		// A blank in place of r/w or - means no flag is tracked for that column.
		if (this.readAccess == null || columnIndex >= this.readAccess.length) {
			sb.append(' ');
		} else {
			sb.append(this.readAccess[columnIndex] ? 'r' : '-');
		}
		if (this.writeAccess == null || columnIndex >= this.writeAccess.length) {
			sb.append(' ');
		} else {
			sb.append(this.writeAccess[columnIndex] ? 'w' : '-');
		}
		sb.append(']');
	}

	/**
	 * Get the name used for this DataTable. If an alias is present this will be
	 * returned otherwise the entityName is returned. Note: alias has precedence
	 * over entityName.
	 * 
	 * @return specificTableName
	 */
	public final String getSpecificTableName() {

		if (specificTableName == null) {
			return getSchema().getName();
		} else {
			return specificTableName;
		}
	}

	/**
	 * Set the name to be used for this dataTable at runtime
	 * 
	 * @param specificTableName
	 */
	@Override
	public final void setSpecificTableName(String specificTableName) {
		this.specificTableName = specificTableName;
	}

	/**
	 * Set the row number of this dataRow within a table
	 * 
	 * @param rowNr
	 */
	protected void setRowNr(int rowNr) {
		this.rowNr = rowNr;
	}

	/**
	 * Return the row number of this dataRow within a table
	 * 
	 * @return
	 */
	public int getRowNumber() {
		return this.rowNr;
	}

	public List<com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess> getMetaObjectAccessList() {
		if (this.metaObjectAccessList == null) {
			return null;
		} else {
			List<com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess> runtimeList = new ArrayList<com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess>(
					this.metaObjectAccessList.size());
			for (IMetaObjectAccess access : this.metaObjectAccessList) {
				runtimeList.add(access.runtimeMetaObjectAccess());
			}
			return runtimeList;
		}
	}

	public List<IMetaObjectAccess> getNewMetaObjectAccessList() {
		return this.metaObjectAccessList;
	}

	public void setMetaObjectAccessList(List<IMetaObjectAccess> metaObjectAccessList) {
		this.metaObjectAccessList = metaObjectAccessList;
	}

	public final boolean isSecuritySet() {
		return this.isSecuritySet;
	}

	public final void setSecuritySet(boolean isSecuritySet) {
		this.isSecuritySet = isSecuritySet;
	}

	/**
	 * Passes a null context, so a column marked unreadable always throws SecurityRuntimeException
	 * here.
	 */
	public Object apply(int column) {
		return DataUtils.convertToRowValue(getValue(null, column));
	}

	public Object apply(String column) {
		return DataUtils.convertToRowValue(getValue(null, column));
	}

	public String entityName() {
		return getSpecificTableName();
	}

	public long primaryKey() {
		// Requires the key value to be an IDravivoIdentifier. Without a primary key column the
		// value is null and toLong throws NullPointerException.
		IDravivoIdentifier identifier = getPrimaryKeyValue();
		return identifier.toLong();
	}

	public boolean hasReadRights(int column) {
		return hasReadAccess(column);
	}

	public boolean hasWriteRights(int column) {
		return hasWriteAccess(column);
	}

	public boolean hasReadRights(String column) {
		return hasReadAccess(getColumnIndex(column));
	}

	public boolean hasWriteRights(String column) {
		return hasWriteAccess(getColumnIndex(column));
	}
}

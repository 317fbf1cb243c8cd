/*
 * Holds the values of one table row in an array indexed by schema column position, along with
 * optional per-column read and write flags. When the flag arrays are null, every column counts as
 * readable and writable. Once setAccess or copy creates them, getValue throws
 * SecurityRuntimeException for unreadable columns unless the context is sudo. Columns are found by
 * index or by name, and names are resolved against the row's specific table name, which defaults
 * to the schema name. The Row methods (apply, entityName, primaryKey and the rights checks) expose
 * the same data, reading with no context and converting values through DataUtils.
 */
package com.dravivo.connectionbus.data;

import com.dravivo.basis.connectionbus.data.DataRow;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObjectAccess;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.datastorage.Row;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

public class InternalDataRow implements DataRow, Row {

	/**
	 * Values by column index; the array can be shorter than the schema's column count, and missing
	 * positions then read as null.
	 */
	private Object[] columns;
	protected InternalDataTableSchema schema;
	protected InternalDataTable table;
	private String specificTableName;
	private int rowNr;
	/**
	 * Null means no restriction; otherwise indexed like columns and kept the same length by
	 * increaseList.
	 */
	private boolean[] readAccess;
	private boolean[] writeAccess;
	private boolean isSecuritySet;
	private List<IMetaObjectAccess> metaObjectAccessList;

	protected InternalDataRow(InternalDataTableSchema schema,
			InternalDataTable table) {
		this.schema = schema;
		this.table = table;
		columns = new Object[schema.getColumnCount()];
		rowNr = 0;
	}

	/**
	 * Throws instead of passing -1 on, so callers by name get either a valid index or an
	 * IllegalArgumentException.
	 */
	public int getColumnIndex(String columnName) {
		// Resolve the column within the specific table name of this row
		int columnIndex = schema.getColumnIndex(getSpecificTableName(), columnName);
		if (columnIndex == -1) {
			throw new IllegalArgumentException("DataTableSchema doesn't have columnName '" 
					+ columnName + "'.");
		}
		return columnIndex;
	}
	
	public boolean hasReadAccess(int columnIndex) {
		return readAccess == null || readAccess[columnIndex];
	}
	
	public boolean hasWriteAccess(int columnIndex) {
		return writeAccess == null || writeAccess[columnIndex];
	}
	
	public void copy(InternalDataRow fromDataRow, int fromColumnIndex,
			int toColumnIndex) {
		// The value is always copied. The access flags are copied when this row already tracks
		// access or the source column is restricted; the other columns then stay allowed.
		setValue(toColumnIndex, fromDataRow.columns[fromColumnIndex]);
		boolean read = fromDataRow.hasReadAccess(fromColumnIndex);
		boolean write = fromDataRow.hasWriteAccess(fromColumnIndex);
		// For example, copying a read-only column (read true, write false) into a row without
		// flags creates both arrays filled with true and then marks only the target column as not
		// writable.
		if (readAccess == null && (!read || !write)) {
			readAccess = new boolean[schema.getColumnCount()];
			writeAccess = new boolean[schema.getColumnCount()];
			Arrays.fill(readAccess, true);
			Arrays.fill(writeAccess, true);
		}
		if (readAccess != null) {
			setAccess(toColumnIndex, read, write);
		}
	}
	
	public void setValue(InternalDataColumnSchema columnSchema, Object o) {
		setValue(columnSchema.getIndex(), o);
	}

	public void setValue(String columnName, Object o) {
		setValue(schema.getColumnIndex(columnName), o);
	}
	
	/**
	 * The schema count is the upper bound; the array grows when the schema reports more columns
	 * than the array holds.
	 */
	public void setValue(int columnIndex, Object o) {
		if (columnIndex >= schema.getColumnCount()) {
			throw new IndexOutOfBoundsException("Column index out of range ["
					+ columnIndex + "/" + schema.getColumnCount() + "]");
		}
		if (columnIndex >= columns.length) {
			increaseList(columnIndex + 1);
		}
		columns[columnIndex] = o;
	}
	
	/**
	 * Fresh arrays start all false, so a first call here, unlike copy, leaves every other column
	 * unreadable and unwritable until it is set explicitly.
	 */
	public void setAccess(int columnIndex, boolean read, boolean write) {
		if (readAccess == null) {
			readAccess = new boolean[schema.getColumnCount()];
		}
		if (writeAccess == null) {
			writeAccess = new boolean[schema.getColumnCount()];
		}
		readAccess[columnIndex] = read;
		writeAccess[columnIndex] = write;
	}
	
	/**
	 * The flag arrays grow together with the values so their indexes stay aligned; the new flag
	 * slots are false.
	 */
	private void increaseList(int newLength) {
		columns = Arrays.copyOf(columns, newLength);
		if (readAccess != null) {
			readAccess = Arrays.copyOf(readAccess, newLength);
		}
		if (writeAccess != null) {
			writeAccess = Arrays.copyOf(writeAccess, newLength);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(IContext context, IDataColumnSchema columnSchema) {
		return (T)getValue(context, columnSchema.getIndex());
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getValue(IContext context, String columnName) {
		int columnIndex = getColumnIndex(columnName);
		// A sudo context reads through any restriction; a null context gets no such bypass.
		if (readAccess == null || readAccess[columnIndex] || (context != null && context.isSudo())) {
			if (columnIndex >= columns.length) {
				return null;
			} else {
				return (T)columns[columnIndex];
			}
		} else {
			throw new SecurityRuntimeException("Read access denied for DataRow column " + columnName);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(IContext context, int columnIndex) {
		if (columnIndex >= schema.getColumnCount()) {
			throw new IndexOutOfBoundsException("Column index out of range ["
					+ columnIndex + "/" + schema.getColumnCount() + "]");
		}
		// Unlike the name-based overload, a column past the stored array returns null before any
		// access check.
		if (columnIndex >= columns.length) {
			return null;
		}
		if (readAccess == null || readAccess[columnIndex] || (context != null && context.isSudo())) {
			return (T)columns[columnIndex];
		} else {
			// The message names the column when it has a name, for example 'price' (3); otherwise
			// it gives just the index.
			String name = getSchema().getColumnSchema(columnIndex).getName();
			throw new SecurityRuntimeException("Read access denied for DataRow column " +
					(name == null ? columnIndex : '\'' + name + "' (" + columnIndex + ')'));
		}
	}

	/**
	 * First tries the name as given, then qualified as table.column, for example "amount" and then
	 * "orders.amount" for a row whose specific table name is orders.
	 */
	public boolean hasColumn(String columnName) {
		boolean hasColumn = schema.hasColumn(columnName);
		if (hasColumn) {
			return true;
		}
		hasColumn = schema.hasColumn(getSpecificTableName() + '.'
				+ columnName);
		return hasColumn;
	}

	@SuppressWarnings("unchecked")
	public <T> T getPrimaryKeyValue() {
		InternalDataColumnSchema primaryKeyColumnSchema = schema.getPrimaryKey();
		if (primaryKeyColumnSchema == null) {
			return null;
		}
		int index = primaryKeyColumnSchema.getIndex();
		return (T)columns[index];
	}

	public InternalDataTableSchema getSchema() {
		return schema;
	}

	public InternalDataTable getDataTable() {
		return this.table;
	}

	/**
	 * Hash and equality cover the values and the schema only; access flags, row number and
	 * specific table name are ignored.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(columns);
		result = prime * result + ((schema == null) ? 0 : schema.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InternalDataRow other = (InternalDataRow) obj;
		if (!Arrays.equals(columns, other.columns))
			return false;
		if (schema == null) {
			if (other.schema != null)
				return false;
		} else if (!schema.equals(other.schema))
			return false;
		return true;
	}
	
	public String toString() {
		return toString(0);
	}

	/**
	 * Writes one line per schema column in the form "N: [rw] value", prefixed by
	 * InternalDataTableSchema.getTabs(tableDepth). A nested InternalDataTable value prints at
	 * tableDepth + 1, so a table held inside a row is indented one level deeper.
	 */
	public String toString(int tableDepth) {
		StringBuilder stringBuilder = new StringBuilder();
		int numberOfColumns = getSchema().getColumnCount();
		for (int i = 0; i < numberOfColumns; i++) {
			if (i != 0) {
				stringBuilder.append(SystemUtils.LINE_SEPARATOR);
			}
			Object o = (i >= columns.length) ? null : columns[i];
			stringBuilder
					.append(InternalDataTableSchema.getTabs(tableDepth));
			stringBuilder.append(i + 1);
			stringBuilder.append(": ");
			writeRights(stringBuilder, i);
			stringBuilder.append(' ');
			if (o == null) {
				stringBuilder.append("NULL");
			} else if (o instanceof InternalDataTable) {
				stringBuilder
						.append(((InternalDataTable) o).toString(tableDepth + 1));
			} else {
				stringBuilder.append(o.toString());
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Each flag shows as r or w when allowed, - when denied, or a blank when untracked; for
	 * example, [r-] means read-only, and a blank pair means no flags are held.
	 */
	private void writeRights(StringBuilder stringBuilder, int i) {
		stringBuilder.append('[');
		if (readAccess == null || i >= readAccess.length) {
			stringBuilder.append(' ');
		} else {
			stringBuilder.append(readAccess[i] ? 'r' : '-');
		}
		if (writeAccess == null || i >= writeAccess.length) {
			stringBuilder.append(' ');
		} else {
			stringBuilder.append(writeAccess[i] ? 'w' : '-');
		}
		stringBuilder.append(']');
	}

	public final String getSpecificTableName() {
		if (specificTableName == null) {
			return getSchema().getName();
		}
		return specificTableName;
	}

	public final void setSpecificTableName(String specificTableName) {
		this.specificTableName = specificTableName;
	}

	protected void setRowNr(int rowNr) {
		this.rowNr = rowNr;
	}

	public int getRowNumber() {
		return rowNr;
	}

	/**
	 * Builds a new list of runtime forms on each call; returns null rather than an empty list when
	 * no list was set.
	 */
	public List<com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess> getMetaObjectAccessList() {
		if (metaObjectAccessList == null) {
			return null;
		} else {
			List<com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess> list = new ArrayList<com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess>(metaObjectAccessList.size());
			for (IMetaObjectAccess access : metaObjectAccessList) {
				list.add(access.runtimeMetaObjectAccess());
			}
			return list;
		}
	}

	public List<IMetaObjectAccess> getNewMetaObjectAccessList() {
		return metaObjectAccessList;
	}

	public void setMetaObjectAccessList(List<IMetaObjectAccess> metaObjectAccessList) {
		this.metaObjectAccessList = metaObjectAccessList;
	}
	
	public final boolean isSecuritySet() {
		return isSecuritySet;
	}

	public final void setSecuritySet(boolean securitySet) {
		this.isSecuritySet = securitySet;
	}

	@Override
	public Object apply(int columnIndex) {
		return DataUtils.convertToRowValue(getValue(null, columnIndex));
	}

	@Override
	public Object apply(String columnName) {
		return DataUtils.convertToRowValue(getValue(null, columnName));
	}

	@Override
	public String entityName() {
		return getSpecificTableName();
	}

	@Override
	public long primaryKey() {
		// Requires the primary key value to be an IDravivoIdentifier. A schema without a primary
		// key gives null here, which ends in a NullPointerException.
		return ((IDravivoIdentifier)getPrimaryKeyValue()).toLong();
	}

	@Override
	public boolean hasReadRights(int index) {
		return hasReadAccess(index);
	}

	@Override
	public boolean hasReadRights(String columnName) {
		return hasReadAccess(getColumnIndex(columnName));
	}

	@Override
	public boolean hasWriteRights(int index) {
		return hasWriteAccess(index);
	}

	@Override
	public boolean hasWriteRights(String columnName) {
		return hasWriteAccess(getColumnIndex(columnName));
	}

}

package com.dravivo.connectionbus.data;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema;

import java.util.HashSet;
import java.util.Set;

/**
 * Metadata for one column: its logical and data store names, key flags, primitive type, and the
 * slot index it uses in a DataRow.
 */
public class DataColumnSchema implements IDataColumnSchema, Cloneable {

	private String name;
	private String dataStoreName;
	private IMetaPrimitive metaPrimitive;
	private boolean isPrimaryKey;
	private boolean isForeignKey;
	private int index;
	private String metaObjectName;
	private Set<SelectColumnInfo> securityColumnInfos;

	protected DataColumnSchema(String name) {
		this.name = name;
	}

	/**
	 * Returns true if this column is the primary key of a table
	 * 
	 * @return
	 */
	public boolean isPrimaryKey() {
		return this.isPrimaryKey;
	}

	/**
	 * Returns true if this column has an association with a (lookup) column in
	 * another table
	 * 
	 * @return
	 */
	public boolean isForeignKey() {
		return this.isForeignKey;
	}

	/**
	 * Returns the name assigned to the column
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set this column to be the primary key column of a table
	 * 
	 * @param isPrimaryKey
	 */
	protected void setPrimaryKey(boolean isPrimaryKey) {
		this.isPrimaryKey = isPrimaryKey;
	}

	/**
	 * Set this column to be association column to another (lookup) table
	 * 
	 * @param isForeignKey
	 */
	protected void setForeignKey(boolean isForeignKey) {
		this.isForeignKey = isForeignKey;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		if (getName() != null)
			sb.append(getName());
		else
			sb.append("(No column name)");

		if (this.isPrimaryKey)
			sb.append(" PRIMARY");

		if (this.isForeignKey)
			sb.append(" FOREIGN");

		return sb.toString();
	}

	/**
	 * Uses only the name and the two key flags, matching equals. Index, data store name, type and
	 * security info play no part.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = prime * result + (isForeignKey ? 1231 : 1237);
		result = prime * result + (isPrimaryKey ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/**
	 * Two columns with the same name and key flags are equal even when their index, data store
	 * name or type differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DataColumnSchema other = (DataColumnSchema) obj;
		if (isForeignKey != other.isForeignKey)
			return false;
		if (isPrimaryKey != other.isPrimaryKey)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	/**
	 * Get the column index which the value is stored at in a dataRow
	 * 
	 * @return index in the dataRow
	 */
	@Override
	public final int getIndex() {
		return index;
	}

	/**
	 * Set the column index in a dataRow.
	 * 
	 * @param index
	 */
	public final void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Returns the name used underneath. This is the name of the column in the
	 * data store, e.g. database column
	 * 
	 * @return
	 */
	public final String getDataStoreName() {
		// Falls back to the logical name when no data store name was set. The result is null only
		// when both are null.
		return dataStoreName != null ? dataStoreName : name;
	}

	/**
	 * Sets name used underneath. Sets the name of the column in the data store,
	 * e.g. database column
	 * 
	 * @param dataStoreName
	 */
	public final void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	/**
	 * Get primitive type information of this column
	 * 
	 * @return
	 */
	public final com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive getMetaPrimitive() {
		// Returns the runtime view of the stored primitive; getNewMetaPrimitive returns the stored
		// object itself.
		return metaPrimitive != null ? metaPrimitive.runtimeMetaPrimitive() : null;
	}

	public IMetaPrimitive getNewMetaPrimitive() {
		return metaPrimitive;
	}

	/**
	 * Sets primitive type information of this column
	 * 
	 * @param metaPrimitive
	 */
	public final void setMetaPrimitive(IMetaPrimitive metaPrimitive) {
		this.metaPrimitive = metaPrimitive;
	}

	/**
	 * Get meta object name of this column
	 * 
	 * @return name
	 */
	public final String getMetaObjectName() {
		return metaObjectName;
	}

	/**
	 * Set meta object name of this column
	 * 
	 * @param metaObjectName
	 */
	public final void setMetaObjectName(String metaObjectName) {
		this.metaObjectName = metaObjectName;
	}

	/**
	 * Return information about the columns used within this column.
	 */
	public Set<SelectColumnInfo> getSecurityColumnInfos() {
		return securityColumnInfos;
	}

	/**
	 * Set security info for this dataColumn
	 * 
	 * @param securityColumnInfos
	 */
	public void setSecurityColumnInfos(Set<SelectColumnInfo> securityColumnInfos) {
		this.securityColumnInfos = securityColumnInfos;
	}

	/**
	 * Set security info for this dataColumn
	 * 
	 * @param securityColumnInfos
	 */
	public void setSecurityColumnInfos(SelectColumnInfo... securityColumnInfos) {
		// A null array leaves the current set untouched rather than clearing it. Duplicate entries
		// collapse into one in the HashSet.
		if (securityColumnInfos != null) {
			this.securityColumnInfos = new HashSet<SelectColumnInfo>(securityColumnInfos.length);

			for (SelectColumnInfo columnInfo : securityColumnInfos) {
				this.securityColumnInfos.add(columnInfo);
			}
		}
	}

	/**
	 * Copies this column schema; the index is not copied.
	 */
	@Override
	public DataColumnSchema clone() {
		// The index is left at its default of 0. The security info set is the same instance as
		// this column's, so changes to it show in both.
		DataColumnSchema clone = new DataColumnSchema(this.name);
		clone.dataStoreName = this.dataStoreName;
		clone.metaPrimitive = this.metaPrimitive;
		clone.isPrimaryKey = this.isPrimaryKey;
		clone.isForeignKey = this.isForeignKey;
		clone.metaObjectName = this.metaObjectName;
		clone.securityColumnInfos = this.securityColumnInfos;

		return clone;
	}

}

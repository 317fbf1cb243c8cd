/*
 * Describes one column of a data table schema: its name, the name used in the data store,
 * primitive type metadata, key flags, position and the select column infos used for security. The
 * key flags can be set only from this class, its subclasses or the same package, while index,
 * store name, metadata and security infos have public setters. Equality and hashing use just the
 * name and the two key flags, so two columns that differ only in index or metadata still compare
 * equal.
 */
package com.dravivo.connectionbus.data;

import com.dravivo.basis.connectionbus.data.DataColumnSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;

import java.util.HashSet;
import java.util.Set;

public class InternalDataColumnSchema implements DataColumnSchema, Cloneable {

	private String name;
	private String dataStoreName;
	private IMetaPrimitive metaPrimitive;
	private boolean isPrimaryKey;
	private boolean isForeignKey;
	private int index;
	private String metaObjectName;
	private Set<SelectColumnInfo> securityColumnInfos;

	protected InternalDataColumnSchema(String name) {
		this.name = name;
	}

	public boolean isPrimaryKey() {
		return isPrimaryKey;
	}

	public boolean isForeignKey() {
		return isForeignKey;
	}

	public String getName() {
		return name;
	}
	
	protected void setPrimaryKey(boolean primaryKey) {
		this.isPrimaryKey = primaryKey;
	}

	protected void setForeignKey(boolean foreignKey) {
		this.isForeignKey = foreignKey;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (getName() != null) {
			sb.append(getName());
		} else {
			sb.append("(No column name)");
		}
		if (isPrimaryKey) {
			sb.append(" PRIMARY");
		}
		if (isForeignKey) {
			sb.append(" FOREIGN");
		}
		return sb.toString();
	}

	/**
	 * Uses the Boolean.hashCode constants 1231 and 1237 for the flags; for example, a non-key
	 * column with a null name gives ((31 + 1237) * 31 + 1237) * 31 + 0 = 1256895.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (isForeignKey ? 1231 : 1237);
		result = prime * result + (isPrimaryKey ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InternalDataColumnSchema other = (InternalDataColumnSchema) obj;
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

	@Override
	public final int getIndex() {
		return index;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Falls back to the column name when no store name was set, so a column named "id" with no
	 * store name reports "id".
	 */
	public final String getDataStoreName() {
		return (dataStoreName != null ? dataStoreName : name);
	}

	public final void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	/**
	 * Returns the runtime form of the stored metadata, or null when none is set;
	 * getNewMetaPrimitive returns the stored object itself.
	 */
	public final com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive getMetaPrimitive() {
		return (metaPrimitive != null ? metaPrimitive.runtimeMetaPrimitive() : null);
	}

	public IMetaPrimitive getNewMetaPrimitive() {
		return metaPrimitive;
	}

	public final void setMetaPrimitive(IMetaPrimitive metaPrimitive) {
		this.metaPrimitive = metaPrimitive;
	}

	public final String getMetaObjectName() {
		return metaObjectName;
	}

	public final void setMetaObjectName(String metaObjectName) {
		this.metaObjectName = metaObjectName;
	}

	public Set<SelectColumnInfo> getSecurityColumnInfos() {
		return securityColumnInfos;
	}

	public void setSecurityColumnInfos(Set<SelectColumnInfo> selectColumnInfos) {
		this.securityColumnInfos = selectColumnInfos;
	}
	
	/**
	 * A null array leaves the current set unchanged, and duplicate infos collapse into one entry
	 * of the new set.
	 */
	public void setSecurityColumnInfos(SelectColumnInfo... selectColumnInfos) {
		if (selectColumnInfos != null) {
			securityColumnInfos = new HashSet<SelectColumnInfo>(selectColumnInfos.length);
			for (SelectColumnInfo info : selectColumnInfos) {
				securityColumnInfos.add(info);
			}
		}
	}
	
	/**
	 * The index is not copied and stays 0 in the copy; metaPrimitive and the security set are the
	 * same instances, so a change made to that set shows through both objects.
	 */
	@Override
	public InternalDataColumnSchema clone() {
		InternalDataColumnSchema copy = new InternalDataColumnSchema(this.name);
		copy.dataStoreName = dataStoreName;
		copy.metaPrimitive = this.metaPrimitive;
		copy.isPrimaryKey = this.isPrimaryKey;
		copy.isForeignKey = this.isForeignKey;
		copy.metaObjectName = this.metaObjectName;
		copy.securityColumnInfos = this.securityColumnInfos;
		return copy;
	}

}

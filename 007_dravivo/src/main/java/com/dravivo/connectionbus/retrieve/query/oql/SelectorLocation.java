/*
 * Makes a named location usable as a select column by adding an optional operator, a meta
 * primitive or explicit primitive type, and a sort flag. A set meta primitive takes precedence
 * both for the column's primitive type and as the source of its security id. The alias and
 * security-name setters inherited from Location are overridden only to return this type for
 * chaining.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A location for using in select and select columns
 */
public class SelectorLocation extends Location implements SelectColumn, Cloneable {

	private OperatorType operatorType;
	private IMetaPrimitive metaPrimitive;
	private IMetaPrimitive.PrimitiveType primitiveType;
	private boolean isSortColumn;

	public SelectorLocation(String name) {
		super(name);
	}

	public SelectorLocation(String name, String alias) {
		super(name, alias);
	}

	@Override
	public SelectorLocation clone() {
		return (SelectorLocation) super.clone();
	}

	@Override
	public SelectorLocation setAlias(String s) {
		super.setAlias(s);
		return this;
	}

	@Override
	public SelectorLocation setSecurityColumnNames(Set<SelectColumnInfo> securityColumnNames) {
		super.setSecurityColumnNames(securityColumnNames);
		return this;
	}

	@Override
	public SelectorLocation setSecurityColumnNames(SelectColumnInfo... securityColumnNames) {
		super.setSecurityColumnNames(securityColumnNames);
		return this;
	}

	/**
	 * An empty alias counts as none; SUBTRACTION with name price and alias p gives "- price AS p".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (operatorType != null) {
			builder.append(operatorType.toString()).append(' ');
		}
		builder.append(getName());
		if (getAlias() != null && !getAlias().equals("")) {
			builder.append(" AS ").append(getAlias());
		}
		return builder.toString();
	}

	/**
	 * Adds to the location's own equality that the other object is a SelectorLocation with the
	 * same operator type; meta primitive, primitive type and sort flag are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = super.equals(obj);
		if (result) {
			if (obj instanceof SelectorLocation) {
				if (!Objects.equals(((SelectorLocation)obj).operatorType, operatorType)) {
					result = false;
				}
			} else {
				result = false;
			}
		}
		return result;
	}

	@Override
	public OperatorType getOperatorType() {
		return operatorType;
	}

	@Override
	public SelectorLocation setOperatorType(OperatorType operatorType) {
		this.operatorType = operatorType;
		return this;
	}

	/**
	 * A set meta primitive overrides any type given through setPrimitiveType.
	 */
	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		if (this.metaPrimitive != null) {
			return this.metaPrimitive.getType();
		} else {
			return this.primitiveType;
		}
	}

	public final SelectorLocation setPrimitiveType(IMetaPrimitive.PrimitiveType primitiveType) {
		this.primitiveType = primitiveType;
		return this;
	}

	public final IMetaPrimitive getMetaPrimitive() {
		return metaPrimitive;
	}

	public final SelectorLocation setMetaPrimitive(IMetaPrimitive metaPrimitive) {
		this.metaPrimitive = metaPrimitive;
		return this;
	}

	/**
	 * Ids set on the location win; otherwise the meta primitive's runtime model id forms a
	 * one-element set. With neither, null signals unknown ids, which also makes an enclosing
	 * SelectColumnGroup report null.
	 */
	@Override
	public Set<UUID> getSecurityColumnIds() {
		if (super.getSecurityColumnIds() != null) {
			return super.getSecurityColumnIds();
		} else if (this.metaPrimitive != null) {
			Set<UUID> ids = new HashSet<>(1);
			ids.add(this.metaPrimitive.runtimeMetaPrimitive().getModelGUID());
			return ids;
		} else {
			return null;
		}
	}

	@Override
	public boolean isSortColumn() {
		return isSortColumn;
	}

	@Override
	public void setSortColumn(boolean sortColumn) {
		this.isSortColumn = sortColumn;
	}

}

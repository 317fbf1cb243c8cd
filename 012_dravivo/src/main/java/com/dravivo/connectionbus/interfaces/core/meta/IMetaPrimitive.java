/*
 * Read-only metadata for a primitive attribute of a meta object, giving its name, length, type and
 * default value, plus its runtime counterpart.
 */
package com.dravivo.connectionbus.interfaces.core.meta;

import java.util.UUID;

public interface IMetaPrimitive
{
	public UUID getModelGUID();
	
	public String getName();
	
	public int getLength();

	public PrimitiveType getType();

	public IMetaObject getParent();
	
	public String getDefaultValue();

	public com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive runtimeMetaPrimitive();
	
	/**
	 * The kinds of value a primitive attribute can hold.
	 */
	public enum PrimitiveType
	{
		AutoNumber,
		Binary,
		Boolean,
		Currency,
		DateTime,
		Decimal,
		Enum,
		Float,
		Integer,
		Long,
		String,
		HashString
	}

}

/*
 * Describes a primitive attribute's type and length, and links it to the system-wide
 * IMetaPrimitive of the same name.
 */
package com.dravivo.connectionbus.interfaces.core.meta;

public interface IMetaPrimitive {
	public enum PrimitiveType {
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

	public PrimitiveType getType();

	public int getLength();

	public com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive runtimeMetaPrimitive();
}

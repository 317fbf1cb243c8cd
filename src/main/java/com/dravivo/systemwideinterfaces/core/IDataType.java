package com.dravivo.systemwideinterfaces.core;

/**
 * The data type of a value in the runtime.
 */
public interface IDataType {

	/**
	 * A Java enum, because Java callers read the constants as fields and switch on them.
	 */
	enum DataTypeEnum {
		Binary,
		Boolean,
		Datetime,
		Decimal,
		Integer,
		Long,
		Nothing,
		String,
		Unknown
	}

	/** The kind of the type. */
	DataTypeEnum getType();

	/** Whether the type is an object of an entity. */
	boolean isDravivoObject();

	// Import mappings give a list or a single object.
	/** Whether the type is a list of objects. */
	default boolean isList() {
		return false;
	}

	/** The enumeration of an enumeration type; null for other types (the runtime's model defines no enumerations). */
	default com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration getEnumeration() {
		return null;
	}
}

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
}

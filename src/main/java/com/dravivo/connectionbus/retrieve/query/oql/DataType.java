package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

/**
 * Target type of an OQL CAST. A Java enum because the renderers switch over it.
 */
public enum DataType {
	BINARY, BOOLEAN, DATETIME, DECIMAL, FLOAT, INTEGER, LONG, STRING;

	public IMetaPrimitive.PrimitiveType toPrimitiveType() {
		switch (this) {
		case BINARY:
			return IMetaPrimitive.PrimitiveType.Binary;
		case BOOLEAN:
			return IMetaPrimitive.PrimitiveType.Boolean;
		case DATETIME:
			return IMetaPrimitive.PrimitiveType.DateTime;
		case DECIMAL:
			return IMetaPrimitive.PrimitiveType.Decimal;
		case FLOAT:
			return IMetaPrimitive.PrimitiveType.Float;
		case INTEGER:
			return IMetaPrimitive.PrimitiveType.Integer;
		case LONG:
			return IMetaPrimitive.PrimitiveType.Long;
		default:
			return IMetaPrimitive.PrimitiveType.String;
		}
	}

	/**
	 * The cast type that holds values of the given primitive type: auto numbers as LONG, currency as
	 * FLOAT (stored as a double), enumerations and hash strings as STRING. Null gives null.
	 */
	public static DataType parse(IMetaPrimitive.PrimitiveType primitiveType) {
		if (primitiveType == null) {
			return null;
		}
		switch (primitiveType) {
		case AutoNumber:
		case Long:
			return LONG;
		case Binary:
			return BINARY;
		case Boolean:
			return BOOLEAN;
		case Currency:
		case Float:
			return FLOAT;
		case DateTime:
			return DATETIME;
		case Decimal:
			return DECIMAL;
		case Integer:
			return INTEGER;
		default:
			return STRING;
		}
	}
}

package com.dravivo.connectionbus;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class ConnectionBusConstants {

	public static final IMetaPrimitive.PrimitiveType ID_TYPE = IMetaPrimitive.PrimitiveType.Long;
	public static final String ID = "id";

	public static final String SUBMETAOBJECT_NAME = "submetaobjectname";

	public static final String NEXT_AUTO_NUMBER_FUNCTION = "nextvalue";

	public static final int DECIMAL_PRECISION = 28;
	public static final int DECIMAL_SCALE = 8;

	/**
	 * The bitmask used to extract the entity/object type_id from an identifier.
	 */
	public static final long IDENTIFIER_ENTITY_ID_BITMASK = 0xFFFF000000000000L;

	/**
	 * The bitmask used to extract the object sequence number from an identifier.
	 */
	public static final long IDENTIFIER_OBJECT_SEQUENCE_NUMBER_BITMASK = 0x0000FFFFFFFFFFFFL;

}

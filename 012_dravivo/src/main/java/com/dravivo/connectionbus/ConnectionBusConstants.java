/*
 * Holds shared constants: the identifier primitive type, special column names, the auto-number
 * function name, decimal sizing and identifier bit masks.
 */
package com.dravivo.connectionbus;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

/**
 * Description: contains constants used across connectionbus
 */
public class ConnectionBusConstants {

    public static final IMetaPrimitive.PrimitiveType ID_TYPE = IMetaPrimitive.PrimitiveType.Long;


    // Special Columns
    public static final String ID = "id";

    public static final String SUBMETAOBJECT_NAME = "submetaobjectname";

    public static final String NEXT_AUTO_NUMBER_FUNCTION = "nextvalue";

    /**
     * A precision of 28 with a scale of 8 leaves 20 digits before the decimal point.
     */
    public static final int DECIMAL_PRECISION = 28;
    public static final int DECIMAL_SCALE = 8;
    
    /**
     * The two masks split a 64-bit identifier into its top 16 bits and its low 48 bits, and
     * together they cover every bit. For example, 0x0003000000000005 masked here gives
     * 0x0003000000000000, which is 3 after an unsigned shift right by 48. The other mask gives 5.
     */
    public static final long IDENTIFIER_ENTITY_ID_BITMASK = 0xFFFFL << 48;
    public static final long IDENTIFIER_OBJECT_SEQUENCE_NUMBER_BITMASK = 0x0000FFFFFFFFFFFFL;
    

}

/*
 * Translates between the PrimitiveType enum and the integer codes stored in the system tables,
 * with one switch for each direction. The codes leave gaps (0 to 5, then 10, 20, 30, 31, 40, 50).
 * A round trip such as Decimal to 5 and back returns the same constant. Changing a number would
 * make previously stored codes map to a different type. Both directions throw
 * ConnectionBusRuntimeException for a value outside the table.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType;

/**
 * Helper class used to map a PrimitiveType to an integer value for the database
 * system tables.
 */
public class DatabasePrimitiveType {

    /**
     * These constants deliberately share their names with the enum constants. In an enum switch,
     * case labels name enum constants, while in assignments and int switches the same simple name
     * resolves to these int fields.
     */
    private static final int AutoNumber = 0;
    private static final int Currency = 1;
    private static final int Float = 2;
    private static final int Integer = 3;
    private static final int Long = 4;
    private static final int Decimal = 5;
    private static final int Boolean = 10;
    private static final int DateTime = 20;
    private static final int String = 30;
    private static final int HashString = 31;
    private static final int Enum = 40;
    private static final int Binary = 50;

    /**
     * Switching on a null primitiveType throws NullPointerException before the default branch is
     * reached. An enum constant not listed here reaches the default branch and throws
     * ConnectionBusRuntimeException.
     */
    public static int getTypeAsInt(PrimitiveType primitiveType) {
        int value;
        switch (primitiveType) {
        // The case label refers to PrimitiveType.AutoNumber, while the right-hand side of the
        // assignment reads the int field above.
        case AutoNumber:
            value = AutoNumber;
            break;
        case Currency:
            value = Currency;
            break;
        case Float:
            value = Float;
            break;
        case Integer:
            value = Integer;
            break;
        case Long:
            value = Long;
            break;
        case Decimal:
            value = Decimal;
            break;
        case Boolean:
            value = Boolean;
            break;
        case DateTime:
            value = DateTime;
            break;
        case String:
            value = String;
            break;
        case HashString:
            value = HashString;
            break;
        case Enum:
            value = Enum;
            break;
        case Binary:
            value = Binary;
            break;
        default:
            throw new ConnectionBusRuntimeException("Unknown primitive type: " + primitiveType);
        }

        return value;
    }

    /**
     * Here the case labels are the int fields, so an input of 31 selects HashString. Any unlisted
     * number, such as 6 or 11, throws ConnectionBusRuntimeException.
     */
    public static PrimitiveType getPrimitiveType(int typeAsInt) {
        PrimitiveType primitiveType;
        switch (typeAsInt) {
        case AutoNumber:
            primitiveType = PrimitiveType.AutoNumber;
            break;
        case Currency:
            primitiveType = PrimitiveType.Currency;
            break;
        case Float:
            primitiveType = PrimitiveType.Float;
            break;
        case Integer:
            primitiveType = PrimitiveType.Integer;
            break;
        case Long:
            primitiveType = PrimitiveType.Long;
            break;
        case Decimal:
            primitiveType = PrimitiveType.Decimal;
            break;
        case Boolean:
            primitiveType = PrimitiveType.Boolean;
            break;
        case DateTime:
            primitiveType = PrimitiveType.DateTime;
            break;
        case String:
            primitiveType = PrimitiveType.String;
            break;
        case HashString:
            primitiveType = PrimitiveType.HashString;
            break;
        case Enum:
            primitiveType = PrimitiveType.Enum;
            break;
        case Binary:
            primitiveType = PrimitiveType.Binary;
            break;
        default:
            throw new ConnectionBusRuntimeException("Unknown primitive type: " + typeAsInt);
        }

        return primitiveType;
    }

}

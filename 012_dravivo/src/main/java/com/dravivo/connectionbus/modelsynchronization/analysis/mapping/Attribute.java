/*
 * Holds the mapping of one attribute: the owning Entity, the guid, the attribute and column names,
 * the primitive type, the size figures and a default value. All of these are final. The type can
 * be given either as a PrimitiveType or as the integer code that DatabasePrimitiveType translates.
 * The only mutable state is an optional AttributeSequence, and its presence alone decides
 * isAutoNumber. toString renders the fields as an indented block and appends the sequence when
 * there is one.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;

import java.util.UUID;

/**
 * Represents the database mapping of an attribute.
 */
public class Attribute {

    private final Entity entity;
    private final UUID guid;
    private final String attributeName;
    private final String columnName;
    private final PrimitiveType type;
    private final int length;
    private final int precision;
    private final int scale;
    private final String defaultValue;

    /**
     * Null unless setAttributeSequence is called. Setting it back to null makes isAutoNumber false
     * again.
     */
    private AttributeSequence attributeSequence;

    public Attribute(UUID guid, Entity entity, String attributeName, String columnName, PrimitiveType type, int length,
            int precision, int scale, String defaultValue) {

        this.guid = guid;
        this.entity = entity;
        this.attributeName = attributeName;
        this.columnName = columnName;
        this.type = type;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
        this.defaultValue = defaultValue;
    }

    /**
     * Accepts the stored integer type code and converts it before delegating. An unknown code such
     * as 6 makes DatabasePrimitiveType throw ConnectionBusRuntimeException, so no Attribute is
     * created.
     */
    public Attribute(UUID guid, Entity entity, String attributeName, String columnName, int type, int length,
            int precision, int scale, String defaultValue) {

        this(guid, entity, attributeName, columnName, DatabasePrimitiveType.getPrimitiveType(type), length, precision,
                scale, defaultValue);
    }

    public UUID getGuid() {
        return guid;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * Dereferences the entity, so this throws NullPointerException if the attribute was built with
     * a null entity.
     */
    public UUID getEntityGuid() {
        return entity.getGuid();
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getColumnName() {
        return columnName;
    }

    public PrimitiveType getType() {
        return type;
    }

    /**
     * Converts the enum back to its stored code, for example Decimal becomes 5. A null type cannot
     * be converted, because the switch in DatabasePrimitiveType throws on null.
     */
    public int getTypeAsInt() {
        return DatabasePrimitiveType.getTypeAsInt(type);
    }

    public int getLength() {
        return length;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Based only on whether a sequence is attached, not on whether the type is
     * PrimitiveType.AutoNumber.
     */
    public boolean isAutoNumber() {
        return attributeSequence != null;
    }

    public void setAttributeSequence(AttributeSequence attributeSequence) {
        this.attributeSequence = attributeSequence;
    }

    public AttributeSequence getAttributeSequence() {
        return attributeSequence;
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Writes the "ATTRIBUTE" header at the given indentation and each field one level deeper. The
     * sequence's own toString is called with that deeper indentation and appended directly to the
     * builder.
     */
    public String toString(int indentation) {
        StringBuilder stringBuilder = new StringBuilder();
        WhiteSpaceUtil.addTabs(stringBuilder, indentation).append("ATTRIBUTE");
        indentation++;
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("guid: ").append(getGuid());
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("attribute name: ")
            .append(getAttributeName());
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("column name: ").append(getColumnName());
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("type: ").append(getType());
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("length: ").append(getLength());
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("precision: ").append(getPrecision());
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("scale: ").append(getScale());
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("default value: ")
            .append(getDefaultValue());
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("is autonumber: ").append(isAutoNumber());
        if (attributeSequence != null) {
            stringBuilder.append(getAttributeSequence().toString(indentation));
        }

        return stringBuilder.toString();
    }
}

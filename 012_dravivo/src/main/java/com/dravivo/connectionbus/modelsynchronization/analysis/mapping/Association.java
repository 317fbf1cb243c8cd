/*
 * Holds the mapping of one association: its guid, name and table name, the parent and child Entity
 * objects, and the column names on each side. All of these are fixed at construction. The two
 * index names are the only mutable state: they are null until their setters run, and toString
 * leaves them out while null. Entity keeps Association objects in its parent and child maps keyed
 * by getGuid.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;

import java.util.UUID;

/**
 * Represents the database mapping of an association.
 */
public class Association {

    private final UUID guid;
    private final String associationName;
    private final String tableName;
    private final Entity parentEntity;
    private final Entity childEntity;
    private final String parentColumnName;
    private final String childColumnName;

    /**
     * Assigned after construction through setIndexName and setPkIndexName, so either can still be
     * null when read.
     */
    private String indexName;
    private String pkIndexName;

    public Association(UUID guid, String associationName, String tableName, Entity parentEntity, Entity childEntity,
            String parentColumnName, String childColumnName) {

        this.guid = guid;
        this.associationName = associationName;
        this.tableName = tableName;
        this.parentEntity = parentEntity;
        this.childEntity = childEntity;
        this.parentColumnName = parentColumnName;
        this.childColumnName = childColumnName;
    }

    public UUID getGuid() {
        return guid;
    }

    public String getAssociationName() {
        return associationName;
    }

    public String getTableName() {
        return tableName;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    public Entity getChildEntity() {
        return childEntity;
    }

    public String getParentColumnName() {
        return parentColumnName;
    }

    public String getChildColumnName() {
        return childColumnName;
    }

    public String getPkIndexName() {
        return pkIndexName;
    }

    public void setPkIndexName(String pkIndexName) {
        this.pkIndexName = pkIndexName;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    /**
     * Delegates to the indented form with indentation 0.
     */
    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Writes the "ASSOCIATION" header at the given indentation and each field one level deeper.
     * The parent and child entities are printed only by guid, so both must be non-null here or
     * getGuid throws a NullPointerException. For example, with indentation 1 the header gets one
     * tab and each field line starts with a newline and two tabs.
     */
    public String toString(int indentation) {
        StringBuilder stringBuilder = new StringBuilder();
        WhiteSpaceUtil.addTabs(stringBuilder, indentation).append("ASSOCIATION");
        indentation++;
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("guid: ").append(getGuid());
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("association name: ")
            .append(getAssociationName());
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("table name: ").append(getTableName());
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("parent guid: ")
            .append(getParentEntity().getGuid());
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("child guid: ")
            .append(getChildEntity().getGuid());
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("parent column name: ")
            .append(getParentColumnName());
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("child column name: ")
            .append(getChildColumnName());
        // The optional index names are printed only once set, so a freshly constructed association
        // shows seven field lines.
        if (getPkIndexName() != null) {
            WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("primary key index name: ")
                .append(getPkIndexName());
        }
        if (getIndexName() != null) {
            WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("association index name: ")
                .append(getIndexName());
        }

        return stringBuilder.toString();
    }
}

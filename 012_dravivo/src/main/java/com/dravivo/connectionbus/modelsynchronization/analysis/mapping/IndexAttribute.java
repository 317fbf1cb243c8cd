/*
 * Describes one column of an index that points either at an Attribute or at an Association,
 * together with a sort direction. The three getIndexColumn getters use the attribute when it is
 * set and otherwise fall back to the association. Callers therefore get one column GUID, column
 * name and unmapped name, whichever kind backs the column.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.connectionbus.modelsynchronization.analysis.SortDirection;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;

import java.util.UUID;

public class IndexAttribute {

    private final UUID indexGuid;
    private final SortDirection sortDirection;

    // For an index column, either an attribute or
    // an association must be set.
    private Attribute attribute;
    private Association association;

    /**
     * Create an index attribute that points to an attribute.
     */
    public IndexAttribute(final UUID indexGuid, final Attribute attribute, final SortDirection sortDirection) {
        this.indexGuid = indexGuid;
        this.attribute = attribute;
        this.sortDirection = sortDirection;
    }

    /**
     * Create an index attribute that points to an association.
     */
    public IndexAttribute(final UUID indexGuid, final Association association, final SortDirection sortDirection) {
        this.indexGuid = indexGuid;
        this.association = association;
        this.sortDirection = sortDirection;
    }

    public UUID getIndexGuid() {
        return this.indexGuid;
    }

    public SortDirection getSortDirection() {
        return sortDirection;
    }

    /**
     * EntityIndex.addAttribute stores this column under the returned GUID. If the attribute
     * constructor was given a null attribute, the association is null too, so this getter and the
     * two name getters throw NullPointerException.
     */
    public UUID getIndexColumnGuid() {
        if (this.attribute != null) {
            return attribute.getGuid();
        }
        return association.guid();
    }

    /**
     * For an association, the child column name is used, not the parent column name.
     */
    public String getIndexColumnName() {
        if (this.attribute != null) {
            return attribute.getColumnName();
        }
        return association.childColumnName();
    }

    public String getIndexUnmappedName() {
        if (this.attribute != null) {
            return attribute.getAttributeName();
        }
        return association.associationName();
    }

    // <editor-fold defaultstate="collapsed" desc="toString implementation">
    @Override
    public String toString() {
        return this.toString(0);
    }

    /**
     * Prints only the column name and the sort direction. Two columns with different GUIDs but the
     * same name and direction therefore print identically.
     */
    public String toString(final int tabCount) {
        StringBuilder sb = new StringBuilder();
        WhiteSpaceUtil.addTabs(sb, tabCount).append("INDEXATTRIBUTE");
        int newTabCount = tabCount + 1;
        WhiteSpaceUtil.addNewLineWithTabs(sb, newTabCount).append("column name: ").append(this.getIndexColumnName());
        WhiteSpaceUtil.addNewLineWithTabs(sb, newTabCount).append("sort direction: ").append(this.getSortDirection());
        return sb.toString();
    }
    // </editor-fold>

}

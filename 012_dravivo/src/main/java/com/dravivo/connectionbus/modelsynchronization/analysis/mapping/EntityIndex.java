/*
 * Holds one index of an Entity as its GUID, its name and an ordered set of IndexAttribute columns,
 * and renders it as indented text. Columns are keyed by the GUID each IndexAttribute returns from
 * getIndexColumnGuid, and getAttribute looks them up with that same key.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class EntityIndex {

    private final UUID guid;
    private final Entity entity;
    private final String name;
    /**
     * Insertion order is the column order of the index. Adding a second column with an existing
     * GUID replaces the stored value but keeps the position it first had.
     */
    private Map<UUID, IndexAttribute> attributesByAttributeGuid = new LinkedHashMap<>();

    public EntityIndex(UUID guid, Entity entity, String name) {
        this.guid = guid;
        this.entity = entity;
        this.name = name;
    }

    public UUID getGuid() {
        return this.guid;
    }

    public Entity getEntity() {
        return this.entity;
    }

    public UUID getEntityGuid() {
        return entity.getGuid();
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns a live view of the map values, so columns added later through addAttribute also
     * appear in it.
     */
    public Collection<IndexAttribute> getAttributes() {
        return this.attributesByAttributeGuid.values();
    }

    public void addAttribute(final IndexAttribute indexAttribute) {
        this.attributesByAttributeGuid.put(indexAttribute.getIndexColumnGuid(), indexAttribute);
    }

    public IndexAttribute getAttribute(final UUID indexColumnGuid) {
        return this.attributesByAttributeGuid.get(indexColumnGuid);
    }

    // <editor-fold defaultstate="collapsed" desc="toString implementation">
    @Override
    public String toString() {
        return this.toString(0);
    }

    /**
     * The header sits at tabCount, and guid, name and each attribute sit one level deeper. A line
     * break follows every attribute.
     */
    public String toString(final int tabCount) {
        StringBuilder sb = new StringBuilder();
        WhiteSpaceUtil.addTabs(sb, tabCount).append("INDEX");
        int newTabCount = tabCount + 1;
        WhiteSpaceUtil.addNewLineWithTabs(sb, newTabCount).append("guid: ").append(this.getGuid());
        WhiteSpaceUtil.addNewLineWithTabs(sb, newTabCount).append("name: ").append(this.getName());
        WhiteSpaceUtil.addNewLine(sb);
        for (IndexAttribute indexAttribute : this.getAttributes()) {
            sb.append(indexAttribute.toString(newTabCount));
            WhiteSpaceUtil.addNewLine(sb);
        }
        return sb.toString();
    }
    // </editor-fold>
}

/*
 * Holds the entities of a model keyed by GUID in insertion order and searches them for indexes and
 * attributes by GUID. toString renders the whole model as indented text.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class MappingModel {

    private Map<UUID, Entity> entityMap = new LinkedHashMap<>();

    /**
     * An entity with an existing GUID replaces the earlier one but keeps its position. Returns
     * this so calls can be chained.
     */
    public MappingModel addEntity(final Entity entity) {
        entityMap.put(entity.getGuid(), entity);
        return this;
    }

    public Collection<Entity> getEntities() {
        return entityMap.values();
    }

    public Entity getEntity(final UUID guid) {
        return entityMap.get(guid);
    }

    /**
     * Searches the entities in insertion order, asking each one through Entity.getIndex. The first
     * non-null result wins, and null means no entity has that index. The cost grows with the
     * number of entities.
     */
    public EntityIndex getIndex(final UUID indexGuid) {
        EntityIndex result;
        for (Entity entity: entityMap.values()) {
            result = entity.getIndex(indexGuid);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Same first-match search as getIndex, but through Entity.getAttribute.
     */
    public Attribute getAttribute(final UUID attributeGuid){
        Attribute result;
        for (Entity entity: entityMap.values()) {
            result = entity.getAttribute(attributeGuid);
            if (result != null){
                return result;
            }
        }
        return null;
    }

    // <editor-fold defaultstate="collapsed" desc="toString implementation">
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ENTITIES");
        WhiteSpaceUtil.addNewLine(sb);
        for (Entity entity : this.getEntities()) {
            sb.append(entity.toString(1));
            WhiteSpaceUtil.addNewLine(sb);
        }
        return sb.toString();
    }
    // </editor-fold>
}

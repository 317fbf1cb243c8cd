/*
 * Holds the mapping of one entity together with its attributes, parent and child associations,
 * indexes and sub-entities. Attributes, associations and indexes are kept in insertion-ordered
 * maps keyed by each object's guid. Adding an object whose guid is already present replaces the
 * earlier one but keeps its original position. The getters hand out the live collections, so
 * changes made through them affect this entity directly. toString prints the fields, attributes,
 * indexes and both association lists, but not the sub-entities.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Represents the database mapping of an entity.
 * Also contains the attributes, associations and indices of the entity.
 */
public class Entity {

    private final UUID guid;
    private final String entityName;
    private final String tableName;
    private final UUID superEntityGuid;
    /**
     * LinkedHashMap keeps the order in which attributes were added, which is the order
     * getAttributes and toString present them in.
     */
    private final Map<UUID, Attribute> attributes = new LinkedHashMap<>();
    private final Map<UUID, Association> parentAssociations = new LinkedHashMap<>();
    private final Map<UUID, Association> childAssociations = new LinkedHashMap<>();
    private final Map<UUID, EntityIndex> indices = new LinkedHashMap<>();
    /**
     * Filled only through addSubEntity. Duplicates are not checked, so adding the same entity
     * twice lists it twice.
     */
    private final List<Entity> subEntities = new ArrayList<>();

    public Entity(UUID guid, String entityName, String tableName, UUID superEntityGuid) {
        this.guid = guid;
        this.entityName = entityName;
        this.tableName = tableName;
        this.superEntityGuid = superEntityGuid;
    }

    public UUID getGuid() {
        return guid;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTableName() {
        return tableName;
    }

    public UUID getSuperEntityGuid() {
        return superEntityGuid;
    }

    /**
     * Returns the map's live values view: callers see later additions and can remove entries
     * through it, but cannot add through it.
     */
    public Collection<Attribute> getAttributes() {
        return attributes.values();
    }

    public void addAttribute(Attribute attribute) {
        attributes.put(attribute.getGuid(), attribute);
    }

    public Attribute getAttribute(UUID uuid) {
        return attributes.get(uuid);
    }

    public Collection<Association> getParentAssociations() {
        return parentAssociations.values();
    }

    /**
     * Returns this entity so that calls can be chained.
     */
    public Entity addParentAssociation(Association association) {
        parentAssociations.put(association.getGuid(), association);
        return this;
    }

    public Association getParentAssociation(UUID uuid) {
        return parentAssociations.get(uuid);
    }

    public Collection<Association> getChildAssociations() {
        return childAssociations.values();
    }

    public Entity addChildAssociation(Association association) {
        childAssociations.put(association.getGuid(), association);
        return this;
    }

    public Association getChildAssociation(UUID uuid) {
        return childAssociations.get(uuid);
    }

    public Collection<EntityIndex> getIndices() {
        return indices.values();
    }

    public void addIndex(EntityIndex entityIndex) {
        indices.put(entityIndex.getGuid(), entityIndex);
    }

    public EntityIndex getIndex(UUID uuid) {
        return indices.get(uuid);
    }

    /**
     * Returns the internal list itself, so callers can modify it directly.
     */
    public List<Entity> getSubEntities() {
        return subEntities;
    }

    public boolean hasSubEntities() {
        return subEntities.size() > 0;
    }

    public void addSubEntity(Entity subEntity) {
        subEntities.add(subEntity);
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Unlike Association and Attribute, the header and fields are written at the same indentation,
     * and nested objects are printed at that indentation too. Sub-entities are not included in the
     * output.
     */
    public String toString(int indentation) {
        StringBuilder stringBuilder = new StringBuilder();
        WhiteSpaceUtil.addTabs(stringBuilder, indentation).append("ENTITY");
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("guid: ").append(getGuid());
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("entity name: ")
            .append(getEntityName());
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("table name: ").append(getTableName());
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("super entity guid: ")
            .append(getSuperEntityGuid());

        // The blank-line separators let each nested block's header, which only adds tabs, start on
        // its own line.
        WhiteSpaceUtil.addNewLine(stringBuilder);
        for (Attribute attribute : getAttributes()) {
            stringBuilder.append(attribute.toString(indentation));
            WhiteSpaceUtil.addNewLine(stringBuilder);
        }

        for (EntityIndex index : getIndices()) {
            stringBuilder.append(index.toString(indentation));
            WhiteSpaceUtil.addNewLine(stringBuilder);
        }

        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("PARENT ASSOCIATIONS");
        for (Association parentAssociation : getParentAssociations()) {
            stringBuilder.append(parentAssociation.toString(indentation));
            WhiteSpaceUtil.addNewLine(stringBuilder);
        }
        WhiteSpaceUtil.addNewLineWithTabs(stringBuilder, indentation).append("CHILD ASSOCIATIONS");
        for (Association childAssociation : getChildAssociations()) {
            stringBuilder.append(childAssociation.toString(indentation));
            WhiteSpaceUtil.addNewLine(stringBuilder);
        }

        WhiteSpaceUtil.addNewLine(stringBuilder);

        return stringBuilder.toString();
    }


}

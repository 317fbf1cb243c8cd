/*
 * Resolves the names of a fixed set of bookkeeping tables and their columns and indexes by passing
 * logical names, held in private constants, to a Mapper. Each table has its own group: one
 * constant for the logical table name, constants for its logical column names, and getters that
 * hand the pair to mapper.getOrCreateTableName, getOrCreateColumnName or getOrCreateIndexName.
 * Nothing is cached here. Every getter call goes to the mapper again and returns whatever it
 * yields at that moment, so callers must build the class with the Mapper they want names from.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.connectionbus.mapping.Mapper;

public class MappingConstants {

    /**
     * The only source of every name returned here; the instance keeps no other state.
     */
    private final Mapper mapper;

    /**
     * Logical table names go to the mapper unchanged. A column constant only has meaning together
     * with its table constant, which is why several tables can reuse the same column string, such
     * as id.
     */
    private static final String COMPONENT = "mendixsystem$component";
    private static final String COMPONENT_ID = "id";
    private static final String COMPONENT_PREFIX = "prefix";

    /**
     * The same logical name is the first argument of the two component column getters, so table
     * and column names come from one mapping.
     */
    public String getComponent() {
        return mapper.getOrCreateTableName(COMPONENT);
    }

    public String getComponentId() {
        return mapper.getOrCreateColumnName(COMPONENT, COMPONENT_ID);
    }

    public String getComponentPrefix() {
        return mapper.getOrCreateColumnName(COMPONENT, COMPONENT_PREFIX);
    }

    /**
     * Entity table group. entity_name serves both as a column and, in getEntityNameIndexName, as
     * the column argument for an index name.
     */
    private static final String ENTITY = "mendixsystem$entity";
    private static final String ENTITY_ID = "id";
    private static final String ENTITY_ENTITY_NAME = "entity_name";
    private static final String ENTITY_TABLE_NAME = "table_name";
    private static final String ENTITY_SUPERENTITY_ID = "superentity_id";

    public String getEntity() {
        return mapper.getOrCreateTableName(ENTITY);
    }

    public String getEntityId() {
        return mapper.getOrCreateColumnName(ENTITY, ENTITY_ID);
    }

    public String getEntityEntityName() {
        return mapper.getOrCreateColumnName(ENTITY, ENTITY_ENTITY_NAME);
    }

    public String getEntityTableName() {
        return mapper.getOrCreateColumnName(ENTITY, ENTITY_TABLE_NAME);
    }

    /**
     * superentity_id is a column of the entity table itself and is passed with ENTITY, like the
     * other columns of this group.
     */
    public String getEntitySuperentityId() {
        return mapper.getOrCreateColumnName(ENTITY, ENTITY_SUPERENTITY_ID);
    }

    /**
     * Unlike the column getters, this calls getOrCreateIndexName with the entity table and its
     * entity_name column, so the index name is tied to that column.
     */
    public String getEntityNameIndexName() {
        return mapper.getOrCreateIndexName(ENTITY, ENTITY_ENTITY_NAME);
    }

    /**
     * Attribute table group with eight column constants. Each getter below passes ATTRIBUTE
     * together with one of them.
     */
    private static final String ATTRIBUTE = "mendixsystem$attribute";
    private static final String ATTRIBUTE_ID = "id";
    private static final String ATTRIBUTE_ENTITY_ID = "entity_id";
    private static final String ATTRIBUTE_ATTRIBUTE_NAME = "attribute_name";
    private static final String ATTRIBUTE_COLUMN_NAME = "column_name";
    private static final String ATTRIBUTE_TYPE = "type";
    private static final String ATTRIBUTE_LENGTH = "length";
    private static final String ATTRIBUTE_DEFAULT_VALUE = "default_value";
    private static final String ATTRIBUTE_IS_AUTO_NUMBER = "is_auto_number";

    public String getAttribute() {
        return mapper.getOrCreateTableName(ATTRIBUTE);
    }

    public String getAttributeId() {
        return mapper.getOrCreateColumnName(ATTRIBUTE, ATTRIBUTE_ID);
    }

    public String getAttributeEntityId() {
        return mapper.getOrCreateColumnName(ATTRIBUTE, ATTRIBUTE_ENTITY_ID);
    }

    public String getAttributeAttributeName() {
        return mapper.getOrCreateColumnName(ATTRIBUTE, ATTRIBUTE_ATTRIBUTE_NAME);
    }

    public String getAttributeColumnName() {
        return mapper.getOrCreateColumnName(ATTRIBUTE, ATTRIBUTE_COLUMN_NAME);
    }

    public String getAttributeType() {
        return mapper.getOrCreateColumnName(ATTRIBUTE, ATTRIBUTE_TYPE);
    }

    public String getAttributeLength() {
        return mapper.getOrCreateColumnName(ATTRIBUTE, ATTRIBUTE_LENGTH);
    }

    public String getAttributeDefaultValue() {
        return mapper.getOrCreateColumnName(ATTRIBUTE, ATTRIBUTE_DEFAULT_VALUE);
    }

    public String getAttributeIsAutoNumber() {
        return mapper.getOrCreateColumnName(ATTRIBUTE, ATTRIBUTE_IS_AUTO_NUMBER);
    }

    private static final String INDEX = "mendixsystem$index";
    private static final String INDEX_ID = "id";
    private static final String INDEX_TABLE_ID = "table_id";
    private static final String INDEX_INDEX_NAME = "index_name";

    public String getIndex() {
        return mapper.getOrCreateTableName(INDEX);
    }

    public String getIndexId() {
        return mapper.getOrCreateColumnName(INDEX, INDEX_ID);
    }

    public String getIndexTableId() {
        return mapper.getOrCreateColumnName(INDEX, INDEX_TABLE_ID);
    }

    public String getIndexIndexName() {
        return mapper.getOrCreateColumnName(INDEX, INDEX_INDEX_NAME);
    }

    /**
     * Index column table group. Its four columns are resolved against INDEX_COLUMN, not INDEX, so
     * index_id here is a different argument pair from the index table's id.
     */
    private static final String INDEX_COLUMN = "mendixsystem$index_column";
    private static final String INDEX_COLUMN_INDEX_ID = "index_id";
    private static final String INDEX_COLUMN_COLUMN_ID = "column_id";
    private static final String INDEX_COLUMN_SORT_ORDER = "sort_order";
    private static final String INDEX_COLUMN_ORDINAL = "ordinal";

    public String getIndexColumn() {
        return mapper.getOrCreateTableName(INDEX_COLUMN);
    }

    /**
     * Passes INDEX_COLUMN with index_id, whereas getIndexId passes INDEX with id, so the mapper
     * receives different pairs for the two.
     */
    public String getIndexColumnIndexId() {
        return mapper.getOrCreateColumnName(INDEX_COLUMN, INDEX_COLUMN_INDEX_ID);
    }

    public String getIndexColumnColumnId() {
        return mapper.getOrCreateColumnName(INDEX_COLUMN, INDEX_COLUMN_COLUMN_ID);
    }

    public String getIndexColumnSortOrder() {
        return mapper.getOrCreateColumnName(INDEX_COLUMN, INDEX_COLUMN_SORT_ORDER);
    }

    public String getIndexColumnOrdinal() {
        return mapper.getOrCreateColumnName(INDEX_COLUMN, INDEX_COLUMN_ORDINAL);
    }

    /**
     * Association table group. Its table_name constant has the same string as ENTITY_TABLE_NAME,
     * but it is passed with ASSOCIATION, so the mapper gets a different table argument than for
     * the entity table.
     */
    private static final String ASSOCIATION = "mendixsystem$association";
    private static final String ASSOCIATION_ID = "id";
    private static final String ASSOCIATION_ASSOCIATION_NAME = "association_name";
    private static final String ASSOCIATION_TABLE_NAME = "table_name";
    private static final String ASSOCIATION_PARENT_ENTITY_ID = "parent_entity_id";
    private static final String ASSOCIATION_CHILD_ENTITY_ID = "child_entity_id";
    private static final String ASSOCIATION_PARENT_COLUMN_NAME = "parent_column_name";
    private static final String ASSOCIATION_CHILD_COLUMN_NAME = "child_column_name";
    private static final String ASSOCIATION_PK_INDEX_NAME = "pk_index_name";
    private static final String ASSOCIATION_INDEX_NAME = "index_name";

    public String getAssociation() {
        return mapper.getOrCreateTableName(ASSOCIATION);
    }

    public String getAssociationId() {
        return mapper.getOrCreateColumnName(ASSOCIATION, ASSOCIATION_ID);
    }

    public String getAssociationAssociationName() {
        return mapper.getOrCreateColumnName(ASSOCIATION, ASSOCIATION_ASSOCIATION_NAME);
    }

    public String getAssociationTableName() {
        return mapper.getOrCreateColumnName(ASSOCIATION, ASSOCIATION_TABLE_NAME);
    }

    public String getAssociationParentEntityId() {
        return mapper.getOrCreateColumnName(ASSOCIATION, ASSOCIATION_PARENT_ENTITY_ID);
    }

    public String getAssociationChildEntityId() {
        return mapper.getOrCreateColumnName(ASSOCIATION, ASSOCIATION_CHILD_ENTITY_ID);
    }

    public String getAssociationParentColumnName() {
        return mapper.getOrCreateColumnName(ASSOCIATION, ASSOCIATION_PARENT_COLUMN_NAME);
    }

    public String getAssociationChildColumnName() {
        return mapper.getOrCreateColumnName(ASSOCIATION, ASSOCIATION_CHILD_COLUMN_NAME);
    }

    /**
     * pk_index_name and index_name are resolved through getOrCreateColumnName. These two getters
     * therefore return the names of columns of the association table, not names from
     * getOrCreateIndexName.
     */
    public String getAssociationPkIndexName() {
        return mapper.getOrCreateColumnName(ASSOCIATION, ASSOCIATION_PK_INDEX_NAME);
    }

    public String getAssociationIndexName() {
        return mapper.getOrCreateColumnName(ASSOCIATION, ASSOCIATION_INDEX_NAME);
    }

    /**
     * Version table group. Unlike most other groups, it has no id column constant.
     */
    private static final String VERSION = "mendixsystem$version";
    private static final String VERSION_VERSIONNUMBER = "versionnumber";
    private static final String VERSION_LASTSYNCDATE = "lastsyncdate";
    private static final String VERSION_PREANALYSISMIGRATIONVERSIONNUMBER = "preanalysismigrationversionnumber";
    private static final String VERSION_MODELVERSIONNUMBER = "modelversionnumber";
    private static final String VERSION_SPRINTRPROJECTNAME = "sprintrprojectname";

    public String getVersion() {
        return mapper.getOrCreateTableName(VERSION);
    }

    public String getVersionVersionnumber() {
        return mapper.getOrCreateColumnName(VERSION, VERSION_VERSIONNUMBER);
    }

    public String getVersionLastsyncdate() {
        return mapper.getOrCreateColumnName(VERSION, VERSION_LASTSYNCDATE);
    }

    public String getVersionPreAnalysisMigrationVersionNumber() {
        return mapper.getOrCreateColumnName(VERSION, VERSION_PREANALYSISMIGRATIONVERSIONNUMBER);
    }

    public String getVersionModelVersionNumber() {
        return mapper.getOrCreateColumnName(VERSION, VERSION_MODELVERSIONNUMBER);
    }

    public String getVersionSprintrProjectName() {
        return mapper.getOrCreateColumnName(VERSION, VERSION_SPRINTRPROJECTNAME);
    }

    /**
     * Sequence table group. It has a name column but no id constant, and name is also the column
     * passed to getOrCreateIndexName in getSequenceNameIndexName.
     */
    private static final String SEQUENCE = "mendixsystem$sequence";
    private static final String SEQUENCE_NAME = "name";
    private static final String SEQUENCE_ATTRIBUTE_ID = "attribute_id";
    private static final String SEQUENCE_START_VALUE = "start_value";
    private static final String SEQUENCE_CURRENT_VALUE = "current_value";

    public String getSequence() {
        return mapper.getOrCreateTableName(SEQUENCE);
    }

    public String getSequenceName() {
        return mapper.getOrCreateColumnName(SEQUENCE, SEQUENCE_NAME);
    }

    public String getSequenceAttributeId() {
        return mapper.getOrCreateColumnName(SEQUENCE, SEQUENCE_ATTRIBUTE_ID);
    }

    public String getSequenceStartValue() {
        return mapper.getOrCreateColumnName(SEQUENCE, SEQUENCE_START_VALUE);
    }

    public String getSequenceCurrentValue() {
        return mapper.getOrCreateColumnName(SEQUENCE, SEQUENCE_CURRENT_VALUE);
    }

    public String getSequenceNameIndexName() {
        return mapper.getOrCreateIndexName(SEQUENCE, SEQUENCE_NAME);
    }

    /**
     * Entity identifier group. short_id serves both as a column and as the column argument of
     * getEntityIdentifierShortIdIndexName.
     */
    private static final String ENTITYIDENTIFIER = "mendixsystem$entityidentifier";
    private static final String ENTITYIDENTIFIER_ID = "id";
    private static final String ENTITYIDENTIFIER_SHORT_ID = "short_id";
    private static final String ENTITYIDENTIFIER_OBJECT_SEQUENCE = "object_sequence";

    public String getEntityIdentifier() {
        return mapper.getOrCreateTableName(ENTITYIDENTIFIER);
    }

    public String getEntityIdentifierId() {
        return mapper.getOrCreateColumnName(ENTITYIDENTIFIER, ENTITYIDENTIFIER_ID);
    }

    public String getEntityIdentifierShortId() {
        return mapper.getOrCreateColumnName(ENTITYIDENTIFIER, ENTITYIDENTIFIER_SHORT_ID);
    }

    public String getEntityIdentifierObjectSequence() {
        return mapper.getOrCreateColumnName(ENTITYIDENTIFIER, ENTITYIDENTIFIER_OBJECT_SEQUENCE);
    }

    /**
     * One of three getters here that call getOrCreateIndexName; the other two are
     * getEntityNameIndexName and getSequenceNameIndexName.
     */
    public String getEntityIdentifierShortIdIndexName() {
        return mapper.getOrCreateIndexName(ENTITYIDENTIFIER, ENTITYIDENTIFIER_SHORT_ID);
    }

    /**
     * The mapper is stored without a null check. A null mapper only fails, with
     * NullPointerException, when a getter is first called.
     */
    public MappingConstants(Mapper mapper) {
        this.mapper = mapper;
    }
}

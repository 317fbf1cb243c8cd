/*
 * Translates the fixed logical names of the system metadata tables, their columns and a few of
 * their indexes into physical names through the Mapper. Each getter makes exactly one Mapper call,
 * passing the logical table name, plus a logical column name for columns and indexes, and returns
 * the result without storing it. The private constants hold those logical names, grouped so that a
 * table's name comes first and its column names follow. A column constant means something only
 * with its table constant, since every column and index lookup passes both.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.mapping.Mapper;

public class MappingConstants {

	/**
	 * Every returned name is resolved by this mapper at call time; nothing is cached in this
	 * class, so a later call reflects whatever the mapper then holds.
	 */
	private final Mapper mapper;

	/**
	 * The mapper is stored unchecked; a null one fails only when a getter is first called, with a
	 * NullPointerException.
	 */
	public MappingConstants(Mapper mapper) {
		this.mapper = mapper;
	}

	private static final String COMPONENT = "mendixsystem$component";
	/**
	 * The id constants of the component, entity, attribute, index, association and
	 * entity-identifier tables all equal ConnectionBusConstants.ID, so only the table key passed
	 * alongside tells those id columns apart.
	 */
	private static final String COMPONENT_ID = ConnectionBusConstants.ID;
	private static final String COMPONENT_PREFIX = "prefix";

	private static final String ENTITY = "mendixsystem$entity";
	private static final String ENTITY_ID = ConnectionBusConstants.ID;
	private static final String ENTITY_ENTITY_NAME = "entity_name";
	/**
	 * The same table_name string is also the association table's table-name column; the two
	 * lookups differ only in the table key sent with it.
	 */
	private static final String ENTITY_TABLE_NAME = "table_name";
	private static final String ENTITY_SUPERENTITY_ID = "superentity_id";

	private static final String ATTRIBUTE = "mendixsystem$attribute";
	private static final String ATTRIBUTE_ID = ConnectionBusConstants.ID;
	private static final String ATTRIBUTE_ENTITY_ID = "entity_id";
	private static final String ATTRIBUTE_ATTRIBUTE_NAME = "attribute_name";
	private static final String ATTRIBUTE_COLUMN_NAME = "column_name";
	private static final String ATTRIBUTE_TYPE = "type";
	private static final String ATTRIBUTE_LENGTH = "length";
	private static final String ATTRIBUTE_DEFAULT_VALUE = "default_value";
	private static final String ATTRIBUTE_IS_AUTO_NUMBER = "is_auto_number";

	private static final String INDEX = "mendixsystem$index";
	private static final String INDEX_ID = ConnectionBusConstants.ID;
	private static final String INDEX_TABLE_ID = "table_id";
	private static final String INDEX_INDEX_NAME = "index_name";

	/**
	 * The index-column table has no id constant, so no id getter exists for it; its four column
	 * keys are always sent with this table key.
	 */
	private static final String INDEX_COLUMN = "mendixsystem$index_column";
	private static final String INDEX_COLUMN_INDEX_ID = "index_id";
	private static final String INDEX_COLUMN_COLUMN_ID = "column_id";
	private static final String INDEX_COLUMN_SORT_ORDER = "sort_order";
	private static final String INDEX_COLUMN_ORDINAL = "ordinal";

	private static final String ASSOCIATION = "mendixsystem$association";
	private static final String ASSOCIATION_ID = ConnectionBusConstants.ID;
	private static final String ASSOCIATION_ASSOCIATION_NAME = "association_name";
	private static final String ASSOCIATION_TABLE_NAME = "table_name";
	private static final String ASSOCIATION_PARENT_ENTITY_ID = "parent_entity_id";
	private static final String ASSOCIATION_CHILD_ENTITY_ID = "child_entity_id";
	private static final String ASSOCIATION_PARENT_COLUMN_NAME = "parent_column_name";
	private static final String ASSOCIATION_CHILD_COLUMN_NAME = "child_column_name";
	/**
	 * pk_index_name and index_name are resolved by their getters through getOrCreateColumnName, so
	 * they yield column names, not index names.
	 */
	private static final String ASSOCIATION_PK_INDEX_NAME = "pk_index_name";
	private static final String ASSOCIATION_INDEX_NAME = "index_name";

	/**
	 * The version and sequence tables also define no id constant, and therefore have no id getter.
	 */
	private static final String VERSION = "mendixsystem$version";
	private static final String VERSION_VERSIONNUMBER = "versionnumber";
	private static final String VERSION_LASTSYNCDATE = "lastsyncdate";
	private static final String VERSION_PREANALYSISMIGRATIONVERSIONNUMBER = "preanalysismigrationversionnumber";
	private static final String VERSION_MODELVERSIONNUMBER = "modelversionnumber";
	private static final String VERSION_SPRINTRPROJECTNAME = "sprintrprojectname";

	private static final String SEQUENCE = "mendixsystem$sequence";
	private static final String SEQUENCE_NAME = "name";
	private static final String SEQUENCE_ATTRIBUTE_ID = "attribute_id";
	private static final String SEQUENCE_START_VALUE = "start_value";
	private static final String SEQUENCE_CURRENT_VALUE = "current_value";

	private static final String ENTITYIDENTIFIER = "mendixsystem$entityidentifier";
	private static final String ENTITYIDENTIFIER_ID = ConnectionBusConstants.ID;
	private static final String ENTITYIDENTIFIER_SHORT_ID = "short_id";
	private static final String ENTITYIDENTIFIER_OBJECT_SEQUENCE = "object_sequence";

	/**
	 * Table getters pass only the logical table key to getOrCreateTableName; whether a name is
	 * created or just looked up is left to the mapper.
	 */
	public String getComponent() {
		return mapper.getOrCreateTableName(COMPONENT);
	}

	/**
	 * Column getters send the table key together with the column key, so the mapper sees which
	 * table each shared key, such as the id key, belongs to.
	 */
	public String getComponentId() {
		return mapper.getOrCreateColumnName(COMPONENT, COMPONENT_ID);
	}

	public String getComponentPrefix() {
		return mapper.getOrCreateColumnName(COMPONENT, COMPONENT_PREFIX);
	}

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

	public String getEntitySuperentityId() {
		return mapper.getOrCreateColumnName(ENTITY, ENTITY_SUPERENTITY_ID);
	}

	/**
	 * Unlike the column getters, this resolves an index name through getOrCreateIndexName, using
	 * the same entity and entity_name pair that getEntityEntityName sends for the column itself.
	 */
	public String getEntityNameIndexName() {
		return mapper.getOrCreateIndexName(ENTITY, ENTITY_ENTITY_NAME);
	}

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

	public String getIndexColumn() {
		return mapper.getOrCreateTableName(INDEX_COLUMN);
	}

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
	 * Although the key names an index, this goes through getOrCreateColumnName like the other
	 * association columns and returns a column name.
	 */
	public String getAssociationPkIndexName() {
		return mapper.getOrCreateColumnName(ASSOCIATION, ASSOCIATION_PK_INDEX_NAME);
	}

	public String getAssociationIndexName() {
		return mapper.getOrCreateColumnName(ASSOCIATION, ASSOCIATION_INDEX_NAME);
	}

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

	/**
	 * Index name for the sequence table built from the same table and name pair that
	 * getSequenceName sends for the column.
	 */
	public String getSequenceNameIndexName() {
		return mapper.getOrCreateIndexName(SEQUENCE, SEQUENCE_NAME);
	}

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
	 * Index name built from the entity-identifier table and short_id pair, the same keys
	 * getEntityIdentifierShortId sends for the column.
	 */
	public String getEntityIdentifierShortIdIndexName() {
		return mapper.getOrCreateIndexName(ENTITYIDENTIFIER, ENTITYIDENTIFIER_SHORT_ID);
	}
}

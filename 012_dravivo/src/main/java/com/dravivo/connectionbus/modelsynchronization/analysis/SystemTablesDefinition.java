/*
 * Describes the storage layout of the bookkeeping tables as in-memory Table objects: each table is
 * built with its columns, primary key and any secondary indexes. Every builder takes a
 * MappingConstants created from the caller's Mapper, so table, column and index names all come
 * from that object rather than being fixed here. getSystemTables collects eight of these
 * definitions into one ordered list. The component table and the entity-identifier table can also
 * be requested on their own. Nothing is cached: every call builds new Table, Column and Index
 * instances.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis;

import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.IndexColumn;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.PrimaryKey;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Defines the format of the system tables.
 */
public class SystemTablesDefinition {

    /**
     * Builds all eight system table definitions in a fixed order: entity, attribute, index, index
     * column, association, version, sequence, entity identifier. The component table from
     * getComponentTable is not part of this list.
     */
    public static List<Table> getSystemTables(Mapper mapper) {
        List<Table> tables = new ArrayList<>();

        // One MappingConstants instance is shared by all builders, so every table's names are
        // resolved through the same mapper in a single call.
        MappingConstants mappingConstants = new MappingConstants(mapper);
        Table systemTable = getSystemTableDefinition(mappingConstants);
        Table columnTable = getSystemColumnDefinition(mappingConstants);
        Table indexTable = getSystemIndexDefinition(mappingConstants);
        Table indexColumnTable = getSystemIndexColumnDefinition(mappingConstants);
        Table associationTable = getSystemAssociationDefinition(mappingConstants);
        Table versionTable = getSystemVersionTableDefinition(mappingConstants);
        Table sequenceTable = getSystemSequenceTableDefinition(mappingConstants);
        Table entityIdentifierTable = getSystemEntityIdentifierTableDefinition(mappingConstants);

        // Tables are added in the same order they were built, so callers iterating the list see
        // this exact sequence.
        tables.add(systemTable);
        tables.add(columnTable);
        tables.add(indexTable);
        tables.add(indexColumnTable);
        tables.add(associationTable);
        tables.add(versionTable);
        tables.add(sequenceTable);
        tables.add(entityIdentifierTable);

        return tables;
    }

    /**
     * Builds the component table separately from getSystemTables, with its own MappingConstants.
     * It has an id of 36 characters as the primary key and a prefix column limited to 5
     * characters.
     */
    public static Table getComponentTable(Mapper mapper) {
        MappingConstants mappingConstants = new MappingConstants(mapper);
        Table componentTable = new Table(mappingConstants.getComponent());
        // The number after the JDBC type is the length used with NVARCHAR. 36 is the length of a
        // UUID in its standard hyphenated text form.
        Column componentIdOid = new Column(componentTable, mappingConstants.getComponentId(), Types.NVARCHAR, 36, 0, 0,
                null, false, true);
        Column componentPrefix = new Column(componentTable, mappingConstants.getComponentPrefix(), Types.NVARCHAR, 5, 0,
                0, null, false, true);

        componentTable.addColumn(componentIdOid);
        componentTable.addColumn(componentPrefix);

        // Only the id column is added to the key, so the prefix column has no uniqueness
        // constraint from this definition.
        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(componentIdOid);
        componentTable.setPrimaryKey(primaryKey);

        return componentTable;
    }

    /**
     * Builds the entity table with an id, an entity name (up to 511 characters), a table name and
     * a super-entity reference. The id is the primary key, and a separate index covers the entity
     * name.
     */
    private static Table getSystemTableDefinition(MappingConstants mappingConstants) {
        Table systemTable = new Table(mappingConstants.getEntity());
        Column systemTableId = new Column(systemTable, mappingConstants.getEntityId(), Types.NVARCHAR, 36, 0, 0, null,
                false, true);
        Column entityName = new Column(systemTable, mappingConstants.getEntityEntityName(), Types.NVARCHAR, 511, 0, 0,
                null, false, true);
        Column tableName = new Column(systemTable, mappingConstants.getEntityTableName(), Types.NVARCHAR, 255, 0, 0,
                null, false, true);
        // Unlike the other three columns, this one passes false as the final argument and allows
        // 255 characters rather than the 36 used for the id.
        Column superentityId = new Column(systemTable, mappingConstants.getEntitySuperentityId(), Types.NVARCHAR, 255,
                0, 0, null, false, false);

        systemTable.addColumn(systemTableId);
        systemTable.addColumn(entityName);
        systemTable.addColumn(tableName);
        systemTable.addColumn(superentityId);

        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(systemTableId);
        systemTable.setPrimaryKey(primaryKey);

        // The entity-name index holds a single ascending column. Its name also comes from
        // MappingConstants.
        Index entityNameIndex = new Index(systemTable, mappingConstants.getEntityNameIndexName());
        IndexColumn indexColumn = new IndexColumn(entityName, SortDirection.ASC);
        entityNameIndex.addColumn(indexColumn);
        systemTable.addIndex(entityNameIndex);

        return systemTable;
    }

    /**
     * Builds the attribute table: id, owning entity reference, attribute and column names, type
     * code, length, default value and an autonumber flag. Only the id forms the primary key.
     */
    private static Table getSystemColumnDefinition(MappingConstants mappingConstants) {
        Table systemTable = new Table(mappingConstants.getAttribute());
        Column systemTableId = new Column(systemTable, mappingConstants.getAttributeId(), Types.NVARCHAR, 36, 0, 0,
                null, false, true);
        Column entityId = new Column(systemTable, mappingConstants.getAttributeEntityId(), Types.NVARCHAR, 255, 0, 0,
                null, false, true);
        Column attributeName = new Column(systemTable, mappingConstants.getAttributeAttributeName(), Types.NVARCHAR,
                255, 0, 0, null, false, true);
        Column columnName = new Column(systemTable, mappingConstants.getAttributeColumnName(), Types.NVARCHAR, 255, 0,
                0, null, false, true);
        // INTEGER, BIGINT, BOOLEAN, BIT, SMALLINT and TIMESTAMP columns throughout this class pass
        // 0 as the length. Only NVARCHAR columns give a real size.
        Column type = new Column(systemTable, mappingConstants.getAttributeType(), Types.INTEGER, 0, 0, 0, null, false,
                true);
        // Length and default value pass false as the final argument, while every other column of
        // this table passes true.
        Column length = new Column(systemTable, mappingConstants.getAttributeLength(), Types.INTEGER, 0, 0, 0, null,
                false, false);
        Column defaultValue = new Column(systemTable, mappingConstants.getAttributeDefaultValue(), Types.NVARCHAR, 0,
                0, 0, null, false, false);
        Column isAutoNumber = new Column(systemTable, mappingConstants.getAttributeIsAutoNumber(), Types.BOOLEAN, 0, 0,
                0, null, false, true);

        systemTable.addColumn(systemTableId);
        systemTable.addColumn(entityId);
        systemTable.addColumn(attributeName);
        systemTable.addColumn(columnName);
        systemTable.addColumn(type);
        systemTable.addColumn(length);
        systemTable.addColumn(defaultValue);
        systemTable.addColumn(isAutoNumber);

        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(systemTableId);
        systemTable.setPrimaryKey(primaryKey);

        return systemTable;
    }

    /**
     * Builds the index table with an id, the id of the owning table and the index name. Both id
     * columns are sized to 36 characters.
     */
    private static Table getSystemIndexDefinition(MappingConstants mappingConstants) {
        Table systemTable = new Table(mappingConstants.getIndex());
        Column systemTableId = new Column(systemTable, mappingConstants.getIndexId(), Types.NVARCHAR, 36, 0, 0, null,
                false, true);
        Column entityId = new Column(systemTable, mappingConstants.getIndexTableId(), Types.NVARCHAR, 36, 0, 0, null,
                false, true);
        Column indexName = new Column(systemTable, mappingConstants.getIndexIndexName(), Types.NVARCHAR, 255, 0, 0,
                null, false, true);

        systemTable.addColumn(systemTableId);
        systemTable.addColumn(entityId);
        systemTable.addColumn(indexName);

        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(systemTableId);
        systemTable.setPrimaryKey(primaryKey);

        return systemTable;
    }

    /**
     * Builds the table that links indexes to columns, storing a sort order and an ordinal position
     * for each pair.
     */
    private static Table getSystemIndexColumnDefinition(MappingConstants mappingConstants) {
        Table systemTable = new Table(mappingConstants.getIndexColumn());
        Column indexId = new Column(systemTable, mappingConstants.getIndexColumnIndexId(), Types.NVARCHAR, 36, 0, 0,
                null, false, true);
        Column columnId = new Column(systemTable, mappingConstants.getIndexColumnColumnId(), Types.NVARCHAR, 36, 0, 0,
                null, false, true);
        // Sort order is stored as a JDBC BIT rather than as text or a number.
        Column sortOrder = new Column(systemTable, mappingConstants.getIndexColumnSortOrder(), Types.BIT, 0, 0, 0,
                null, false, true);
        Column ordinal = new Column(systemTable, mappingConstants.getIndexColumnOrdinal(), Types.INTEGER, 0, 0, 0,
                null, false, true);

        systemTable.addColumn(indexId);
        systemTable.addColumn(columnId);
        systemTable.addColumn(sortOrder);
        systemTable.addColumn(ordinal);

        // Composite key of index id and column id: a given column can appear at most once per
        // index. The ordinal is not part of the key.
        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(indexId);
        primaryKey.addColumn(columnId);
        systemTable.setPrimaryKey(primaryKey);

        return systemTable;
    }

    /**
     * Builds the sequence table holding a name, an attribute reference, a start value and a
     * current value. Both values use BIGINT.
     */
    private static Table getSystemSequenceTableDefinition(MappingConstants mappingConstants) {
        Table systemTable = new Table(mappingConstants.getSequence());
        Column name = new Column(systemTable, mappingConstants.getSequenceName(), Types.NVARCHAR, 255, 0, 0, null,
                false, true);
        Column attributeId = new Column(systemTable, mappingConstants.getSequenceAttributeId(), Types.NVARCHAR, 36, 0,
                0, null, false, true);
        Column startValue = new Column(systemTable, mappingConstants.getSequenceStartValue(), Types.BIGINT, 0, 0, 0,
                null, false, true);
        // The current value passes false as the final argument, unlike the start value.
        Column currentValue = new Column(systemTable, mappingConstants.getSequenceCurrentValue(), Types.BIGINT, 0, 0,
                0, null, false, false);

        systemTable.addColumn(name);
        systemTable.addColumn(attributeId);
        systemTable.addColumn(startValue);
        systemTable.addColumn(currentValue);

        // The key is the attribute reference, not the name, so each attribute has at most one
        // sequence row. The name is covered instead by the separate index built below.
        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(attributeId);
        systemTable.setPrimaryKey(primaryKey);

        Index nameIndex = new Index(systemTable, mappingConstants.getSequenceNameIndexName());
        IndexColumn indexColumn = new IndexColumn(name, SortDirection.ASC);
        nameIndex.addColumn(indexColumn);
        systemTable.addIndex(nameIndex);

        return systemTable;
    }

    /**
     * Builds the association table with an id, name, table name, parent and child entity ids, the
     * parent and child column names, and two index-name columns. Only the id forms the primary
     * key.
     */
    private static Table getSystemAssociationDefinition(MappingConstants mappingConstants) {
        Table systemTable = new Table(mappingConstants.getAssociation());
        Column systemTableId = new Column(systemTable, mappingConstants.getAssociationId(), Types.NVARCHAR, 36, 0, 0,
                null, false, true);
        Column associationName = new Column(systemTable, mappingConstants.getAssociationAssociationName(),
                Types.NVARCHAR, 511, 0, 0, null, false, true);
        Column tableName = new Column(systemTable, mappingConstants.getAssociationTableName(), Types.NVARCHAR, 255, 0,
                0, null, false, true);
        Column parentEntityId = new Column(systemTable, mappingConstants.getAssociationParentEntityId(),
                Types.NVARCHAR, 36, 0, 0, null, false, true);
        Column childEntityId = new Column(systemTable, mappingConstants.getAssociationChildEntityId(), Types.NVARCHAR,
                36, 0, 0, null, false, true);
        Column parentColumnName = new Column(systemTable, mappingConstants.getAssociationParentColumnName(),
                Types.NVARCHAR, 255, 0, 0, null, false, true);
        Column childColumnName = new Column(systemTable, mappingConstants.getAssociationChildColumnName(),
                Types.NVARCHAR, 255, 0, 0, null, false, true);
        // The two index-name columns pass false as the final argument. On the in-memory
        // Association these names stay null until their setters are called.
        Column pkIndexName = new Column(systemTable, mappingConstants.getAssociationPkIndexName(), Types.NVARCHAR, 255,
                0, 0, null, false, false);
        Column indexName = new Column(systemTable, mappingConstants.getAssociationIndexName(), Types.NVARCHAR, 255, 0,
                0, null, false, false);

        systemTable.addColumn(systemTableId);
        systemTable.addColumn(associationName);
        systemTable.addColumn(tableName);
        systemTable.addColumn(parentEntityId);
        systemTable.addColumn(childEntityId);
        systemTable.addColumn(parentColumnName);
        systemTable.addColumn(childColumnName);
        systemTable.addColumn(pkIndexName);
        systemTable.addColumn(indexName);

        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(systemTableId);
        systemTable.setPrimaryKey(primaryKey);

        return systemTable;
    }
    /**
     * Builds the version table: version number, last sync timestamp, pre-analysis migration
     * version, model version and project name. The table has no separate id column.
     */
    private static Table getSystemVersionTableDefinition(MappingConstants mappingConstants) {
        Table systemTable = new Table(mappingConstants.getVersion());
        Column latestVersionNumber = new Column(systemTable, mappingConstants.getVersionVersionnumber(),
                Types.NVARCHAR, 255, 0, 0, null, false, true);
        Column columnLastSyncDate = new Column(systemTable, mappingConstants.getVersionLastsyncdate(), Types.TIMESTAMP,
                0, 0, 0, null, false, true);
        Column columnPreAnalysisMigrationVersionNumber = new Column(systemTable,
                mappingConstants.getVersionPreAnalysisMigrationVersionNumber(), Types.NVARCHAR, 255, 0, 0, null, false,
                true);
        Column columnModelVersionNumber = new Column(systemTable, mappingConstants.getVersionModelVersionNumber(),
                Types.NVARCHAR, 255, 0, 0, null, false, false);
        Column columnSprintrProjectName = new Column(systemTable, mappingConstants.getVersionSprintrProjectName(),
                Types.NVARCHAR, 511, 0, 0, null, false, false);

        systemTable.addColumn(latestVersionNumber);
        systemTable.addColumn(columnLastSyncDate);
        systemTable.addColumn(columnPreAnalysisMigrationVersionNumber);
        systemTable.addColumn(columnModelVersionNumber);
        systemTable.addColumn(columnSprintrProjectName);

        // The version number itself is the primary key, so each version string can occur only
        // once.
        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(latestVersionNumber);
        systemTable.setPrimaryKey(primaryKey);

        return systemTable;
    }

    /**
     * Public so callers that already hold a MappingConstants can build this table directly. It
     * also serves as one of the eight tables in getSystemTables.
     */
    public static Table getSystemEntityIdentifierTableDefinition(MappingConstants mappingConstants) {
        Table systemTable = new Table(mappingConstants.getEntityIdentifier());
        Column entityIdentifierId = new Column(systemTable, mappingConstants.getEntityIdentifierId(), Types.NVARCHAR,
                36, 0, 0, null, false, true);
        Column shortId = new Column(systemTable, mappingConstants.getEntityIdentifierShortId(), Types.SMALLINT, 0, 0,
                0, null, false, false);
        // The short id uses SMALLINT and the object sequence uses BIGINT. Both pass false as the
        // final argument.
        Column objectSequence = new Column(systemTable, mappingConstants.getEntityIdentifierObjectSequence(),
                Types.BIGINT, 0, 0, 0, null, false, false);
        systemTable.addColumn(entityIdentifierId);
        systemTable.addColumn(shortId);
        systemTable.addColumn(objectSequence);

        // A single-column ascending index on the short id, separate from the primary key on the
        // 36-character id.
        Index shortIdIndex = new Index(systemTable, mappingConstants.getEntityIdentifierShortIdIndexName());
        IndexColumn indexColumn = new IndexColumn(shortId, SortDirection.ASC);
        shortIdIndex.addColumn(indexColumn);
        systemTable.addIndex(shortIdIndex);

        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(entityIdentifierId);
        systemTable.setPrimaryKey(primaryKey);

        return systemTable;
    }

}

/*
 * Builds in-memory Table descriptions from mapping Entity and Association objects. An entity
 * becomes a table with a BIGINT id primary key, one column per attribute, columns for its
 * System.owner and System.changedBy references, and its indices, each of which ends with the id
 * column. The Mapper supplies the id and system column names and creates them when absent. An
 * association becomes a two-column BIGINT table keyed on both columns, with its unique constraints
 * and indexes. Owner and changedBy associations instead resolve to their parent entity's table.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Association;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.AttributeSequence;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Entity;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.EntityIndex;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.IndexAttribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.UniqueConstraint;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.IndexColumn;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.PrimaryKey;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.TableUniqueConstraint;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import scala.collection.JavaConverters;

/**
 * Converts Entity representation to Table representation
 *
 */
public class RepresentationConverter {

    private final Mapper mapper;

    public RepresentationConverter(Mapper mapper) {
        this.mapper = mapper;
    }

    public Table convertToTable(Entity entity) {
        String tableName = entity.getTableName();
        // getOrCreateColumnName ensures a mapping exists for each system field; the resulting
        // names are handed to the Table constructor.
        String columnOwnerId = mapper.getOrCreateColumnName(entity.getEntityName(), "System.owner");
        String columnChangedById = mapper.getOrCreateColumnName(entity.getEntityName(), "System.changedBy");
        String columnCreatedDateId = mapper.getOrCreateColumnName(entity.getEntityName(), "createdDate");
        String columnChangedDateId = mapper.getOrCreateColumnName(entity.getEntityName(), "changedDate");

        Table table = new Table(tableName, columnOwnerId, columnChangedById, columnCreatedDateId, columnChangedDateId);

        // The id column is BIGINT with zero length, precision and scale, no default and no
        // autonumber; its last flag is true, as for the association key columns, while attribute
        // and reference columns pass false.
        Column pkColumn = new Column(table, mapper.getOrCreateColumnName(entity.getEntityName(), ConnectionBusConstants.ID), Types.BIGINT, 0, 0, 0, null, false, true);
        table.addColumn(pkColumn);
        PrimaryKey key = new PrimaryKey();
        key.addColumn(pkColumn);
        table.setPrimaryKey(key);

        for (Attribute attribute : entity.getAttributes()) {
            table.addColumn(convertToColumn(table, attribute));
        }

        // Only the owner and changedBy parent associations become columns here; other parent
        // associations are not added to this table.
        for (Association reference : entity.getParentAssociations()) {
            if ("System.owner".equals(reference.associationName()) || "System.changedBy".equals(reference.associationName())) {
                table.addColumn(convertToColumn(table, reference));
            }
        }

        // Indices are converted after all columns are added, because convertToIndex looks columns
        // up by name on the table, including the id column.
        for (EntityIndex entityIndex : entity.getIndices()) {
            Index convertedIndex = convertToIndex(table, entityIndex);
            table.addIndex(convertedIndex);
        }

        return table;
    }

    public Table convertToTable(Association association) {
        // Owner and changedBy associations are stored as columns on the parent entity's table, so
        // that table is returned instead of a two-column table.
        if ("System.owner".equals(association.associationName()) || "System.changedBy".equals(association.associationName())) {
            return convertToTable(association.parentEntity());
        }
        String tableName = association.tableName();
        Table table = new Table(tableName);
        Column parentColumn = new Column(table, association.parentColumnName(), Types.BIGINT, 0, 0, 0, null, false, true);
        Column childColumn = new Column(table, association.childColumnName(), Types.BIGINT, 0, 0, 0, null, false, true);
        table.addColumn(parentColumn);
        table.addColumn(childColumn);
        PrimaryKey key = new PrimaryKey();
        key.addColumn(parentColumn);
        key.addColumn(childColumn);
        table.setPrimaryKey(key);
        // Unique constraints name their column by an id derived from the association guid; this
        // map translates the left id to the parent column and the right id to the child column.
        Map<UUID, Column> columnMap = new HashMap<>();
        columnMap.put(UniqueConstraint.leftColumnId(association.guid()), parentColumn);
        columnMap.put(UniqueConstraint.rightColumnId(association.guid()), childColumn);
        // The constraints are held in a Scala map; its values are converted to a Java collection
        // so they can be streamed.
        JavaConverters
                .asJavaCollectionConverter(association.uniqueConstraints().values())
                .asJavaCollection()
                .stream()
                .map(constraint -> convertToTableUniqueConstraint(table, constraint, columnMap))
                .forEach(table::addUniqueConstraint);
        // The primary key gets a named index only when a name is present, listing the parent
        // column before the child column.
        if (association.pkIndexName() != null) {
            key.setIndex(getIndex(table, association.pkIndexName(), parentColumn, childColumn));
        }
        // The second index lists the child column first, the reverse of the primary-key order, so
        // it leads with the child column.
        table.addIndex(getIndex(table, association.indexName(), childColumn, parentColumn));
        return table;
    }

    private TableUniqueConstraint convertToTableUniqueConstraint(Table table, UniqueConstraint constraint, Map<UUID, Column> columnMap) {
        Column column = columnMap.get(constraint.columnId());
        return new TableUniqueConstraint(constraint.name(), table, column);
    }

    /**
     * Creates an index with the given name whose columns are all ascending, kept in the order
     * passed in.
     */
    private Index getIndex(Table table, String indexName, Column ... columns) {
        Index index = new Index(table, indexName);
        for (Column column : columns) {
            index.addColumn(new IndexColumn(column, SortDirection.ASC));
        }
        return index;
    }

    /**
     * The SQL type comes from the Mapper for the attribute's type. When the attribute has a
     * sequence, the sequence is attached to the column with its name, start value and current
     * database value.
     */
    public Column convertToColumn(Table table, Attribute attribute) {
        Column column = new Column(table,
                attribute.getColumnName(),
                Mapper.getSQLColumnType(attribute.getType()),
                attribute.getLength(),
                attribute.getPrecision(),
                attribute.getScale(),
                attribute.getDefaultValue(),
                attribute.isAutoNumber(),
                false);
        AttributeSequence sequence = attribute.getAttributeSequence();
        if (sequence != null) {
            column.setSequence(new Sequence(column,
                    sequence.getName(),
                    sequence.getStartValue(),
                    sequence.getCurrentDbValue()));
        }
        return column;
    }

    /**
     * A reference column is a BIGINT named after the association's child column, with no length,
     * default or autonumber.
     */
    protected static Column convertToColumn(Table table, Association reference) {
        return new Column(table,
                reference.childColumnName(),
                Types.BIGINT,
                0,
                0,
                0,
                null,
                false,
                false);
    }

    /**
     * Every entity index gets the id column appended last in ascending order. It is found with
     * getColumnName rather than getOrCreateColumnName, relying on the id mapping created in
     * convertToTable.
     */
    protected Index convertToIndex(Table table, EntityIndex entityIndex) {
        Index index = new Index(table, entityIndex.getName());
        for(IndexAttribute attribute : entityIndex.getAttributes()) {
            index.addColumn(convertToIndexColumn(table, attribute));
        }
        String idColumn = mapper.getColumnName(entityIndex.getEntity().getEntityName(), ConnectionBusConstants.ID);
        index.addColumn(new IndexColumn(table.getColumn(idColumn), SortDirection.ASC));
        return index;
    }

    /**
     * Looks the column up on the table by the attribute's index column name and keeps the
     * attribute's own sort direction.
     */
    private static IndexColumn convertToIndexColumn(Table table, IndexAttribute indexAttribute) {
        return new IndexColumn(table.getColumn(indexAttribute.getIndexColumnName()), indexAttribute.getSortDirection());
    }
}

/*
 * Builds the database-side Table, Column, Index and Sequence objects from the analysed model's
 * entities and associations, with physical names resolved through a shared Mapper. An entity
 * becomes a table keyed on a BIGINT id column, with one column per attribute, columns for its
 * owner and changed-by associations, and its indexes. Any other association becomes a link table
 * whose composite key is its parent and child columns. Columns must be in a table before its
 * indexes are built, because index columns are found by name on that table.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis;

import java.sql.Types;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Association;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.AttributeSequence;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Entity;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.EntityIndex;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.IndexAttribute;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.IndexColumn;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.PrimaryKey;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;

public class RepresentationConverter {

	private final Mapper mapper;

	/**
	 * The mapper is stored unchecked; a null one fails only when a conversion first calls it, with
	 * a NullPointerException.
	 */
	public RepresentationConverter(Mapper mapper) {
		this.mapper = mapper;
	}

	public Table convertToTable(Entity entity) {
		String ownerColumnName = mapper.getOrCreateColumnName(entity.getEntityName(), "System.owner");
		String changedByColumnName = mapper.getOrCreateColumnName(entity.getEntityName(), "System.changedBy");
		String createdDateColumnName = mapper.getOrCreateColumnName(entity.getEntityName(), "createdDate");
		String changedDateColumnName = mapper.getOrCreateColumnName(entity.getEntityName(), "changedDate");

		Table table = new Table(entity.getTableName(), ownerColumnName, changedByColumnName, createdDateColumnName, changedDateColumnName);

		// The id name is created here with getOrCreateColumnName, and convertToIndex only reads it
		// back with getColumnName, so this must run before any index of the entity is converted.
		Column idColumn = new Column(table, mapper.getOrCreateColumnName(entity.getEntityName(), ConnectionBusConstants.ID), Types.BIGINT, 0, 0, 0, null, false, true);
		table.addColumn(idColumn);
		PrimaryKey key = new PrimaryKey();
		key.addColumn(idColumn);
		table.setPrimaryKey(key);

		for (Attribute attribute : entity.getAttributes()) {
			table.addColumn(convertToColumn(table, attribute));
		}

		// Only the owner and changed-by parent associations become columns here, each named by the
		// association's child column name; other parent associations add nothing to this table.
		for (Association association : entity.getParentAssociations()) {
			if (("System.owner".equals(association.getAssociationName()) || "System.changedBy".equals(association.getAssociationName()))) {
				table.addColumn(convertToColumn(table, association));
			}
		}

		// Indexes come last because convertToIndex looks up each index column, and the id column,
		// by name on the finished table.
		for (EntityIndex index : entity.getIndices()) {
			table.addIndex(convertToIndex(table, index));
		}

		return table;
	}

	public Table convertToTable(Association association) {
		// Example: an association named System.owner yields its parent entity's full table, not a
		// link table.
		if ("System.owner".equals(association.getAssociationName()) || "System.changedBy".equals(association.getAssociationName())) {
			return convertToTable(association.getParentEntity());
		}
		if(!("System.owner".equals(association.getAssociationName()) || "System.changedBy".equals(association.getAssociationName()))) {
			// Parent and child are both BIGINT columns and together form the primary key, in
			// parent-then-child order.
			Table table = new Table(association.getTableName());
			Column parentColumn = new Column(table, association.getParentColumnName(), Types.BIGINT, 0, 0, 0, null, false, true);
			Column childColumn = new Column(table, association.getChildColumnName(), Types.BIGINT, 0, 0, 0, null, false, true);
			table.addColumn(parentColumn);
			table.addColumn(childColumn);
			PrimaryKey key = new PrimaryKey();
			key.addColumn(parentColumn);
			key.addColumn(childColumn);
			table.setPrimaryKey(key);
			Column colParentColumn = table.getColumn(association.getParentColumnName());
			Column colChildColumn = table.getColumn(association.getChildColumnName());
			// The key's index is set only when a name is given and lists parent then child, while
			// the index added below is always added and lists child then parent.
			if (association.getPkIndexName() != null) {
				key.setIndex(getIndex(table, association.getPkIndexName(), colParentColumn, colChildColumn));
			}
			table.addIndex(getIndex(table, association.getIndexName(), colChildColumn, colParentColumn));
			return table;
		}
		return convertToTable(association.getParentEntity());
	}

	/**
	 * Columns are added in the order passed, each sorted ascending.
	 */
	private Index getIndex(Table table, String indexName, Column... columns) {
		Index index = new Index(table, indexName);
		for (Column column : columns) {
			index.addColumn(new IndexColumn(column, SortDirection.ASC));
		}
		return index;
	}

	/**
	 * The SQL type comes from the mapper's translation of the attribute type, the other settings
	 * are copied as given, and a Sequence is attached only when the attribute has one.
	 */
	public Column convertToColumn(Table table, Attribute attribute) {
		Column column = new Column(
				table,
				attribute.getColumnName(),
				mapper.getSQLColumnType(attribute.getType()),
				attribute.getLength(),
				attribute.getPrecision(),
				attribute.getScale(),
				attribute.getDefaultValue(),
				attribute.isAutoNumber(),
				false
		);
		AttributeSequence attributeSequence = attribute.getAttributeSequence();
		if (attributeSequence != null) {
			column.setSequence(new Sequence(column, attributeSequence.getName(), attributeSequence.getStartValue(), attributeSequence.getCurrentDbValue()));
		}

		return column;
	}

	/**
	 * Association columns are BIGINT with no length, precision, scale or default, named by the
	 * child column name.
	 */
	protected static Column convertToColumn(Table table, Association association) {
		return new Column(table, association.getChildColumnName(), Types.BIGINT, 0, 0, 0, null, false, false);
	}

	/**
	 * The id column is appended after the declared attributes, ascending, so an index on attribute
	 * a holds a, then id.
	 */
	protected Index convertToIndex(Table table, EntityIndex entityIndex) {
		Index index = new Index(table, entityIndex.getName());
		for (IndexAttribute indexAttribute : entityIndex.getAttributes()) {
			index.addColumn(convertToIndexColumn(table, indexAttribute));
		}
		String columnName = mapper.getColumnName(entityIndex.getEntity().getEntityName(), ConnectionBusConstants.ID);
		index.addColumn(new IndexColumn(table.getColumn(columnName), SortDirection.ASC));
		return index;
	}

	private static IndexColumn convertToIndexColumn(Table table, IndexAttribute indexAttribute) {
		return new IndexColumn(table.getColumn(indexAttribute.getIndexColumnName()), indexAttribute.getSortDirection());
	}

}

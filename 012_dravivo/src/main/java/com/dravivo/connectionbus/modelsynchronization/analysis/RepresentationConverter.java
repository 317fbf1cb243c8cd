/*
 * Builds database representation objects (Table, Column, Index, PrimaryKey, Sequence) from the
 * mapping model, taking column names from the mapper. An entity table gets a BIGINT id column as
 * its primary key, a column per attribute, columns for the owner and changedBy associations, and
 * its indices, each ending in id. Any other association gets its own table of two BIGINT columns
 * that form a composite key. ColumnTypeAnalyzer uses convertToIndex to build the indices it drops
 * and recreates.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis;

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

import java.sql.Types;

public class RepresentationConverter 
{
	private final Mapper mapper;
	
	public RepresentationConverter(Mapper mapper)
	{
		this.mapper = mapper;
	}
	
	public Table convertToTable(Entity entity)
	{
		// The system column names are resolved through the mapper, which creates them if needed,
		// and handed to the Table.
		String owner = mapper.getOrCreateColumnName(entity.getEntityName(), "System.owner");
		String changedBy = mapper.getOrCreateColumnName(entity.getEntityName(), "System.changedBy");
		String createdDate = mapper.getOrCreateColumnName(entity.getEntityName(), "createdDate");
		String changedDate = mapper.getOrCreateColumnName(entity.getEntityName(), "changedDate");
		
		Table table = new Table(entity.getTableName(), owner, changedBy, createdDate, changedDate);

		// The id column is BIGINT and the only column of the entity table's primary key.
		Column idColumn = new Column(table, mapper.getOrCreateColumnName(entity.getEntityName(), "id"), Types.BIGINT,
									 0, 0, 0, null, false, true);
		table.addColumn(idColumn);
		
		PrimaryKey pk = new PrimaryKey();
		
		pk.addColumn(idColumn);
		table.setPrimaryKey(pk);
		
		for(Attribute attribute : entity.getAttributes())
		{
			table.addColumn(convertToColumn(table, attribute));
		}
		
		// Only the owner and changedBy parent associations become columns here. Other associations
		// get their own tables through convertToTable(Association).
		for(Association association : entity.getParentAssociations())
		{
			if("System.owner".equals(association.getAssociationName()) || "System.changedBy".equals(association.getAssociationName()))
			{
				table.addColumn(convertToColumn(table, association));
			}
		}
		
		// Indices are added after all columns, because convertToIndex looks its columns up by name
		// in this table.
		for(EntityIndex index : entity.getIndices())
		{
			table.addIndex(convertToIndex(table, index));
		}

		return table;
	}
	
	public Table convertToTable(Association association)
	{
		Table table;
		
		if("System.owner".equals(association.getAssociationName()) || "System.changedBy".equals(association.getAssociationName()))
		{
			// owner and changedBy associations are stored as columns of the parent entity's table
			return convertToTable(association.getParentEntity());
		}
		else
		{
			table = new Table(association.getTableName());
			Column fk1 = new Column(table, association.getParentColumnName(), Types.BIGINT, 0, 0, 0,  null, false, true);
			Column fk2 = new Column(table, association.getChildColumnName(), Types.BIGINT, 0, 0, 0,  null, false, true);

			table.addColumn(fk1);
			table.addColumn(fk2);

			PrimaryKey pk = new PrimaryKey();
			
			pk.addColumn(fk1);
			pk.addColumn(fk2);
			
			table.setPrimaryKey(pk);
			
			Column pkColumn1 = table.getColumn(association.getParentColumnName());
			Column pkColumn2 = table.getColumn(association.getChildColumnName());
			// The primary key index is attached only when it has a name. The second index lists
			// the child column first and the parent second, the reverse of the key order.
			if(association.getPkIndexName() != null)
			{
				pk.setIndex(getIndex(table, association.getPkIndexName(), pkColumn1, pkColumn2));
			}

			table.addIndex(getIndex(table, association.getIndexName(), pkColumn2, pkColumn1));
		}
		
		return table;
	}
	
	private Index getIndex(Table table, String name, Column ... columns)
	{
		Index index = new Index(table, name);
		
		for(Column column : columns)
		{
			// Every column of such an index is ascending.
			index.addColumn(new IndexColumn(column, SortDirection.ASC));
		}
		
		return index;
	}

	public Column convertToColumn(Table table, Attribute attribute)
	{
		Column column = new Column(table, attribute.getColumnName(), mapper.getSQLColumnType(attribute.getType()), 
								   attribute.getLength(), attribute.getPrecision(), attribute.getScale(), 
								   attribute.getDefaultValue(), attribute.isAutoNumber(), false);
		// A Sequence is attached only when the attribute has one, carrying its name, start value
		// and current database value.
		AttributeSequence seq = attribute.getAttributeSequence();
		if(seq!=null)
		{
			Sequence sequence = new Sequence(column, seq.getName(), seq.getStartValue(), seq.getCurrentDbValue());
			column.setSequence(sequence);
		}
		return column;
	}

	protected static Column convertToColumn(Table table, Association association)
	{
		// The foreign key column takes the association's child column name and is BIGINT.
		Column column = new Column(table, association.getChildColumnName(), Types.BIGINT, 0, 0, 0, null, false, false);
		
		return column;
	}
	
	protected Index convertToIndex(Table table, EntityIndex index)
	{
		Index indexResult = new Index(table, index.getName());
		
		for(IndexAttribute indexAttribute : index.getAttributes())
		{
			indexResult.addColumn(convertToIndexColumn(table, indexAttribute));
		}
		
		// The id column is appended last and ascending, so an index on (name) becomes (name, id).
		// The table must already contain that column; convertToTable(Entity) adds it first.
		String idColumnName = mapper.getColumnName(index.getEntity().getEntityName(), "id");
		
		indexResult.addColumn(new IndexColumn(table.getColumn(idColumnName), SortDirection.ASC));
		
		return indexResult;
	}
	
	private static IndexColumn convertToIndexColumn(Table table, IndexAttribute indexAttribute)
	{
		// The column is resolved by name within the given table, so the index points at that
		// table's column object.
		IndexColumn result = new IndexColumn(table.getColumn(indexAttribute.getIndexColumnName()), indexAttribute.getSortDirection());
		
		return result;
	}
}

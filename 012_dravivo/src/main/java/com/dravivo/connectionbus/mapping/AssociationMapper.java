/*
 * Orients an association's parent and child as seen from a given meta object, and takes the
 * association's table and column names from the mapper. The constructor fixes the orientation.
 * When the given object is a subclass of the declared parent and reversal is not forced, parent
 * and child stay as declared. Otherwise they are swapped. Column names are fetched from the mapper
 * lazily on first request and swapped the same way, so columns always match the chosen
 * orientation.
 */
package com.dravivo.connectionbus.mapping;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.core.internal.ICore;

public class AssociationMapper
{
	private final IMetaAssociation metaAssociation;
	private final Mapper mapper;
	private String parentColumnName;
	private String childColumnName;
	
	private boolean reverseAssociation;
	private IMetaObject parent;
	private IMetaObject child;
	
	public AssociationMapper(ICore core, Mapper mapper, IMetaAssociation metaAssociation, IMetaObject withObject, boolean forceReversed) 
	{
		this(mapper, metaAssociation, withObject, forceReversed);
	}

	public AssociationMapper(Mapper mapper, IMetaAssociation metaAssociation, IMetaObject withObject, boolean forceReversed)
	{
		this.mapper = mapper;
		this.metaAssociation = metaAssociation;
		this.parent = metaAssociation.getParent();
		if (withObject.isSubClassOf(parent) && !forceReversed)
		{
			this.child = metaAssociation.getChild();
			this.reverseAssociation = false;
		}
		else
		{
			// The declared parent must be copied to child before the next line overwrites the
			// parent field. For example, a declared Order-to-Line association viewed from Line
			// ends with parent Line and child Order.
			this.child = parent;
			this.reverseAssociation = true;
			this.parent = metaAssociation.getChild();
		}
	} 

	public AssociationMapper(ICore core, Mapper mapper, IMetaAssociation metaAssociation, IMetaObject withObject) 
	{
		this(core, mapper, metaAssociation, withObject, false);
	}

	public AssociationMapper(Mapper mapper, IMetaAssociation metaAssociation, IMetaObject withObject)
	{
		this(mapper, metaAssociation, withObject, false);
	}
	
	/**
	 * In the reverse case the mapper's child column becomes this object's parent column, and the
	 * mapper's parent column becomes the child column.
	 */
	private void prepareColumnNames()
	{
		this.parentColumnName = this.mapper.getParentColumnName(metaAssociation);
		if (this.reverseAssociation)
		{
			this.childColumnName = this.parentColumnName;
			this.parentColumnName = this.mapper.getChildColumnName(metaAssociation);
			return;
		}
		this.childColumnName = this.mapper.getChildColumnName(metaAssociation);
	}
	
	public final IMetaAssociation getMetaAssociation() 
	{
		return metaAssociation;
	}
	
	public final IMetaObject getParent()
	{
		return parent;
	}
	
	public final IMetaObject getChild()
	{
		return child;
	}
	
	public final String getTableName()
	{
		return this.mapper.getTableName(metaAssociation);
	}
	
	public final String getParentColumnName()
	{
		// Null means the columns are not yet prepared, and one call fills both of them.
		if (this.parentColumnName == null)
		{
			prepareColumnNames();
		}
		return parentColumnName;
	}
	
	public final String getChildColumnName()
	{
		if (this.childColumnName == null)
		{
			prepareColumnNames();
		}
		return childColumnName;
	}
}

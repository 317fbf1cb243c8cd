/*
 * Holds one select column of the query together with the join element it was linked to, plus
 * metadata that mapping code fills in later through setters: an ID-column flag, an association and
 * its child object, a dependent join name, the owning store and a joins-added flag. clone copies
 * every field except joinsAdded, so a clone always starts with joinsAdded false. isDate looks only
 * at the column location and its meta primitive.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;

/**
 * Defines a columns from the original query and maps this column to the converted query. The original column 
 * has been linked to a specific JoinClauseElement (or null) i.e. a specific location the column can be found.
 */
public class ColumnDefinition implements Cloneable
{

	/**
	 * Column as written in the query; may be null, in which case isDate returns false.
	 */
	private SelectColumn location;
	/**
	 * Fixed at construction; there is no setter, and clone passes the same reference on.
	 */
	private JoinClauseElement joinClauseElement;
	private boolean isIDLocation;
	/**
	 * Set only by the three-argument constructor; the two-argument constructor leaves it null.
	 */
	private String dependentJoinElementName; 
	private IMetaAssociation association;
	private IMetaObject associationChild;
	private IQueryMapperStore queryMapperStore;
	/**
	 * Defaults to false and is not carried over by clone.
	 */
	private boolean joinsAdded;

	public ColumnDefinition(SelectColumn location, JoinClauseElement joinClauseElement)
	{
		this.location = location;
		this.joinClauseElement = joinClauseElement;
	}
	
	/**
	 * The third argument is stored as dependentJoinElementName; no separate column-name field
	 * exists.
	 */
	public ColumnDefinition(SelectColumn location, JoinClauseElement joinClauseElement, String columnName)
	{
		this.location = location;
		this.joinClauseElement = joinClauseElement;
		this.dependentJoinElementName = columnName;
	}
	
	
	public SelectColumn getLocation()
	{
		return location;
	}

	public void setLocation(SelectColumn location)
	{
		this.location = location;
	}

	
	public JoinClauseElement getJoinElement ()
	{
		return this.joinClauseElement;
	}

	public final boolean isIDLocation ()
	{
		return this.isIDLocation;
	}

	public final void setIDLocation(boolean isIDLocation) {
		this.isIDLocation = isIDLocation;
	}

	public final IMetaAssociation getAssociation() {
		return this.association;
	}

	public final void setAssociation(IMetaAssociation association) {
		this.association = association;
	}
	
	public final IMetaObject getAssociationChild() 
	{
		return this.associationChild;
	}

	public final void setAssociationChild(IMetaObject associationChild) {
		this.associationChild = associationChild;
	}

	
	public final String getDependentJoinElementName ()
	{
		return this.dependentJoinElementName;
	}

	
	/**
	 * True only when location is a SelectorLocation whose meta primitive is non-null and of type
	 * DateTime; a null location, any other SelectColumn subtype or a missing primitive gives
	 * false.
	 */
	public final boolean isDate ()
	{
		if (this.location != null)
			if (this.location instanceof SelectorLocation && ((SelectorLocation)this.location).getMetaPrimitive() != null)
				return IMetaPrimitive.PrimitiveType.DateTime.equals(((SelectorLocation)this.location).getMetaPrimitive().getType());
		return false;
	}
	
	/**
	 * Shallow copy: the clone shares the location, join element, association, association child
	 * and store references with this instance, and joinsAdded is left false.
	 */
	@Override
	public ColumnDefinition clone() 
	{
		ColumnDefinition clone = new ColumnDefinition(this.location, this.joinClauseElement, this.dependentJoinElementName);
		clone.association = this.association;
		clone.associationChild = this.associationChild;
		clone.isIDLocation = this.isIDLocation;
		clone.queryMapperStore = this.queryMapperStore;
		
		return clone;
	}

	public IQueryMapperStore getQueryMapperStore() {
		return queryMapperStore;
	}

	public void setQueryMapperStore(IQueryMapperStore queryMapperStore) {
		this.queryMapperStore = queryMapperStore;
	}

	public boolean joinsAdded() {
		return joinsAdded;
	}

	public void setJoinsAdded(boolean joinsAdded) {
		this.joinsAdded = joinsAdded;
	}
}

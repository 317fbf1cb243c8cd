/*
 * Turns an exists path (a start alias, then alternating associations and meta objects) into a
 * SubQuery that selects the parent column of the first association table, filtered to equal the
 * start object's id, and inner-joins each further association table and subclass table along the
 * path. The static entry point builds a one-off instance bound to a store.
 * createExistsLocationSubQuery resolves the start location and checks the path length,
 * createExistsQuery builds the first association, and createJoinClause walks the rest.
 * JoinBuilderState carries the previous object, association mapper and right-hand column from step
 * to step, and each join's right-hand column is registered with the store as an id reference.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.core.component.ICore;

import java.util.Iterator;
import java.util.Map;

public class ExistsLocationMapper 
{

	private final Mapper mapper;
	private final IQueryMapperStore queryMapperStore;
	private final ICore core;
	
	private ExistsLocationMapper(IQueryMapperStore queryMapperStore)
	{
		this.queryMapperStore = queryMapperStore;
		this.mapper = queryMapperStore.getMapper();
		this.core = queryMapperStore.getCore();
	}
		
	/**
	 * Entry point; the instance lives only for this one call.
	 */
	public static SubQuery createExistsLocationSubQuery(IQueryMapperStore queryMapperStore, SelectorLocation existExpression)
	{
		ExistsLocationMapper mapper = new ExistsLocationMapper(queryMapperStore);
		return mapper.createExistsLocationSubQuery(existExpression);
	}
	
	private SubQuery createExistsLocationSubQuery(SelectorLocation existExpression)
	{		
		// The first path element is matched against the original query's from aliases to decide
		// where the path starts.
		Map<String, MetaObjectInfo> existAliases = this.queryMapperStore.getOriginalQueryFromLocations();		
		
		int existExpressionElements = existExpression.size();
	    String firstAlias = existExpression.getFirstElement();
	    boolean isIncludedMain = false;
	    
	    MetaObjectInfo formerMetaObjectInfo = existAliases.get(firstAlias);
	    
	    FromLocation startLocation;
	    // When the first element is not a known alias, the path starts at the main from element,
	    // and every element of the path belongs to the association/object chain. A main element
	    // that is a join or any other FromClauseElement raises an exception.
	    if (formerMetaObjectInfo == null) 
	    {
	    	FromClauseElement mainFromLocation = this.queryMapperStore.getMainFromClauseElement();
	      
	    	if (!(mainFromLocation instanceof FromLocation))
	    		throw new ConnectionBusRuntimeException("Cannot find from location for given exist location check of '" + firstAlias + "'.");
	    
	    	startLocation = (FromLocation)mainFromLocation;
	    } 
	    else 
	    {	  	    	
	      formerMetaObjectInfo.setUsedForAttributes();
	      startLocation = formerMetaObjectInfo.getFromLocation();
	      
	      if (startLocation == null)
	    	  throw new ConnectionBusRuntimeException("Cannot find from location for given exist location check of '" + firstAlias + "'.");
	      
	      isIncludedMain = true;
	      // A matched alias is not part of the association/object chain, so it is left out of the
	      // length check below.
	      existExpressionElements--;
	    }
	    
	    // The remaining elements must pair up as association then object. For example,
	    // alias/assoc/Obj leaves 2 and passes, while alias/assoc leaves 1 and throws.
	    if ((existExpressionElements % 2) != 0)
	      throw new ConnectionBusRuntimeException("The exist-expression path is not correct. The path must begin with an association and end with a meta object.");
	    
	    
	    // The method createExistsQuery is responsible for creating the associations 		
	    SelectQuery existsQuery =  createExistsQuery(existExpression, isIncludedMain, startLocation);
	    
	    SubQuery subQuery = new SubQuery(existsQuery);
	    
	    return subQuery;
	}

	
	private SelectQuery createExistsQuery(SelectorLocation existExpression, boolean isIncludedMain, FromLocation startLocation) 
	{
		SelectQuery existsQuery = new SelectQuery();
		
		Iterator<String> it = existExpression.iterator();

		// Skip the alias so the iterator stands on the first association.
		if (isIncludedMain)
			it.next();

		String startAssociation = it.next();

		// Resolves the start location into its meta object and id column.
		MetaObjectInfo firstMetaObjectInfo = new MetaObjectInfo(this.core, this.mapper, startLocation);
		IMetaObject firstMetaobject = firstMetaObjectInfo.getMetaObject();

		IMetaAssociation firstAssociation = DomainModelUtil.getMetaAssociation(firstMetaobject, startAssociation);
		if(firstAssociation == null)
			throw new ConnectionBusRuntimeException("Meta object '" + firstMetaobject.getName() + "' doesn't have the association '" + startAssociation +"'.");
		AssociationMapper firstAssociationMapper = new AssociationMapper(this.queryMapperStore.getCore(), this.mapper, firstAssociation, firstMetaobject);

		
		// Setting columns clause
		String assoTableName = firstAssociationMapper.getTableName();
		// The first association table's parent column is both the selected column and the left
		// side of the WHERE equality.
		SelectorLocation firstSelectorLocation = new SelectorLocation(assoTableName + "." + firstAssociationMapper.getParentColumnName());

		SelectColumnInfo linkColumnInfo = new SelectColumnInfo(firstAssociation);
		// Attaches the association's column info to the selected location as its security column
		// names.
		firstSelectorLocation.setSecurityColumnNames(linkColumnInfo);
		SelectColumns firstSelectColumns = new SelectColumns(firstSelectorLocation);
		existsQuery.setSelectColumns(firstSelectColumns);

		
		// Setting from clause
		FromLocation assoFromLocation = new FromLocation(assoTableName);
		FromClause assoFromClause = new FromClause(assoFromLocation);
		existsQuery.setFrom(assoFromClause);

		
		// Setting where clause
		WhereClause firstWhereClause = new WhereClause();

		WhereTerm firstWhereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
		firstWhereTerm.setLeftElementField(firstSelectorLocation);

		// Compares against the start location's id column, tying each subquery row to the start
		// object.
		SelectorLocation startColumn = firstMetaObjectInfo.getIdLocation();
		firstWhereTerm.setRightElementField(startColumn);

		firstWhereClause.addItem(firstWhereTerm);
		existsQuery.setWhere(firstWhereClause);
		

		// Setting join clause
		SelectorLocation secondSelectorLocation = new SelectorLocation(assoTableName + "." + firstAssociationMapper.getChildColumnName());

		JoinBuilderState targetState = new JoinBuilderState();
		targetState.setPreviousMetaObject(firstMetaobject);
		targetState.setPreviousAssociationMapper(firstAssociationMapper);
		targetState.setSelectorLocationFromPreviousTable(secondSelectorLocation);

		JoinClause joinClause = createJoinClause(it, targetState);

		existsQuery.setJoin(joinClause);

		return existsQuery;
	}
	
	
	private JoinClause createJoinClause(Iterator<String> it, JoinBuilderState targetState)
	{
		JoinClause joinClause = new JoinClause();
		// Starts true and is flipped before each element, so the first element read here is
		// treated as an object, the next as an association, and so on. For example, the remaining
		// Obj, assoc2, Obj2 are read as object, association, object.
		boolean isAssociation = true;
		while(it.hasNext())
		{
			isAssociation = !isAssociation;

			String elementName = it.next();		

			JoinClauseElement element = createJoinClauseElement(elementName, targetState, isAssociation);

			// Object steps that need no extra table return null and add no join.
			if (element != null)
				joinClause.addElements(element);
		}

		return joinClause;
	}

	
	private JoinClauseElement createJoinClauseElement(String exprItem, JoinBuilderState joinBuilderState, boolean isAssociation)
	{
		FromLocation newFromLocation = null;
		SelectorLocation leftField = null;
		
		// The right side of every join is the column carried from the previous step: either an
		// association child column or the id of a subclass table.
		SelectorLocation rightField = joinBuilderState.getSelectorLocationFromPreviousTable();
		
		if(isAssociation)
		{
			IMetaObject previousMetaObject = joinBuilderState.getPreviousMetaObject();
			
			IMetaAssociation assoMetaobject = DomainModelUtil.getMetaAssociation(previousMetaObject, exprItem);
			
			if(assoMetaobject == null)
				throw new ConnectionBusRuntimeException("Meta object '" + previousMetaObject.getName() + "' doesn't have the association '" + exprItem +"'.");
			
			AssociationMapper associationMapper = new AssociationMapper(this.queryMapperStore.getCore(), this.mapper, assoMetaobject, previousMetaObject);
				
			// create from location
			String assoTableName = associationMapper.getTableName();
			newFromLocation = new FromLocation(assoTableName);
			
			// set value for left field
			leftField = new DSSelectorLocation(assoTableName + "." + associationMapper.getParentColumnName());
			
			// set value for right field and pass it to next turn
			joinBuilderState.setSelectorLocationFromPreviousTable(new DSSelectorLocation(assoTableName + "." + associationMapper.getChildColumnName()));
			// pass assoBuilder to next turn.
			joinBuilderState.setPreviousAssociationMapper(associationMapper);
			
			// Set column info for security check
			SelectColumnInfo columnInfo = new SelectColumnInfo(assoMetaobject);
			// The parent's table name is recorded as the association parent alias only when the
			// association's parent equals the previous object; otherwise no parent alias is set.
			IMetaObject owner = assoMetaobject.getParent();
			if (owner.equals(joinBuilderState.getPreviousMetaObject()))
	  		{
				String parentAlias = this.mapper.getTableName(joinBuilderState.getPreviousMetaObject());
				columnInfo.setAssociationParentAlias(parentAlias);
	  		}
			
			newFromLocation.setSecurityColumnNames(columnInfo);
		}
		else
		{
			MetaObjectInfo metaObjectInfo = new MetaObjectInfo(this.core, this.mapper, exprItem);
			IMetaObject currentMetaObject = metaObjectInfo.getMetaObject();
			joinBuilderState.setPreviousMetaObject(currentMetaObject);
			
			AssociationMapper previousAssociationBuilder = joinBuilderState.getPreviousAssociationMapper();
			// The object must be the previous association's child or a subclass of it; anything
			// else throws.
			IMetaObject previousChild = previousAssociationBuilder.getChild();

			if (currentMetaObject.isSubClassOf(previousChild) == false)
				throw new ConnectionBusRuntimeException("Association '" + previousAssociationBuilder.getMetaAssociation().getName() + "' has do nothing with the meta object '" + currentMetaObject.getName() + "'.");
			
			// For an object with no super object, or one equal to the association child, no join
			// is made. The carried column stays the association's child column for the next
			// association.
			if (currentMetaObject.getSuperObject() == null) // No super object no join
				return null;
			
			if(currentMetaObject.equals(previousChild))
				return null;
			
			// For a subclass of the child, the join targets the object's own mapped table,
			// matching its id to the carried column; that id then becomes the carried column.
			String mappedObjectName = metaObjectInfo.getMappedObjectName();
			// create from location
			newFromLocation = new FromLocation(mappedObjectName);
			
			// set value for left field
			leftField = metaObjectInfo.getIdLocation();
			
			// pass leftfield to next turn
			joinBuilderState.setSelectorLocationFromPreviousTable(leftField);
		}
		
		
		JoinClauseElement joinElement = createJoinClauseElement(newFromLocation, leftField, rightField);
		
		return joinElement;
	}
	
	private JoinClauseElement createJoinClauseElement(FromLocation fromLocation, SelectorLocation leftField, SelectorLocation rightField)
	{
		JoinClauseElement newJoinClauseElement = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
		newJoinClauseElement.setFromLocation(fromLocation);
		
		WhereClause assojoinWhereClause = new WhereClause();
		WhereTerm assoJoinEqualWhereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
		assoJoinEqualWhereTerm.setLeftElementField(leftField);
		assoJoinEqualWhereTerm.setRightElementField(rightField);
		// Each right-hand column is registered with the store as an id reference.
		this.queryMapperStore.addIdReference(rightField);
		
		assojoinWhereClause.addItem(assoJoinEqualWhereTerm);
		newJoinClauseElement.setWhereClause(assojoinWhereClause);
		
		return newJoinClauseElement;
	}
	
	
	/**
	 * Maintains state while building up the join 
	 */
	class JoinBuilderState
	{
		/**
		 * Updated on object steps only, including those that add no join.
		 */
		private IMetaObject previousMetaObject;
		/**
		 * Updated on association steps; object steps read it to check the subclass relation.
		 */
		private AssociationMapper previousAssociationMapper;
		/**
		 * Replaced by every association step and by each object step that adds a subclass join.
		 */
		private SelectorLocation selectorLocationFromPreviousTable;
		
		public JoinBuilderState() {
		}
		
		public IMetaObject getPreviousMetaObject() {
			return previousMetaObject;
		}
		
		public void setPreviousMetaObject(IMetaObject previousMetaObject) {
			this.previousMetaObject = previousMetaObject;
		}
		
		public AssociationMapper getPreviousAssociationMapper() {
			return previousAssociationMapper;
		}
		
		public void setPreviousAssociationMapper(AssociationMapper previousAssociationMapper) {
			this.previousAssociationMapper = previousAssociationMapper;
		}
		
		public SelectorLocation getSelectorLocationFromPreviousTable() {
			return selectorLocationFromPreviousTable;
		}
		
		public void setSelectorLocationFromPreviousTable(
				SelectorLocation selectorLocationFromPreviousTable) {
			this.selectorLocationFromPreviousTable = selectorLocationFromPreviousTable;
		}
		
	}

}

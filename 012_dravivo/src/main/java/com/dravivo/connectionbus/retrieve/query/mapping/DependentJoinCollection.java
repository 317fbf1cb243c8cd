package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.collections4.map.MultiValueMap;

/**
 * The dependent join collection collects all new dependent join elements which are implicitly constructed during 
 * the mapping procedure. The collection keeps track of which dependent joins already have been added to the query.
 */
public class DependentJoinCollection 
{
	private IQueryMapperStore queryMapperStore;
	private Mapper mapper;
	private MultiValueMap<String, JoinClauseElement> newDependentJoinElements; // this collection returns a collection when the get() method is called 
	private HashMap<String, JoinClauseElement> newDependentJoinElementNames;
	private boolean doesLastJoinAlreadyExist;

	public DependentJoinCollection (IQueryMapperStore queryMapperStore)
	{
		this.queryMapperStore = queryMapperStore;
		this.mapper = queryMapperStore.getMapper();
	}
	
	
	public void addDependentJoinElement(String parentAlias, JoinClauseElement dependentJoinElement) 
	{
		addDependentJoinElement(parentAlias, dependentJoinElement.getFromLocation().getUniqueName(), dependentJoinElement);
	}
	
	/**
	 * Both maps are created on the first add. A baseTableName already registered is ignored, so
	 * the first join for a name wins and is never queued twice. The name map deduplicates while
	 * the multimap groups joins by parent alias.
	 */
	public void addDependentJoinElement(String parentAlias, String baseTableName, JoinClauseElement dependentJoinElement) 
	{
		if (newDependentJoinElementNames == null) 
		{
			newDependentJoinElements = new MultiValueMap<String, JoinClauseElement>();
			newDependentJoinElementNames = new HashMap<String, JoinClauseElement>();
		}
	    else if (newDependentJoinElementNames.containsKey(baseTableName)) 
		  return;
	
		newDependentJoinElementNames.put(baseTableName, dependentJoinElement);
		newDependentJoinElements.put(parentAlias, dependentJoinElement);
	}
	
	/**
	 * Returns null when nothing was ever added or no join is queued for the alias. Only the queue
	 * entry is removed; the name stays registered, so createMappedJoin keeps reusing that join
	 * later without queuing it again.
	 */
	public Collection<JoinClauseElement> getAndRemoveDependentJoinElements(String parentAlias) 
	{		 
		  Collection<JoinClauseElement> joins = null;
		  
		  if (this.newDependentJoinElements != null) 
		  {
			joins = this.newDependentJoinElements.getCollection(parentAlias);
		    this.newDependentJoinElements.remove(parentAlias);		    
		  }
		  return joins;
	}
	
	public JoinClauseElement createMappedJoin(IMetaObject parent, IMetaObject child, String parentName) 
	{
		// When joining a child of a parent it might be that the child already have been retrieved in a previous member mapping. 
		// If that is the case, the child should be reused. If not, a new dependent join element should be created.
		
	    String table = this.mapper.getTableName(child);
	    // E.g. parent "p" and table "child" give "p__child". This is the reuse key, not the join
	    // alias.
	    String joinName = parentName + "__" + table;
	    
	    JoinClauseElement join = this.newDependentJoinElementNames != null ? newDependentJoinElementNames.get(joinName) : null;
	  
		if (join == null) 
		{
			this.doesLastJoinAlreadyExist = false;
			
			// The unique id keeps aliases distinct when the same child is joined more than once.
			String tmpId = "dj" + this.queryMapperStore.getNewUniqueId() + child.getName();
			
		    String alias = this.queryMapperStore.getMapper().getDatabaseName(tmpId);
		    join = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
		    join.setFromLocation(new FromLocation(table, alias));
		    WhereClause where = new WhereClause();
		    join.setWhereClause(where);
		    // Inner join that matches child and parent rows on equal ids.
		    WhereTerm equalsItem = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
		    where.addItem(equalsItem);
		    
		    String tempChildIdColumn = this.mapper.getColumnName(child.getName(), "id");
		    DSSelectorLocation tempChildIdLocation = new DSSelectorLocation(alias + '.' + tempChildIdColumn);
		    
		    String tempParentIdColumn = this.mapper.getColumnName(parent.getName(), "id");
		    DSSelectorLocation tempParentIdLocation = new DSSelectorLocation(parentName + '.' + tempParentIdColumn);
		    this.queryMapperStore.addIdReference(tempParentIdLocation);
		    
		    equalsItem.setLeftElementField(tempChildIdLocation);
		    equalsItem.setRightElementField(tempParentIdLocation);
		    
		    this.addDependentJoinElement(parentName, joinName, join);
	  }
	  else
		  this.doesLastJoinAlreadyExist = true;
	  
	  return join;
	}


	/**
	 * Reflects only the most recent createMappedJoin call; false before any call.
	 */
	public boolean doesLastJoinAlreadyExist() 
	{
		return this.doesLastJoinAlreadyExist;
	}
}

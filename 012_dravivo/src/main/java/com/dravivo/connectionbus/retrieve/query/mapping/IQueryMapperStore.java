/*
 * Shared handle through which the query-mapping helpers reach the request, context, mapper and
 * core, the original query with its from aliases, and the parts of the converted query being
 * built: select and group-by columns, join elements, dependent joins and id references. Helpers
 * such as ExistsLocationMapper and DependentJoinCollection take the mapper and core from it when
 * they are constructed. They write back through addIdReference, addSelectColumn and the unique-id
 * counter.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.QueryParser;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Interface to access and manipulate the objects in QueryMapper. 
 */
public interface IQueryMapperStore 
{
	public QueryMapperRequest getQueryMapperRequest();

	public IContext getContext();

	public IGetRequest getRequest();

	public Mapper getMapper();

	/**
	 * The query as received before conversion.
	 */
	public SelectQuery getOriginalQuery();
	
	public Map<String, ColumnDefinition> getColumnDefinitionCollection();
	
	public DependentJoinCollection getDependentJoinCollection();
	
	/**
	 * Keyed by alias; ExistsLocationMapper treats a missing key as a path that starts at the main
	 * from element.
	 */
	public Map<String, MetaObjectInfo> getOriginalQueryFromLocations();
	
	public IQueryMapperStore getParentQueryMapperStore();
	
	public void putOriginalQueryFromLocation(String name, FromLocation location);
	
	public void putJoinPartFromLocation(String name, FromLocation location);

	public IRetrievalSchema getRetrievalSchema();

	public void addSelectColumn(SelectColumn selectColumn);
	
	public void addSelectColumn(FromLocation fromLocation, IMetaPrimitive primitive, DSSelectorLocation inputSelectorLocation);
	
	public void addGroupByColumn(SelectColumn groupByColumn);
	
	/**
	 * ExistsLocationMapper requires this to be a FromLocation whenever it serves as an exists
	 * start.
	 */
	public FromClauseElement getMainFromClauseElement();
	
	public SelectColumns getSelectColumns();
	
	public SelectColumnsMapper getSelectColumnsMapper();
	
	public SelectColumn getSelectColumn(String name);
	
	public WhereClauseMapper getWhereClauseMapper();
	
	public SelectColumnInfo getLocationSelectColumnInfo(String alias);
	
	public SelectorLocation getSubmetaobjectNameLocation();
	
	public SelectorLocation getSubmetaobjectNameLocation(IMetaObject metaobject, String contextAlias);
	
	public SelectorLocation getSubmetaobjectNameLocation(IMetaObject metaobject, String contextAlias, IMetaAssociation fromAssociation);
	
	public void mapJoinElement(JoinClauseElement joinElement);
	
	public void addDependentJoinElements(String alias);
	
	public boolean isObjectQuery();
	
	/**
	 * DependentJoinCollection builds generated aliases as "dj" + this value + the object name, so
	 * a repeated value would give two joins of the same object the same alias.
	 */
	public int getNewUniqueId ();
	
	/**
	 * Receives the parent id column of each dependent join and the right-hand column of each
	 * exists-subquery join.
	 */
	public void addIdReference(SelectorLocation location);
	
	public Set<UUID> getMainMetaobjectAccessIds();
	
	public MetaObjectInfo getJoinPartFromLocation(String name);
	
	public ICore getCore();
	
	public QueryParser getQueryParser();
}

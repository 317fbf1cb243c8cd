/*
 * Declares the operations that query mapping code uses to reach the request, context, mapper,
 * core, query parser and original select query of one mapping run, and to record from locations,
 * select and group-by columns, joins and id references while mapping. A store can point to a
 * parent store of the same type. The second NewQueryMapperRequest constructor reads getContext,
 * getCore, getMapper, getQueryParser and getRequest from a store, so any implementation must
 * return usable values from those five before a request for another query is built from it.
 */
package com.dravivo.connectionbus.retrieve.newquery.mapping;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.mapping.DsSelectorLocation;
import com.dravivo.connectionbus.retrieve.query.mapping.MetaObjectInfo;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.core.ICore;
import com.dravivo.queryparser.QueryParser;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface IQueryMapperStore {
	
	/**
	 * NewQueryMapperRequest keeps a link back to a store through setParentQueryMapperStore, so a
	 * request and its stores can refer to each other.
	 */
	NewQueryMapperRequest getQueryMapperRequest();

	IContext getContext();
	
	InternalGetRequest getRequest();
	
	Mapper getMapper();
	
	SelectQuery getOriginalQuery();

	Map<String, ColumnDefinition> getColumnDefinitionCollection();
	
	DependentJoinCollection getDependentJoinCollection();
	
	Map<String, MetaObjectInfo> getOriginalQueryFromLocations();
		
	/**
	 * Returning this same interface lets stores form a chain that callers can walk upward until a
	 * store returns no parent.
	 */
	public IQueryMapperStore getParentQueryMapperStore();

	FromClauseElement getMainFromClauseElement();
	
	/**
	 * Original query from locations and join part from locations are kept apart; each has its own
	 * put method here and its own lookup, getOriginalQueryFromLocations and
	 * getJoinPartFromLocation.
	 */
	void putOriginalQueryFromLocation(String findKey, FromLocation fromLocation);
	
	void putJoinPartFromLocation(String key, FromLocation fromLocation);
	
	InternalRetrievalSchema getRetrievalSchema();
	
	void addSelectColumn(SelectColumn column);
	
	/**
	 * Overload that takes the from location, primitive and data source selector location from
	 * which a column is described, instead of a ready SelectColumn.
	 */
	void addSelectColumn(FromLocation fromLocation, IMetaPrimitive metaPrimitive, DsSelectorLocation dsSelectorLocation);
	
	void addGroupByColumn(SelectColumn selectColumn);
	
	SelectColumns getSelectColumns();	
	
	SelectColumnsMapper getSelectColumnsMapper();	
	
	public SelectColumn getSelectColumn(String name);	
	
	WhereClauseMapper getWhereClauseMapper();
	
	SelectColumnInfo getLocationSelectColumnInfo(String findKey);
	
	SelectorLocation getSubmetaobjectNameLocation();
	
	/**
	 * Three overloads: with no arguments, with a metaobject and object location, and additionally
	 * with an association.
	 */
	SelectorLocation getSubmetaobjectNameLocation(IMetaObject metaobject, String objectLocation);
	
	SelectorLocation getSubmetaobjectNameLocation(IMetaObject metaobject, String objectLocation, IMetaAssociation association);
	
	void mapJoinElement(JoinClauseElement joinElement);
	
	void addDependentJoinElements(String del);

	boolean isObjectQuery();
	int getNewUniqueId();
	
	void addIdReference(SelectorLocation submetaobjectIdLocation);
	Set<UUID> getMainMetaobjectAccessIds();
	MetaObjectInfo getJoinPartFromLocation(String findKey);
	ICore getCore();
	QueryParser getQueryParser();
	
	
}

/*
 * Declares the shared state of one query mapping run, which the clause mappers read from and write
 * into. Callers get the original query, mapper, context, core and parser from it. They feed
 * resolved columns back through the add methods and register join parts and from locations by
 * unique name. A request can be built from a store, so a second query reuses the same context,
 * core, mapper and parser.
 */
package com.dravivo.connectionbus.retrieve.newquery.mapping;

import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;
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

    NewQueryMapperRequest getQueryMapperRequest();

    IContext getContext();

    Mapper getMapper();

    SelectQuery getOriginalQuery();

    Map<String, ColumnDefinition> getColumnDefinitionCollection();

    DependentJoinCollection getDependentJoinCollection();

    Map<String, MetaObjectInfo> getOriginalQueryFromLocations();

    IQueryMapperStore getParentQueryMapperStore();

    /**
     * The order-by mapper builds its id sort term from this element's unique name, so it must
     * return a non-null element whenever an id sort is added.
     */
    FromClauseElement getMainFromClauseElement();

    void putOriginalQueryFromLocation(String name, FromLocation fromLocation);

    /**
     * JoinSplitter calls this once for each join part it generates, keyed by that part's from
     * location unique name.
     */
    void putJoinPartFromLocation(String name, FromLocation fromLocation);

    InternalRetrievalSchema getRetrievalSchema();

    void addSelectColumn(SelectColumn column);

    void addSelectColumn(FromLocation metaFromLocation, IMetaPrimitive metaPrimitive, DsSelectorLocation dsSelectorLocation);

    /**
     * GroupByClauseMapper calls this once per group column, in query order, with the resolved or
     * unchanged column.
     */
    void addGroupByColumn(SelectColumn column);

    SelectColumns getSelectColumns();

    SelectColumnsMapper getSelectColumnsMapper();

    SelectColumn getSelectColumn(String columnAlias);

    WhereClauseMapper getWhereClauseMapper();

    SelectColumnInfo getLocationSelectColumnInfo(String location);

    SelectorLocation getSubmetaobjectNameLocation();

    SelectorLocation getSubmetaobjectNameLocation(IMetaObject metaObject, String dependentJoinElementName);

    SelectorLocation getSubmetaobjectNameLocation(IMetaObject metaObject, String dependentJoinElementName, IMetaAssociation metaAssociation);

    void mapJoinElement(JoinClauseElement joinClauseElement);

    void addDependentJoinElements(String uniqueName);

    /**
     * Gates the order-by mapper's extra id sort term; when false, no id term is appended.
     */
    boolean isObjectQuery();

    int getNewUniqueId();

    void addIdReference(SelectorLocation terms);

    Set<UUID> getMainMetaobjectAccessIds();

    MetaObjectInfo getJoinPartFromLocation(String name);

    ICore getCore();

    QueryParser getQueryParser();

    boolean mustRetrieveOnlyRights();

    ResultType getResultType();
}

/*
 * Translates the select columns of the original OQL query held in an IQueryMapperStore into mapped
 * columns, and pushes every result back into that store. handleColumn dispatches on the column's
 * runtime type. Its withinExpr flag decides whether a mapped column is registered as a top-level
 * select column or only returned so an enclosing expression such as an aggregate, group, function
 * or CASE can embed it. Location paths are resolved against the store's from locations, falling
 * back to parent stores, and turned into DSSelectorLocations through ColumnCreator. A "*" expands
 * into the id, the type column, the declared attributes, super-class attributes over lazily
 * created joins, and the owner and changedBy columns. Sub queries are mapped recursively through a
 * new QueryMapperRequest whose parent store is this store, so the store's from locations must
 * already be filled when columns are mapped.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.mapping.MetaColumn;
import com.dravivo.connectionbus.retrieve.RetrievalSchema;
import com.dravivo.connectionbus.retrieve.parameters.ParameterValueInfo;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.ColumnPathLocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDate;
import com.dravivo.connectionbus.retrieve.query.oql.ValueIdentifier;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.languages.expressions.AggregateFunction;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IMetaAssociationSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Holds no mapping state of its own apart from the store and the mapper taken from it; every
 * column, id reference and dependent join it produces accumulates in queryMapperStore.
 */
public class SelectColumnsMapper
{
	/**
	 * Source of the original query, its from locations, retrieval schema and request, and the sink
	 * for all select columns, id references and dependent joins built here.
	 */
	private final IQueryMapperStore queryMapperStore;
	/**
	 * Taken from the store once at construction; translates meta-object and attribute names into
	 * table, column and sequence names.
	 */
	private final Mapper mapper;

	public SelectColumnsMapper(IQueryMapperStore mapperStore) {
		this.queryMapperStore = mapperStore;
		mapper = mapperStore.getMapper();
	}

	/**
	 * Maps each top-level select column in query order with withinExpr false, so each result is
	 * registered as its own select column.
	 */
	public void mapSelectColumns() {
		for (SelectColumn c : queryMapperStore.getOriginalQuery().getSelectColumns())
			handleColumn(c, false);
	}

	/**
	 * For a query selecting over a sub query, only selector locations whose name is exactly * are
	 * accepted, each becoming a new DSSelectorLocation built from the location's unique name; any
	 * other name or column kind throws.
	 */
	public void mapSubQuerySelectColumns() {
		for (SelectColumn c : queryMapperStore.getOriginalQuery().getSelectColumns()) {
			if (c instanceof SelectorLocation) { //We support only selector locations in the select columns.
				SelectorLocation l = (SelectorLocation)c;
				if (!"*".equals(l.getName()))
					throw new ConnectionBusRuntimeException("Select columns with a sub query may only contains a * identifier.");
				addSelectColumn(new DSSelectorLocation(l.getUniqueName()));
			}
			else {
				throw new ConnectionBusRuntimeException("Select columns with a sub query may only contains a * identifier.");
			}
		}
	}

	/**
	 * Public entry that maps one column as a top-level select column.
	 */
	public void handleColumn(SelectColumn c) {
		handleColumn(c, false);
	}

	/**
	 * Returns the mapped column, which is either a new object (values, locations, mapped where
	 * items) or c itself changed in place (groups, functions, aggregates, CASE, sub queries). With
	 * withinExpr true nothing is added to the select list, e.g. in COUNT(a.price) the inner
	 * a.price is mapped with withinExpr true and only the aggregate is registered.
	 */
	private SelectColumn handleColumn(SelectColumn c, boolean withinExpr)
	{
		SelectColumn ret;

		if (c instanceof SelectorLocation)
			ret = handleLocationSelectColumn((SelectorLocation)c, withinExpr);
		else if (c instanceof AggregateExpr)
			ret = handleAggregateExpr((AggregateExpr)c, withinExpr);
		else if (c instanceof Value) {
			// Values are the one branch where registration happens here rather than inside the
			// handler.
			ret = handleValue((Value)c);
			if (!withinExpr)
				addSelectColumn(ret);
		}
		else if (c instanceof SelectColumnGroup)
			ret = handleSelectColumnGroup((SelectColumnGroup)c, withinExpr);
		else if (c instanceof ExtendedFunction)
			ret = handleExtendedFunction((ExtendedFunction)c, withinExpr);
		else if (c instanceof CaseExpr)
			ret = handleCaseExpr((CaseExpr)c, withinExpr);
		else if (c instanceof WhereClauseItem)
			ret = handleWhereClauseItem((WhereClauseItem)c, withinExpr);
		else if (c instanceof SubQuery) {
			// The sub query is mapped separately, with this store as its parent.
			SelectQuery currentQuery = queryMapperStore.getOriginalQuery();
			// The sub query gets its own mapping request, with this store as its parent.
			SubQuery subQry = (SubQuery)c;
			//Retrieve data as raw values.
			RetrievalSchema schema = new RetrievalSchema(); //Don't take in account any selected columns.
			schema.setAssociationDepth(-1); //Use always a depth of -1 for a sub query.
			SelectQuery subSelectQry = subQry.getQuery();
			// Hands the enclosing query's predefined parameter values down, so parameters inside
			// the sub query resolve to the same values.
			subSelectQry.setPreDefinedParameterValues(currentQuery.getPreDefinedParameterValues());
			QueryMapperRequest mapperRequest = new QueryMapperRequest(queryMapperStore, subSelectQry);
			mapperRequest.setRetrievalSchema(schema);
			mapperRequest.setResultType(ResultType.RAW);
			// With this store as parent, alias lookups inside the sub query can fall back to this
			// query's from locations (see getMetaObjectInfo).
			mapperRequest.setParentQueryMapperStore(queryMapperStore);
			mapperRequest.setMustAddObjectAccessCaseExpressions(false);
			// Both security flags are copied from the current request, so the sub query is
			// restricted the same way as its parent.
			mapperRequest.setDoNotRestrictResultsBySecurity(queryMapperStore.getQueryMapperRequest().doNotRestrictResultsBySecurity());
			mapperRequest.setSecurityDisabled(queryMapperStore.getQueryMapperRequest().isSecurityDisabled);
			// The sub query's query is replaced by the mapped query that the recursive mapping
			// returns.
			subQry.setQuery(QueryMapper.getQueryInstances(mapperRequest).getQuery());
			ret = subQry;
			if (!withinExpr)
				addSelectColumn(ret);
		}
		else
			throw new ConnectionBusRuntimeException(
					"Instances of " + (c == null ? "NULL" : c.getClass()) +
					" ('" + c + "') aren't supported yet in queries.");
		return ret;
	}


	/**
	 * Chooses a handler by element count. One element (e.g. [price]) is searched across all from
	 * locations. Two elements (e.g. [a, price]) are read as alias plus attribute. Three or more go
	 * through the where-term location handling that builds joins. Zero elements throw.
	 */
	private SelectColumn handleLocationSelectColumn(SelectorLocation l, boolean withinExpr)
	{
		SelectColumn retCol;

		// The splitter is attached before size() and get() are used, so the element count below
		// comes from the column-path splitting.
		l.setLocationSplitter(new ColumnPathLocationSplitter(queryMapperStore.getCore()));
		switch (l.size()) {
		case 0:
			throw new ConnectionBusRuntimeException("Select location has no specification.");
		case 1:
			retCol = handleSingleLocationSelectColumn(l, withinExpr);
			break;
		case 2:
			retCol = handleDoubleLocationSelectColumn(l, withinExpr);
			break;
		default:
			retCol = handleLongLocationSelectColumn(l, withinExpr);
		}

		return retCol;
	}

	/**
	 * Resolves the first element as a from alias, here or in a parent store, and the second as *,
	 * id, submetaobjectname or an attribute name. The * branch registers its columns directly,
	 * ignores withinExpr and returns null.
	 */
	private SelectorLocation handleDoubleLocationSelectColumn(SelectorLocation l, boolean withinExpr)
	{
		DSSelectorLocation col = null;
		String metaObjectAlias = l.getFirstElement();

		MetaObjectInfo metaObjectInfo = getMetaObjectInfo(metaObjectAlias);
		// An alias that is still unknown after searching the parent stores is an error.
		if (metaObjectInfo == null)
			throw new ConnectionBusRuntimeException(
					"The attribute '" + l.getName() + "' refers to the meta object " +
					"'" + metaObjectAlias + "' which doesn't exist in this query.");

		if (l.get(1).equals("*")) { // e.g. SELECT a.* FROM x a
			metaObjectInfo.setUsedForAttributes();
			IRetrievalSchema schema = queryMapperStore.getRetrievalSchema();
			// A rights-only request selects just the id. A missing retrieval schema, or one with
			// no primitive names, selects every column. Otherwise only the schema's columns are
			// selected.
			if (queryMapperStore.getRequest().mustRetrieveOnlyRights())
				addIdSelectColumn(metaObjectInfo);
			else if (schema == null || schema.getMetaPrimitiveNames().size() == 0) {
				addAllSelectColumns(metaObjectInfo);
			}
			else
				addSchemaColumns(metaObjectInfo, schema);
		}
		else { //e.g. SELECT a.id FROM x a
			String attributeAlias = l.get(1);
			// The id is matched case-insensitively, so "ID" and "Id" also pick the id column.
			if (attributeAlias.equalsIgnoreCase("id")) {
				// We need to use the right select location here, that is, the from element that was used in the from clause.
				FromClauseElement e = queryMapperStore.getMainFromClauseElement();
				if (e instanceof FromLocation) {
					// The plain id location is used only when the query's main from element is
					// this alias's own from location; any other alias, or a main element that is
					// not a FromLocation, uses the (false, true) variant.
					if (((FromLocation) e).equals(metaObjectInfo.getFromClauseElement())) {
						col = metaObjectInfo.getIdLocation();
					} else {
						col = metaObjectInfo.getIdLocation(false, true);
					}
				} else {
					col = metaObjectInfo.getIdLocation(false, true);
				}

				// An alias on the source location renames both the alias and the column name of
				// the mapped column.
				if (l.getAlias() != null) {
					col.setAlias(l.getAlias());
					col.setColumnName(l.getAlias());
				}
				// Inside an expression the id is not selected but recorded in the store as an id
				// reference.
				if (withinExpr)
					queryMapperStore.addIdReference(col);
			}
			else if (attributeAlias.equalsIgnoreCase("submetaobjectname") &&
					(metaObjectInfo.getMetaObject().getSubObjects().size() > 0 ||
							metaObjectInfo.getMetaObject().getSuperObject() != null)){
				// Reached only when the object has sub-objects or a super-object; for a standalone
				// object, submetaobjectname falls through to the ordinary attribute lookup below.
				metaObjectInfo.setUsedForAttributes();

				IMetaObject subObject = metaObjectInfo.getMetaObject();
				// An object without subclasses uses the column of its root class.
				if (subObject.getSubObjects().size() == 0) {
					// Climbs to the topmost super-object, e.g. for C extends B extends A it ends
					// at A.
					while (subObject.getSuperObject() != null) {
						subObject = subObject.getSuperObject();
					}
				}
				// The column is built against the selected object's from location but uses the
				// submetaobjectname column of the object chosen above; it is typed String and
				// marked access-to-all.
				col = getSelectColumnLocation(metaObjectInfo.getFromLocation(), metaObjectInfo.getMetaObject(), new MetaColumn(subObject, attributeAlias), false);
				col.setPrimitiveType(IMetaPrimitive.PrimitiveType.String);
				col.setAccessToAll();
				if (l.getAlias() != null) {
					col.setAlias(l.getAlias());
					col.setColumnName(l.getAlias());
				}
			}
			else {
				metaObjectInfo.setUsedForAttributes();
				// Throws when the object has neither a primitive nor a parent association of that
				// name.
				col = getColumnLocation(metaObjectInfo, attributeAlias, l);
			}
			// All non-* branches register here, once the column is complete.
			if (!withinExpr)
				addSelectColumn(col);
		}
		// Any operator type on the source location is carried over to the mapped column.
		if (col != null && l.getOperatorType() != null)
			col.setOperatorType(l.getOperatorType());
		return col;
	}

	/**
	 * Adds the columns a retrieval schema names for one object. For ENTITY results the id and, for
	 * objects with sub-objects, the String type column come first. Then each primitive name
	 * follows: "id" maps to the id column and an unknown name throws. Of the association schemas,
	 * only System.owner and System.changedBy produce a column, and an unknown one of those throws.
	 */
	private void addSchemaColumns(MetaObjectInfo metaObjectInfo, IRetrievalSchema schema)
	{
		IMetaObject root = metaObjectInfo.getMetaObject();
		if (ResultType.ENTITY.equals(queryMapperStore.getRequest().getResultType())) {
			addIdSelectColumn(metaObjectInfo);
			if (root.getSubObjects().size() > 0) {
				DSSelectorLocation col = metaObjectInfo.getSubmetaobjectNameLocation();
				col.setAccessToAll();
				col.setPrimitiveType(IMetaPrimitive.PrimitiveType.String);
				addSelectColumn(col);
			}
		}
		for(String name: schema.getMetaPrimitiveNames()) {
			if ("id".equalsIgnoreCase(name)) {
				addIdSelectColumn(metaObjectInfo);
				continue;
			}
			IMetaPrimitive p = root.getMetaPrimitive(name);
			if (p == null)
				throw new ConnectionBusRuntimeException(
						"Object '" + root.getName() + "' doesn't contain column '" + name + "'");
			FromLocation fromLoc = metaObjectInfo.getFromLocation();
			addSelectColumn(fromLoc, p, getSelectColumnLocation(fromLoc, root, p, false));
		}
		if (schema.getMetaAssociationSchemas() != null) {
			for(IMetaAssociationSchema assSchema: schema.getMetaAssociationSchemas()) {
				if (isSimpleAssociation(assSchema.getMetaAssociationName())) {
					IMetaAssociation p = root.getMetaAssociationParent(assSchema.getMetaAssociationName());
					if (p == null)
						throw new ConnectionBusRuntimeException(
								"Object '" + root.getName() + "' doesn't contain " +
										"association '" + assSchema.getMetaAssociationName() + "'");
					addSelectColumn(getSelectColumnLocation(
							metaObjectInfo.getFromLocation(), root, p, false));
				}
			}
		}
	}

	/**
	 * The names are compared case-sensitively; any other association name in a schema is skipped
	 * by the callers.
	 */
	private boolean isSimpleAssociation(String name) {
		return (name.equals("System.owner") || name.equals("System.changedBy"));
	}

	/**
	 * Searches this store's from locations first, then each ancestor store from nearest to root,
	 * and returns the first match or null. E.g. in a sub query nested two deep, an alias that only
	 * the outermost query defines is found after two parent steps.
	 */
	private MetaObjectInfo getMetaObjectInfo(String alias)
	{
		MetaObjectInfo metaObjectInfo = queryMapperStore.getOriginalQueryFromLocations().get(alias);
		if (metaObjectInfo == null) {
			IQueryMapperStore parentStore = queryMapperStore;
			while (parentStore.getParentQueryMapperStore() != null) {
				parentStore = parentStore.getParentQueryMapperStore();
				//Select the first found item.
				metaObjectInfo = parentStore.getOriginalQueryFromLocations().get(alias);
				if (metaObjectInfo != null) break;
			}
		}
		return metaObjectInfo;
	}

	/**
	 * Resolves the name on one known object, a primitive first and else a parent association typed
	 * as an id, and throws if neither exists. A null l means no alias or column name is copied.
	 */
	private DSSelectorLocation getColumnLocation(MetaObjectInfo metaObjectInfo, String attributeAlias, SelectorLocation l) {
		IMetaObject metaObject = metaObjectInfo.getMetaObject();
		IMetaPrimitive attribute = null;
		IMetaAssociation assoc = null;

		attribute = metaObject.getMetaPrimitive(attributeAlias);
		if (attribute == null) {
			// Fall back to the parent association with this name.
			assoc = metaObject.getMetaAssociationParent(attributeAlias);
			if (assoc == null)
				throw new ConnectionBusRuntimeException("Object '" + metaObject.getName() + "' doesn't contain column '" + attributeAlias + "'");
		}

		FromLocation fromLocation = metaObjectInfo.getFromLocation();

		DSSelectorLocation col;
		if (attribute != null)
			col = getSelectColumnLocation(fromLocation, metaObject, attribute, false);
		else
			col = getSelectColumnLocation(fromLocation, metaObject, assoc, false);

		if (l != null) {
			if (l.getAlias() != null) {
				col.setAlias(l.getAlias());
				col.setColumnName(l.getAlias());
			}
			// A DSSelectorLocation source then overrides the column name, even one just set from
			// the alias.
			if (l instanceof DSSelectorLocation)
				col.setColumnName(((DSSelectorLocation)l).getColumnName());
		}
		return col;
	}

	/**
	 * Handles a one-element path. For * it registers columns and returns null: rights-only and
	 * schema-driven ENTITY headers use only the first from location in map order, while a
	 * schema-less expansion covers every from location. Any other name is resolved across the from
	 * locations.
	 */
	private SelectorLocation handleSingleLocationSelectColumn(SelectorLocation l, boolean withinExpr)
	{
		DSSelectorLocation col = null;

		Map<String, MetaObjectInfo> fromLocationMap = queryMapperStore.getOriginalQueryFromLocations();

		if (l.getName().equals("*")) {
			IRetrievalSchema schema = queryMapperStore.getRetrievalSchema();
			// Rights-only requests take the id of the first from location only.
			if (queryMapperStore.getRequest().mustRetrieveOnlyRights())
				addIdSelectColumn(fromLocationMap.values().iterator().next());
			else if (schema == null || schema.getMetaPrimitiveNames().size() == 0) {
				// Each from location is marked used and fully expanded, in the map's iteration
				// order.
				for (MetaObjectInfo ol : fromLocationMap.values()) {
					ol.setUsedForAttributes();
					addAllSelectColumns(ol);
				}
			}
			else{
				// The id and the type column are added for the first from location only, before
				// the schema columns.
				if (ResultType.ENTITY.equals(queryMapperStore.getRequest().getResultType())) {
					MetaObjectInfo metaObjectInfo = fromLocationMap.values().iterator().next();
					addIdSelectColumn(metaObjectInfo);
					if (metaObjectInfo.getMetaObject().getSubObjects().size() > 0) {
						DSSelectorLocation typeCol = metaObjectInfo.getSubmetaobjectNameLocation();
						typeCol.setAccessToAll();
						typeCol.setPrimitiveType(IMetaPrimitive.PrimitiveType.String);
						addSelectColumn(typeCol);
					}
				}
				// Each schema name is resolved across all from locations and registered as a
				// top-level column; the returned column is not needed here.
				for(String name: schema.getMetaPrimitiveNames()) {
					getColumnLocation(fromLocationMap, name, null, false);
				}
				if (schema.getMetaAssociationSchemas() != null) {
					for(IMetaAssociationSchema assSchema: schema.getMetaAssociationSchemas()) {
						if (isSimpleAssociation(assSchema.getMetaAssociationName()))
							getColumnLocation(
									fromLocationMap, assSchema.getMetaAssociationName(), null, false);
					}
				}
			}
		}
		else
			col = getColumnLocation(fromLocationMap, l.getName(), l, withinExpr);

		// Only a named single column can carry the operator type; the * branch leaves col null.
		if (col != null && l.getOperatorType() != null)
			col.setOperatorType(l.getOperatorType());

		return col;
	}

	/** Adds the column belonging to attribute from the first matching from location in fromLocationMap to the list of
	 *  select columns of this mapping. If withinExpr is true, the column is not added to the list; an id column is
	 *  then registered as an id reference.
	 *
	 * @param fromLocationMap Map of from locations to find attribute in.
	 */
	private DSSelectorLocation getColumnLocation(Map<String, MetaObjectInfo> fromLocationMap, String attribute,
			SelectorLocation l, boolean withinExpr)
	{
		// The loop stops at the first from location, in map iteration order, that supplies the
		// attribute. An "id" always matches the first location, and submetaobjectname matches the
		// first location that has sub- or super-objects. E.g. with locations a (no price) and b
		// (has price), "price" skips a through continue and is resolved on b.
		boolean attributeFound = false;
		// We are going to check every location in this query, if it contains the attribute.
		DSSelectorLocation col = null;
		for (MetaObjectInfo metaObjectInfo : fromLocationMap.values()) {
			if (attribute.equalsIgnoreCase("id")) {
				col = metaObjectInfo.getIdLocation();
				if (l != null && l.getAlias() != null) {
					col.setAlias(l.getAlias());
					col.setColumnName(l.getAlias());
				}
				if (!withinExpr)
					addSelectColumn(col);
				else
					queryMapperStore.addIdReference(col);
			}
			else if (attribute.equalsIgnoreCase("submetaobjectname") &&
					(metaObjectInfo.getMetaObject().getSubObjects().size() > 0 ||
							metaObjectInfo.getMetaObject().getSuperObject() != null)){
				metaObjectInfo.setUsedForAttributes();
				IMetaObject subObject = metaObjectInfo.getMetaObject();
				// An object without subclasses uses the column of its root class.
				if (subObject.getSubObjects().size() == 0) {
					while (subObject.getSuperObject() != null) {
						subObject = subObject.getSuperObject();
					}
				}
				col = getSelectColumnLocation(metaObjectInfo.getFromLocation(), metaObjectInfo.getMetaObject(), new MetaColumn(subObject, attribute), false);
				col.setPrimitiveType(IMetaPrimitive.PrimitiveType.String);
				col.setAccessToAll();
				if (l != null && l.getAlias() != null) {
					col.setAlias(l.getAlias());
					col.setColumnName(l.getAlias());
				}
				if (!withinExpr)
					addSelectColumn(col);
			}
			else {
				// A primitive wins over a parent association of the same name; a location offering
				// neither is skipped without setting attributeFound.
				IMetaObject metaObject = metaObjectInfo.getMetaObject();
				IMetaPrimitive attributeP = metaObject.getMetaPrimitive(attribute);
				IMetaAssociation attributeA = null;
				if (attributeP == null) {
					// Fall back to the parent association with this name.
					attributeA = metaObject.getMetaAssociationParent(attribute);
					if (attributeA == null)
						continue; // No attribute found, so continue with the next location.
				}
				metaObjectInfo.setUsedForAttributes();
				FromLocation fromLocation = metaObjectInfo.getFromLocation();
				if (attributeP != null)
					col = getSelectColumnLocation(fromLocation, metaObject, attributeP, false);
				else
					col = getSelectColumnLocation(fromLocation, metaObject, attributeA, false);

				if (l != null && l.getAlias() != null) {
					col.setAlias(l.getAlias());
					col.setColumnName(l.getAlias());
				}
				// Primitive columns are registered together with their from location and
				// attribute, association columns only as a column. Inside an expression nothing is
				// registered for them.
				if (!withinExpr) {
					if (attributeP != null)
						addSelectColumn(fromLocation, attributeP, col);
					else
						addSelectColumn(col);
				}
			}
			attributeFound = true;
			break;
		}

		// The error lists the last element of each from location. E.g. locations A and B build ",
		// A, B"; deleting the first two characters gives "A, B", which becomes " in location(s)
		// [A, B]". With no locations the message ends right after the name.
		if (!attributeFound) {
			StringBuilder errorString = new StringBuilder();
			errorString.append("No attribute found with name '" + attribute + "'");

			StringBuilder locations = new StringBuilder();
			for (MetaObjectInfo metaObjectInfo : fromLocationMap.values()) {
				Location loc = metaObjectInfo.getFromLocation();
				locations.append(", ");
				locations.append(loc.getLastElement());
			}
			if (locations.length() > 0) {
				locations.delete(0, 2);
				locations.insert(0, " in location(s) [");
				locations.append("]");
				errorString.append(locations);
			}
			errorString.append('.');

			throw new ConnectionBusRuntimeException(errorString.toString());
		}
		return col;
	}

	/**
	 * Paths of three or more elements are resolved by the shared where-term handler with
	 * LEFT_OUTER joins, so rows whose related object is missing are still returned.
	 */
	private SelectColumn handleLongLocationSelectColumn(SelectorLocation l, boolean withinExpr)
	{
		ColumnDefinition colDef =
				QueryColumnItemHandler.handleQueryWhereTermLocation(queryMapperStore, l, JoinOperator.JoinOperatorType.LEFT_OUTER);
		// When the column depends on a join, that join is forced to LEFT_OUTER and registered as a
		// dependent join under its name. It goes into the store returned with the column
		// definition if there is one, else into this store.
		if (colDef.getDependentJoinElementName() != null) {
			JoinClauseElement joinElem = colDef.getJoinElement();
			joinElem.setOperatorType(JoinOperator.JoinOperatorType.LEFT_OUTER);
			(colDef.getQueryMapperStore() != null ?
					colDef.getQueryMapperStore().getDependentJoinCollection()
					:
					queryMapperStore.getDependentJoinCollection())
					.addDependentJoinElement(colDef.getDependentJoinElementName(), joinElem);
		}

		SelectColumn col = colDef.getLocation();
		if (!withinExpr)
			addSelectColumn(col);
		return col;
	}

	/**
	 * Turns a literal into a ValueUnknown carrying the actual value, or into ValueNull for a named
	 * parameter without a predefined value. Strings first go through token resolution: a Calendar
	 * becomes a date, an IDravivoObject becomes its id, a String replaces the text, and any other
	 * result keeps the original value.
	 */
	private SelectColumn handleValue(Value val)
	{
		Value adaptedValue = null;
		Object alternativeValue = null;

		if (val instanceof ValueString) {
			ValueString valString = (ValueString)val;
			alternativeValue =
					queryMapperStore.getCore().resolveTokens(
							queryMapperStore.getContext(), valString.getValue());
			//Resolve token might have returned another object, so change values where appropiate.
			if (alternativeValue instanceof Calendar) {
				Calendar c = (Calendar)alternativeValue;
				adaptedValue = new ValueDate(c);
			}
			else if (alternativeValue instanceof IDravivoObject) {
				IDravivoObject mObj = (IDravivoObject)alternativeValue;
				adaptedValue = new ValueIdentifier(mObj.getId());
			}
			else if (alternativeValue instanceof String)
				adaptedValue = new ValueString((String)alternativeValue);
		}
		if (adaptedValue == null)
			adaptedValue = val;
		// Strings and dates both end up as ValueUnknown; a date is wrapped as a Timestamp built
		// from its millisecond time.
		if (adaptedValue instanceof ValueString) {
			ValueUnknown valueUnknown = ValueUnknown.getInstanceWithValue(((ValueString)adaptedValue).getValue());
			adaptedValue = valueUnknown;
		}
		else if (adaptedValue instanceof ValueDate) {
			Timestamp ts = new Timestamp(((ValueDate) adaptedValue).getValue().getTime());
			ValueUnknown valueUnknown = ValueUnknown.getInstanceWithValue(ts);
			adaptedValue = valueUnknown;
		}
		else if (adaptedValue instanceof ValueUnknown) {
			ValueUnknown valueUnknown = (ValueUnknown) adaptedValue;
			String parameterName = valueUnknown.getParameterName();
			// Only named parameters are filled in; a ValueUnknown without a parameter name passes
			// through unchanged.
			if (parameterName != null) {
				SelectQuery qry = queryMapperStore.getOriginalQuery();
				ParameterValueInfo valueInfo = qry.getPreDefinedParameterValue(parameterName);
				if (valueInfo == null) {
					//In this situation the parameter name has no defined value, so use NULL.
					adaptedValue = ValueNull.getInstance();
				}
				else { // Insert the value into the unknown parameter value.
					Object value = valueInfo.getValue();
					// java.util.Date values are converted to Timestamp before they are stored in
					// the parameter.
					if (value instanceof Date) {
						Date d = (Date)value;
						value = new Timestamp(d.getTime());
					}
					valueUnknown.setParameterValue(value);
				}
			}
		}

		// The alias and operator type come from the original value, because the adapted value may
		// be a new object.
		adaptedValue.setAlias(val.getAlias());
		adaptedValue.setOperatorType(val.getOperatorType());
		return adaptedValue;
	}

	/**
	 * Each member is mapped as a sub-expression and replaced in place through the list iterator,
	 * so the group keeps its order and only the group itself is registered.
	 */
	private SelectColumnGroup handleSelectColumnGroup(SelectColumnGroup g, boolean withinExpr)
	{
		for (ListIterator<SelectColumn> i = g.getColumns().listIterator(); i.hasNext(); )
			i.set(handleColumn(i.next(), true));
		if (!withinExpr)
			addSelectColumn(g);
		return g;
	}

	private SelectColumn handleExtendedFunction(ExtendedFunction f, boolean withinExpr)
	{
		// nextvalue is rewritten. Its first argument names an attribute of the query's first from
		// element, and that pair is turned into the sequence name for the mapped table and column.
		// The argument is replaced by that name, the FROM clause is cleared and the function is
		// typed Long. It requires a Location as the first argument and a FromLocation as the first
		// from element; otherwise next() or the casts throw.
		if ("nextvalue".equals(f.getFunctionName())) {
			ListIterator<SelectColumn> selectColumnsIterator = f.getSelectColumnsIterator();
			Location l = (Location) selectColumnsIterator.next();

			SelectQuery originalQuery = queryMapperStore.getOriginalQuery();
			FromClauseElement fromClauseElement = originalQuery.getFrom().getElements().get(0);
			FromLocation fromLocation = (FromLocation)fromClauseElement;

			// The from location has already been read, so clearing FROM here loses nothing needed
			// below.
			originalQuery.setFrom(null);
			String tableName = mapper.getTableName(fromLocation.getName());
			String columnName = mapper.getColumnName(fromLocation.getName(), l.getName());
			String sequenceName = mapper.getSequenceName(tableName, columnName);
			selectColumnsIterator.set(new ValueString(sequenceName));
			f.setPrimitiveType(IMetaPrimitive.PrimitiveType.Long);
		}
		else {
			// Other functions map every argument as a sub-expression, in place.
			for (ListIterator<SelectColumn> i = f.getSelectColumnsIterator(); i.hasNext(); )
				i.set(handleColumn(i.next(), true));
		}

		if (!withinExpr)
			addSelectColumn(f);
		return f;
	}

	/**
	 * For an inner * such as COUNT(*) or COUNT(a.*), the location is reduced to plain *, marked
	 * access-to-all and left unmapped, and every from location is marked used. Otherwise the inner
	 * column is mapped as a sub-expression and written back into the aggregate.
	 */
	private SelectColumn handleAggregateExpr(AggregateExpr e, boolean withinExpr)
	{
		boolean aliasedColumn = true;
		SelectColumn innerCol = e.getExpr();
		if (innerCol instanceof SelectorLocation) {
			SelectorLocation l = (SelectorLocation)innerCol;
			if ("*".equals(l.getLastElement())) {
				if (l.size() > 1)
					l.setName("*");
				l.setAccessToAll();
				aliasedColumn = false;
				for (MetaObjectInfo ol : queryMapperStore.getOriginalQueryFromLocations().values())
				{ ol.setUsedForAttributes();
				}
			}
		}
		if (aliasedColumn){
			SelectColumn resultColumn = null;
			resultColumn = handleColumn(innerCol, true);
			// MIN and MAX keep the key flags of the mapped column; every other aggregate clears
			// them.
			if (resultColumn instanceof DSSelectorLocation &&
					!AggregateFunction.MIN.equals(e.getAggregateFunction()) && !AggregateFunction.MAX.equals(e.getAggregateFunction())) {
				//Set type to specify it as an column in the query
				DSSelectorLocation loc = (DSSelectorLocation) resultColumn;
				loc.setPrimaryKey(false);
				loc.setForeignKey(false);
			}
			e.setExpr(resultColumn);
		}
		if (!withinExpr)
			addSelectColumn(e);
		return e;
	}

	/**
	 * Maps the optional switch expression, each WHEN/THEN pair and the optional ELSE as
	 * sub-expressions, and writes each result back into the CASE in place.
	 */
	private SelectColumn handleCaseExpr(CaseExpr e, boolean withinExpr) {
		if (e.getSwitchExpr() != null)
			e.setSwitchExpr(handleColumn(e.getSwitchExpr(), true));
		for (CaseExpr.WhenClause w: e.getWhenClauses()) {
			w.setWhenExpr(handleColumn(w.getWhenExpr(), true));
			w.setThenExpr(handleColumn(w.getThenExpr(), true));
		}
		if (e.getElseExpr() != null)
			e.setElseExpr(handleColumn(e.getElseExpr(), true));
		if (!withinExpr)
			addSelectColumn(e);
		return e;
	}

	private SelectColumn handleWhereClauseItem(WhereClauseItem w, boolean withinExpr) {
		// The store's where-clause mapper is called with false as its second argument, and its
		// result, which may be a different item than w, is what gets registered.
		WhereClauseItem result = queryMapperStore.getWhereClauseMapper().map(w, false);
		if (!withinExpr)
			addSelectColumn(result);
		return result;
	}

	/**
	 * Builds the column for a primitive through a ColumnCreator bound to this from location and
	 * object, then attaches the primitive to the result.
	 */
	private DSSelectorLocation getSelectColumnLocation(FromLocation fromLocation, IMetaObject metaObject,
			IMetaPrimitive attribute, boolean editColumn)
	{
		ColumnCreator attributeCreator = new ColumnCreator(queryMapperStore, fromLocation, metaObject);
		DSSelectorLocation result =
				(DSSelectorLocation)attributeCreator.create(
						queryMapperStore, new MetaColumn(attribute), editColumn).getLocation();
		result.setMetaPrimitive(attribute);
		return result;
	}

	/**
	 * Variant for a ready-made MetaColumn, such as the submetaobjectname column; no type is set
	 * here, so callers set it.
	 */
	private DSSelectorLocation getSelectColumnLocation(FromLocation fromLocation, IMetaObject metaObject,
			MetaColumn attribute, boolean editColumn)
	{
		ColumnCreator attributeCreator = new ColumnCreator(queryMapperStore, fromLocation, metaObject);
		DSSelectorLocation result =
				(DSSelectorLocation)attributeCreator.create(queryMapperStore, attribute, editColumn).getLocation();
		return result;
	}

	/**
	 * Association variant: the boolean is forwarded as the creator's flag and the result is typed
	 * with the id type.
	 */
	private DSSelectorLocation getSelectColumnLocation(FromLocation fromLocation, IMetaObject metaObject,
			IMetaAssociation attribute, boolean useCounterPart)
	{
		ColumnCreator attributeCreator = new ColumnCreator(queryMapperStore, fromLocation, metaObject);
		DSSelectorLocation result =
				(DSSelectorLocation)attributeCreator.create(
						queryMapperStore, new MetaColumn(attribute), useCounterPart).getLocation();
		result.setPrimitiveType(ConnectionBusConstants.ID_TYPE);
		return result;
	}

	/**
	 * Expands one object in this order: id, the type column when the object has sub-objects, each
	 * non-virtual, non-binary declared primitive, and then the super-class and owner/changedBy
	 * columns.
	 */
	private void addAllSelectColumns(MetaObjectInfo metaObjectInfo)
	{
		FromLocation fromLoc = metaObjectInfo.getFromLocation();
		IMetaObject metaObject = metaObjectInfo.getMetaObject();
		String mappedObjectName = metaObjectInfo.getMappedObjectName();
		addIdSelectColumn(metaObjectInfo);

		// If this is a root class in case of generalization then we're going to add type column
		if (metaObject.getSubObjects().size() > 0) {
			DSSelectorLocation col = metaObjectInfo.getSubmetaobjectNameLocation();
			col.setAccessToAll();
			col.setPrimitiveType(IMetaPrimitive.PrimitiveType.String);
			addSelectColumn(col);
		}
		// Only the attributes declared by this object itself; binary attributes are skipped
		for (IMetaPrimitive attribute : metaObject.getNonVirtualDeclaredMetaPrimitives()) {
			if (attribute.getType().equals(IMetaPrimitive.PrimitiveType.Binary))
				continue;
			String colName = mapper.getColumnName(attribute);
			// The path is the mapped object name plus the mapper's column name, e.g. t1.NAME,
			// while the column name shown in results stays the attribute name.
			DSSelectorLocation col = new DSSelectorLocation(mappedObjectName + "." + colName);
			col.setColumnName(attribute.getName());
			col.setMetaPrimitive(attribute);
			// The security info records which from alias the attribute is read through.
			SelectColumnInfo columnInfo = new SelectColumnInfo(attribute);
			columnInfo.setFromAlias(mappedObjectName);
			col.setSecurityColumnNames(columnInfo);
			addSelectColumn(fromLoc, attribute, col);
		}
		addAllSelectColumnsOfSuperClasses(fromLoc, metaObject, metaObjectInfo, mappedObjectName);
	}

	/**
	 * Without super-objects, the object's own owner and changedBy associations are added as
	 * id-typed columns. Otherwise each super-object's non-virtual, non-binary declared primitives
	 * are read through a join created on first need. The owner and changedBy columns are taken
	 * from the last super-object in the list.
	 */
	private void addAllSelectColumnsOfSuperClasses(FromLocation fromLoc, IMetaObject metaObject, MetaObjectInfo metaObjectInfo, String mappedObjectName)
	{
		List<IMetaObject> superObjects = metaObject.getSuperObjects();
		int superClassCount = superObjects.size();
		if (superClassCount == 0) {
			if (metaObject.hasOwnerAttr()) {
				SelectorLocation loc = metaObjectInfo.getLocation("System.owner", false, false);
				loc.setSecurityColumnNames(new SelectColumnInfo(metaObject.getMetaAssociationParent("System.owner")));
				loc.setPrimitiveType(ConnectionBusConstants.ID_TYPE);
				// Looking for owner attribute to add to the select list
				addSelectColumn(loc);
			}
			if (metaObject.hasChangedByAttr()) {
				// Looking for changedBy attribute to add to the select list
				SelectorLocation loc = metaObjectInfo.getLocation("System.changedBy", false, false);
				loc.setSecurityColumnNames( new SelectColumnInfo(metaObject.getMetaAssociationParent("System.changedBy")));
				loc.setPrimitiveType(ConnectionBusConstants.ID_TYPE);
				addSelectColumn(loc);
			}
		}
		else {
			int processed = 0;
			IRetrievalSchema schema = queryMapperStore.getRetrievalSchema();
			List<IMetaObject> objectsAddedFromSchema = null;
			boolean onlyDeclared;
			if (schema != null) {
				objectsAddedFromSchema = ((RetrievalSchema)schema).getNewMetaObjects();
				onlyDeclared = schema.useOnlyDeclaredMembers();
			}
			else
				onlyDeclared = false;

			// A schema-added object list applies only when the schema asks for declared members
			// only. In that case, with no list available, no super-class columns are added at all.
			if (!onlyDeclared)
				objectsAddedFromSchema = null;
			if (!onlyDeclared || objectsAddedFromSchema != null) {
				for (IMetaObject superObject : superObjects) {
					// The walk stops at the first super-object missing from the list, so later
					// ones are skipped too, and owner/changedBy are added only if every
					// super-object passed.
					if (objectsAddedFromSchema != null && !objectsAddedFromSchema.contains(superObject))
						break;
					boolean outerJoinCreated = false;
					String superObjectName = null;

					for (IMetaPrimitive superClsAttr : superObject.getNonVirtualDeclaredMetaPrimitives()) {
						// Do not add any binary attributes
						if (IMetaPrimitive.PrimitiveType.Binary.equals(superClsAttr.getType()))
							continue;

						// At most one join is created per super-object, and none when it
						// contributes no columns.
						if (!outerJoinCreated) //Create a new join when we need it.
						{
							outerJoinCreated = true;
							superObjectName = queryMapperStore.getDependentJoinCollection()
									.createMappedJoin(metaObject, superObject, mappedObjectName)
									.getFromLocation().getUniqueName();
						}
						String colName = mapper.getColumnName(superClsAttr);
						DSSelectorLocation col = new DSSelectorLocation(superObjectName + "." + colName);
						col.setColumnName(superClsAttr.getName());
						col.setMetaPrimitive(superClsAttr);
						SelectColumnInfo columnInfo = new SelectColumnInfo(superClsAttr);
						columnInfo.setFromAlias(superObjectName);
						col.setSecurityColumnNames(columnInfo);
						addSelectColumn(fromLoc, superClsAttr, col);
					}

					//Determine if this is the last super class, and add special columns such as the owner and changedby
					//column when the super class has any.
					processed++;
					// processed reaches superClassCount only on the last super-object. E.g. for
					// [B, A] the owner and changedBy columns are read through A's join, while
					// their security info uses metaObject's association.
					if (processed == superClassCount) {
						if (superObject.hasOwnerAttr()) {
							if (!outerJoinCreated) //Create a new join when we need it.
							{
								outerJoinCreated = true;
								superObjectName = queryMapperStore.getDependentJoinCollection()
										.createMappedJoin(metaObject, superObject, mappedObjectName)
										.getFromLocation().getUniqueName();
							}
							String colName = mapper.getColumnName(superObject.getName(), "System.owner");
							DSSelectorLocation col = new DSSelectorLocation(superObjectName + "." + colName);
							SelectColumnInfo columnInfo = new SelectColumnInfo(metaObject.getMetaAssociationParent("System.owner"));
							columnInfo.setMetaobject(metaObject);
							col.setSecurityColumnNames(columnInfo);
							col.setColumnName("System.owner");
							col.setPrimitiveType(ConnectionBusConstants.ID_TYPE);
							addSelectColumn(col);
						}
						if (superObject.hasChangedByAttr()) {
							if (!outerJoinCreated) //Create a new join when we need it.
							{
								outerJoinCreated = true;
								superObjectName = queryMapperStore.getDependentJoinCollection()
										.createMappedJoin(metaObject, superObject, mappedObjectName)
										.getFromLocation().getUniqueName();
							}
							String colName = mapper.getColumnName(superObject.getName(), "System.changedBy");
							DSSelectorLocation col = new DSSelectorLocation(superObjectName + "." + colName);
							SelectColumnInfo columnInfo = new SelectColumnInfo(metaObject.getMetaAssociationParent("System.changedBy"));
							columnInfo.setMetaobject(metaObject);
							col.setSecurityColumnNames(columnInfo);
							col.setColumnName("System.changedBy");
							col.setPrimitiveType(ConnectionBusConstants.ID_TYPE);
							addSelectColumn(col);
						}
					}
				}
			}
		}
	}

	/**
	 * The id column is marked access-to-all before it is registered, so it is not treated as a
	 * restricted column.
	 */
	private void addIdSelectColumn(MetaObjectInfo metaObjectInfo) {
		DSSelectorLocation col = metaObjectInfo.getIdLocation();
		col.setAccessToAll();
		addSelectColumn(col);
	}

	/**
	 * Every plain registration goes straight to the store, which owns the select list.
	 */
	private void addSelectColumn(SelectColumn col) {
		queryMapperStore.addSelectColumn(col);
	}

	/**
	 * Registers a column together with its from location and primitive, which the store receives
	 * along with the column.
	 */
	private void addSelectColumn(FromLocation fromLoc, IMetaPrimitive attr, DSSelectorLocation col) {
		queryMapperStore.addSelectColumn(fromLoc, attr, col);
	}
}

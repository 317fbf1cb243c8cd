/*
 * Builds the QueryInstance tree for a main query: the main SelectQuery plus, for each association
 * to follow, a tuple of an association query instance and a query instance for the objects on the
 * far end. Associations named in the retrieval schema are processed first with their nested
 * schema; then, while the level is above -1, the remaining retrievable associations of the meta
 * object are added in name order with no schema. Each dependent object query is a new SelectQuery
 * over the child type whose IN condition is completed with a subquery on the association table
 * after it has been mapped through QueryMapper. The store supplies the mapper, core, original
 * query and request flags that every step shares.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.InternalMetaAssociationSchema;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.connectionbus.util.LegacyModel;
import com.dravivo.core.internal.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import scala.Tuple2;

public class QueryInstanceCreator
{
	private final IQueryMapperStore queryMapperStore;
	private final ICore core;
	/**
	 * Used to take the last dot-separated segment of a DsSelectorLocation column name, e.g.
	 * "T.Name" gives "Name".
	 */
	private final static Pattern DOT_SPLITTER = Pattern.compile("\\.");
	
	public QueryInstanceCreator(IQueryMapperStore queryMapperStore) 
	{
		this.queryMapperStore = queryMapperStore;
		this.core = queryMapperStore.getCore();
	}
	
	public QueryInstance getQueryInstance(SelectQuery mainQuery, IMetaObject metaObject)
	{
		QueryInstance queryInstance = new QueryInstance();
		queryInstance.setQuery(mainQuery);
		// With a null meta object the instance holds only the main query and no association
		// queries.
		if (metaObject != null)
		{
//			 get query instances of associations and associated objects
			List<Tuple2<QueryInstance, QueryInstance>> associationQueryInstances = getDependentAssociationQueryInstances(metaObject);
			for (Tuple2<QueryInstance, QueryInstance> associationTuple : associationQueryInstances)
			{
				queryInstance.addAssociationQuery(associationTuple);
			}
		}
		return queryInstance;
	}
	
	private List<Tuple2<QueryInstance, QueryInstance>> getDependentAssociationQueryInstances(IMetaObject metaObject)
	{
		InternalRetrievalSchema retrievalSchema = queryMapperStore.getRetrievalSchema();
		// Without a retrieval schema the starting level is 0, which still adds association queries
		// but no dependent object queries, because the condition that builds them needs a schema
		// or a level above 0.
		return getAssociationsAndDescendantsQueryInstances(metaObject, retrievalSchema, retrievalSchema != null ? retrievalSchema.getAssociationDepth() : 0);
	}

	private List<Tuple2<QueryInstance, QueryInstance>> getAssociationsAndDescendantsQueryInstances(IMetaObject metaObject, InternalRetrievalSchema retrievalSchema, int level)
	{
		List<Tuple2<QueryInstance, QueryInstance>> associationTuples = new ArrayList<Tuple2<QueryInstance, QueryInstance>>();
		Set<String> depAssociations = new HashSet<String>();

		Mapper mapper = queryMapperStore.getMapper();
		
		if (retrievalSchema != null)
		{
			// Every association named in the schema must exist on the meta object; a missing name
			// throws instead of being skipped.
			for (InternalMetaAssociationSchema associationSchema : retrievalSchema.getMetaAssociationSchemas()) 
			{
				IMetaAssociation association = DomainModelUtil.getMetaAssociation(metaObject, associationSchema.getMetaAssociationName());
				if (association == null)
					throw new ConnectionBusRuntimeException("The metaobject '" + metaObject.getName() 
						+ "' doesn't have the association '" + associationSchema.getMetaAssociationName() 
						+ "' which is specified in the retrieval schema of this request."); 
				
				addAssociationAndDescendantsQueryInstances(mapper, associationTuples, association, metaObject, associationSchema.getRetrievalSchema(), level);
				// Records handled names so the generic pass below does not add the same
				// association a second time without its schema.
				depAssociations.add(association.getName());
			}
		}
		
		if (level > -1) // level -1 means that the association should not be followed
		{
			// These associations get a null schema, so their dependent object queries are built
			// only while level is above 0.
			for (IMetaAssociation association : getRetrievableAssociations(metaObject, retrievalSchema)) 
			{
				if (!depAssociations.contains(association.getName()))
				{
					addAssociationAndDescendantsQueryInstances(mapper, associationTuples, association, metaObject, null, level); 
				}
			}
		}

		return associationTuples;
	}

	/**
	 * Chooses the association set from two schema flags: without declared-members mode all parent
	 * associations are used; with it and no new meta objects only the declared ones; with both,
	 * the declared ones plus those of super objects that appear in the new meta object list. Every
	 * element is cast to LegacyAssociationType and the list is sorted by name, so the order of the
	 * tuples is stable.
	 */
	private List<LegacyModel.LegacyAssociationType> getRetrievableAssociations(IMetaObject metaObject, InternalRetrievalSchema retrieveSchema)
	{
		List<IMetaObject> newMetaObjects = null;
		boolean declMem = false;
		if (retrieveSchema != null)
		{
			newMetaObjects = retrieveSchema.getNewMetaObjects();
			declMem = retrieveSchema.useOnlyDeclaredMembers();
		}

		if (!declMem)
		{
			// The new meta object list only matters in declared-members mode.
			newMetaObjects = null;
		}

		boolean useOnlyGetMembersDeclaredDepth = declMem && newMetaObjects == null;

		Collection<IMetaAssociation> associations = new ArrayList<IMetaAssociation>();
		if (useOnlyGetMembersDeclaredDepth)
		{
			associations = metaObject.getDeclaredMetaAssociationsParent();
		}
		else if (newMetaObjects != null)
		{
			associations.addAll(metaObject.getDeclaredMetaAssociationsParent());
			for (IMetaObject superMetaObject : metaObject.getSuperObjects())
			{
				// Super objects are walked in order and the walk stops at the first one not in the
				// list, so later listed super objects are not included.
				if (newMetaObjects.contains(superMetaObject))
					associations.addAll(superMetaObject.getDeclaredMetaAssociationsParent());
				else
					break;
			}
		}
		else
		{
			associations = metaObject.getMetaAssociationsParent();
		}
		
		// sort the result
		return associations.stream()
			.map(p -> (LegacyModel.LegacyAssociationType)p)
			.sorted(Comparator.comparing(LegacyModel.LegacyAssociationType::getName))
			.collect(Collectors.toList());
	}

	private void addAssociationAndDescendantsQueryInstances(Mapper mapper, List<Tuple2<QueryInstance, QueryInstance>> queryInstances, IMetaAssociation association, 
			IMetaObject metaObject, InternalRetrievalSchema retrievalSchema, int level)
	{
		String associationName = association.getName();
		AssociationMapper associationMapper = new AssociationMapper(core, mapper, association, metaObject);
		
		IMetaObject childObject = defineChild(retrievalSchema, associationMapper);

		// These two system associations never get an association query; their dependent query is
		// linked by the association name instead of an association table subquery.
		boolean isSystemAssociation = associationName.equals("System.owner") || associationName.equals("System.changedBy");
		QueryInstance associationQueryInstance = null;
		if (!isSystemAssociation)
			associationQueryInstance = new AssociationQueryInstanceCreator(queryMapperStore).getAssociationQueryInstance(associationMapper, childObject, retrievalSchema);
		
		// A dependent object query is built only when there is an association query or a system
		// association, and also either a schema or a level above 0; e.g. level 1 with no schema
		// builds it, level 0 with no schema does not.
		QueryInstance depObjectInstance = 
			((associationQueryInstance != null || isSystemAssociation)
			&& (retrievalSchema != null || level > 0))
				? createDependsOnObjectQuery(childObject, associationMapper, isSystemAssociation, retrievalSchema, level) 
				: null;
	
		// Either element of the tuple may be null, but a tuple with both null is not added.
		if (associationQueryInstance != null || depObjectInstance != null)
			queryInstances.add(Tuple2.apply(associationQueryInstance, depObjectInstance));
	}
	
	/**
	 * A meta object name in the schema overrides the child type from the association mapper;
	 * otherwise the mapper's child is used.
	 */
	private IMetaObject defineChild(InternalRetrievalSchema retrievalSchema, AssociationMapper associationMapper)
	{
		IMetaObject metaObject;
		if (retrievalSchema == null)
		{
			// no retrieval schema
			metaObject = associationMapper.getChild();
		}
		else
		{
			String childTypeString = retrievalSchema.getMetaObjectName();
			if (childTypeString == null)
				metaObject = associationMapper.getChild();
			else
			{
				metaObject = DomainModelUtil.getPersistableMetaObject(core, childTypeString);
			}
		}
		return metaObject;
	}

	private QueryInstance createDependsOnObjectQuery(IMetaObject child, AssociationMapper associationMapper, boolean isSystemAssociation, InternalRetrievalSchema retrievalSchema, int level) 
	{
		SelectQuery childQuery = new SelectQuery();
		SelectColumns sc = new SelectColumns(new SelectorLocation("*"));
		childQuery.setSelectColumns(sc);
		childQuery.setFrom(new FromClause(new FromLocation(child.getName())));
		
		// Selects the child's ID, the value the where condition filters on.
		SelectorLocation p = new SelectorLocation(child.getName() + '/' + ConnectionBusConstants.ID);
		p.setAccessToAll();
		
		WhereClause w = new WhereClause();
		
		if (isSystemAssociation)
		{
			WhereTerm condition = childQuery.createDependentWhereTerm(p);
			w.addItem(condition);
		}
		else
		{
			// The right side is left null here and is set at the end of this method to a subquery
			// on the association table.
			WhereTerm condition = new WhereTerm(WhereTerm.WhereTermOperatorType.IN, p, null);
			w.addItem(condition);
		}
		childQuery.setWhere(w);

		QueryMapperRequest request;
		InternalRetrievalSchema retSchema;
		
		if (retrievalSchema != null)
		{
			retSchema = retrievalSchema;
			fillQueryAdditionals(childQuery, retrievalSchema);
		}
		else
		{
			// Without a schema the nested request gets a new schema whose depth is one less, e.g.
			// level 2 gives depth 1, and ordering is taken from the original query.
			retSchema = new InternalRetrievalSchema();
			retSchema.setAssociationDepth(level - 1);
			fillQueryAdditionals(childQuery, child);
		}
		
		request = new QueryMapperRequest(queryMapperStore, childQuery);
		request.setRetrievalSchema(retSchema);
		// The nested request keeps the caller's security-disabled flag, and its results are not
		// restricted by security.
		request.setSecurityDisabled(queryMapperStore.getQueryMapperRequest().isSecurityDisabled);
		request.setDoNotRestrictResultsBySecurity(true);
		
		QueryInstance depInstance = QueryMapper.getQueryInstances(request);
		if (isSystemAssociation)
		{
			// set the association name
			depInstance.setSimpleAssociationName(associationMapper.getMetaAssociation().getName());
		}
		else
		{
			// The parent and child columns of the association table; the subquery selects child
			// ids for rows whose parent matches the dependent where term of the mapped query.
			DsSelectorLocation hl = new DsSelectorLocation(associationMapper.getTableName() + '.' + associationMapper.getParentColumnName());
			DsSelectorLocation fl = new DsSelectorLocation(associationMapper.getTableName() + '.' + associationMapper.getChildColumnName());
			hl.setColumnName("parent");
			hl.setPrimitiveType(ConnectionBusConstants.ID_TYPE);
			fl.setColumnName("child");
			fl.setPrimitiveType(ConnectionBusConstants.ID_TYPE);
			SelectQuery sq = new SelectQuery();
			SelectColumns cs = new SelectColumns(fl);
			sq.setSelectColumns(cs);
			sq.setFrom(new FromClause(new FromLocation(associationMapper.getTableName())));
			WhereClause wc = new WhereClause(depInstance.getQuery().createDependentWhereTerm(hl));
			sq.setWhere(wc);
			// Assumes the first where term of the mapped query is still the IN condition added
			// above, and fills its right side with the association subquery.
			depInstance.getQuery().getWhere().getFirstWhereTerm().setRightElementField(new SubQuery(sq));
		}

		return depInstance;
	}
	
	/**
	 * Copies offset, amount and sort expressions from the schema; the sort list must not be null,
	 * since its size is read directly.
	 */
	private void fillQueryAdditionals(SelectQuery query, InternalRetrievalSchema retrieveSchema)
	{
		query.setOffset(retrieveSchema.getOffset());
		query.setLimit(retrieveSchema.getAmount());
		
		List<ISortExpression> sortExpressions = retrieveSchema.getSortExpressions();
		if (sortExpressions.size() > 0)
		{
			OrderByTerms orderTerms = new OrderByTerms();
			query.setOrderByTerms(orderTerms);
			for (ISortExpression sort : sortExpressions)
			{
				SelectorLocation sl = new SelectorLocation(sort.getMemberName());
				OrderByTerm term = new OrderByTerm(sl);
				term.setDirection(sort.getDirection() == ISortExpression.SortDirection.ASC ? OrderByTerm.OrderByType.ASCENDING : OrderByTerm.OrderByType.DESCENDING);
				orderTerms.addTerm(term);
			}
		}
	}
	
	/**
	 * Carries over only the original order by terms that name a primitive of this object, keeping
	 * their direction. For example "$source/Name" has two elements, becomes "Name" and is kept if
	 * the object has a primitive Name; "$source/$Module/Name" is skipped, as is any column that is
	 * neither kind of selector location.
	 */
	private void fillQueryAdditionals(SelectQuery query, IMetaObject metaObject)
	{
		// add the order by terms of the original query that refer to attributes of this object
		// as order by terms of the result subquery
		OrderByTerms originalOrderByTerms = queryMapperStore.getOriginalQuery().getOrderByTerms();
		if (originalOrderByTerms != null && originalOrderByTerms.size() > 0)
		{
			OrderByTerms orderTerms = null;
			for (OrderByTerm originalOrderByTerm : originalOrderByTerms)
			{
				SelectColumn column = originalOrderByTerm.getField();
				String name = null;
				if (column instanceof DsSelectorLocation)
				{
					// use the last part of the column name
					DsSelectorLocation dsSelectorLocation = (DsSelectorLocation)column;
					String[] parts = DOT_SPLITTER.split(dsSelectorLocation.getColumnName());
					name = parts[parts.length - 1];
				}
				else if (column instanceof SelectorLocation)
				{
					SelectorLocation sl = (SelectorLocation)column;
					if (sl.size() == 1)
					{
						// simple order by
						name = sl.getName();
					}
					else if (sl.size() == 2)
					{
						// top level order by e.g. "$source/Name"
						name = sl.get(1);
					}
					else
					{
						// order by of association selector e.g. "$source/$Module/Name"
						continue;
					}
				}

				// check if name matches any meta primitive of object
				if (name != null && metaObject.getMetaPrimitive(name) != null)
				{
					// Created lazily so that a query with no matching terms keeps no order by at
					// all.
					if (orderTerms == null)
						orderTerms = new OrderByTerms();
					
					OrderByTerm term = new OrderByTerm(new SelectorLocation(name));
					term.setDirection(originalOrderByTerm.getDirection());
					orderTerms.addTerm(term);
				}
			}
			if (orderTerms != null)
				query.setOrderByTerms(orderTerms);
		}
	}
}

/*
 * Builds a QueryInstance for a select query and, when a meta object is given, attaches dependent
 * queries that fetch its associations and the associated objects. Associations come first from the
 * request's retrieval schema, each of which must exist on the meta object, and then from the meta
 * object's own associations while the association depth is not below zero. Each association gets
 * an association query, except System.owner and System.changedBy. When a nested schema or a
 * positive depth allows it, each association also gets a distinct query on the child object,
 * mapped again through QueryMapper with a schema one level shallower. The child query's paging and
 * sort come from the nested schema, or are carried over from the original query's terms that name
 * a primitive of the child.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.RetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IMetaAssociationSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Creates a QueryInstance. If needed, it also creates its dependent queries for the associations and associated
 * objects.
 */
public class QueryInstanceCreator
{
	private final IQueryMapperStore queryMapperStore;
	private final ICore core;

	public QueryInstanceCreator(IQueryMapperStore queryMapperStore)
	{
		this.queryMapperStore = queryMapperStore;
		// The core is read from the store once here and later passed to every AssociationMapper
		// and persistable meta object lookup.
		this.core = queryMapperStore.getCore();
	}

	public QueryInstance getQueryInstance(SelectQuery selectQuery, IMetaObject metaObject)
	{
		QueryInstance queryInstance = new QueryInstance();
		queryInstance.setQuery(selectQuery);
		// A null meta object yields a query instance with no dependent queries.
		if (metaObject != null)
			for (QueryInstance dependentQueryInstance : getDependentAssociationQueryInstances(metaObject))
				queryInstance.addDependentQueries(dependentQueryInstance);

		return queryInstance;
	}

	private List<QueryInstance> getDependentAssociationQueryInstances(IMetaObject metaObject)
	{
		IRetrievalSchema retrievalSchema = queryMapperStore.getRetrievalSchema();
		// With no retrieval schema the depth is 0, so only the meta object's own associations get
		// association queries, and no object queries follow because the check before
		// createDependsOnObjectQuery needs a nested schema or a depth above 0.
		int associationDepth = retrievalSchema != null ? retrievalSchema.getAssociationDepth() : 0;
		return getAssociationsAndDescendantsQueryInstances(metaObject, retrievalSchema, associationDepth);
	}

	private List<QueryInstance> getAssociationsAndDescendantsQueryInstances(IMetaObject metaObject, IRetrievalSchema retrievalSchema,
			int assocDepth)
	{
		List<QueryInstance> queryInstances = new ArrayList<>();
		// Names of associations already handled from the schema, so that the second loop does not
		// add them a second time.
		Set<String> assocNames = new HashSet<>();
		Mapper mapper = queryMapperStore.getMapper();

		if (retrievalSchema != null)
			for (IMetaAssociationSchema metaAssocSchema : retrievalSchema.getMetaAssociationSchemas())
			{
				IMetaAssociation metaAssoc = DomainModelUtil.getMetaAssociation(metaObject, metaAssocSchema.getMetaAssociationName());
				// A schema entry naming an association the meta object lacks stops the whole
				// request instead of being skipped.
				if (metaAssoc == null)
					throw new ConnectionBusRuntimeException("The metaobject '" + metaObject.getName() + "' doesn't have the association '"
							+ metaAssocSchema.getMetaAssociationName() + "' which is specified in the retrieval schema of this request.");

				addAssociationAndDescendantsQueryInstances(mapper, queryInstances, metaAssoc, metaObject, metaAssocSchema.getRetrievalSchema(),
						assocDepth);
				assocNames.add(metaAssoc.getName());
			}

		// A depth of -1 or less turns off every association that the schema does not list
		// explicitly.
		if (assocDepth > -1)
			//continue with the metaassociations defined in the metaobject itself, skipping those already defined in the retrieval schema
			for (IMetaAssociation metaAssoc : getRetrievableAssociations(metaObject, retrievalSchema))
				if (!assocNames.contains(metaAssoc.getName()))
					addAssociationAndDescendantsQueryInstances(mapper, queryInstances, metaAssoc, metaObject, null, assocDepth);

		return queryInstances;
	}

	/**
	 * Chooses which of the meta object's associations to retrieve. If the schema does not ask for
	 * declared members only, all associations from getMetaAssociationsParent are used. If it does
	 * and lists no new meta objects, only the declared ones are used. Otherwise the declared ones
	 * are used plus those declared on super objects that appear in the new-meta-object collection.
	 */
	private Collection<IMetaAssociation> getRetrievableAssociations(IMetaObject metaObject, IRetrievalSchema retrievalSchema)
	{
		Collection<IMetaObject> newMetaObjects = null;
		boolean useOnlyDeclaredMembers = false;

		if (retrievalSchema != null)
		{
			// The cast assumes that every non-null schema reaching this point is a RetrievalSchema
			// instance, and any other implementation throws ClassCastException.
			newMetaObjects = ((RetrievalSchema) retrievalSchema).getNewMetaObjects();
			useOnlyDeclaredMembers = retrievalSchema.useOnlyDeclaredMembers();
		}

		// The new meta objects only matter when declared members are requested, so they are
		// dropped otherwise.
		if (!useOnlyDeclaredMembers)
			newMetaObjects = null;
		boolean addOnlyDeclaredAssociations = useOnlyDeclaredMembers && newMetaObjects == null;

		Collection<IMetaAssociation> metaAssociations = new ArrayList<>();
		if (addOnlyDeclaredAssociations)
			metaAssociations = metaObject.getDeclaredMetaAssociationsParent();
		else if (newMetaObjects == null)
			metaAssociations = metaObject.getMetaAssociationsParent();
		else
		{
			// The third branch copies into the fresh list, so the collections returned by the meta
			// object are not changed by addAll.
			metaAssociations.addAll(metaObject.getDeclaredMetaAssociationsParent());
			// The walk stops at the first super object not in the collection: with super objects
			// [B, C] and only C listed, C's associations are skipped because B ends the loop.
			for (IMetaObject superObject : metaObject.getSuperObjects())
				if (newMetaObjects.contains(superObject))
					metaAssociations.addAll(superObject.getDeclaredMetaAssociationsParent());
				else
					break;
		}

		return metaAssociations;
	}

	private void addAssociationAndDescendantsQueryInstances(Mapper mapper, List<QueryInstance> queryInstances, IMetaAssociation metaAssociation,
			IMetaObject parentMetaObject, IRetrievalSchema retrievalSchema, int assocDepth)
	{
		QueryInstance associationQueryInstance = null;

		String metaAssociationName = metaAssociation.getName();
		// Mapper for the association, used to determine the child object and the association query
		AssociationMapper dummyAssociationMapper = new AssociationMapper(core, mapper, metaAssociation, parentMetaObject);
		// A nested schema that names a meta object redirects the dependent query to that
		// persistable meta object instead of the mapper's child.
		IMetaObject metaObject = defineChild(retrievalSchema, dummyAssociationMapper);

		//Are we dealing with system associations here? If yes, then the association continue to depend on the associated object
		boolean isSystemAssociation = metaAssociationName.equals("System.owner") || metaAssociationName.equals("System.changedBy");
		// System associations get no association query of their own and depend only on the
		// associated-object query, which filters on ID.
		if (!isSystemAssociation)
		{
			associationQueryInstance = new AssociationQueryInstanceCreator(queryMapperStore).getAssociationQueryInstance(
					dummyAssociationMapper, metaObject, retrievalSchema);
			if (associationQueryInstance != null)
				queryInstances.add(associationQueryInstance);
		}

		// Without a nested schema this needs assocDepth above 0, so at depth 0 only association
		// queries are produced.
		if ((associationQueryInstance != null || isSystemAssociation) && (retrievalSchema != null || assocDepth > 0))
		{
			QueryInstance queryInstance = createDependsOnObjectQuery(metaObject, metaAssociation, isSystemAssociation, retrievalSchema, assocDepth);
			if (queryInstance != null)
				queryInstances.add(queryInstance);
		}
	}

	private IMetaObject defineChild(IRetrievalSchema retrievalSchema, AssociationMapper dammyAssociationMapper)
	{
		IMetaObject metaObject;
		if (retrievalSchema == null)
			metaObject = dammyAssociationMapper.getChild();
		else
		{
			String metaObjectName = retrievalSchema.getMetaObjectName();
			if (metaObjectName == null)
				metaObject = dammyAssociationMapper.getChild();
			else
				metaObject = DomainModelUtil.getPersistableMetaObject(core, metaObjectName);
		}
		return metaObject;
	}

	private QueryInstance createDependsOnObjectQuery(IMetaObject metaObject, IMetaAssociation metaAssociation, boolean isSystemAssociation,
			IRetrievalSchema retrievalSchema, int assocDepth)
	{
		SelectQuery selectQuery = new SelectQuery();
		// Distinct makes the query return a child object that is reached through several parent
		// rows only once.
		selectQuery.setDistinct(true);
		{
			SelectColumns columns = new SelectColumns(new SelectorLocation("*"));
			selectQuery.setSelectColumns(columns);

			FromClause from = new FromClause(new FromLocation(metaObject.getName()));
			selectQuery.setFrom(from);
		}
		{
			WhereClause where = new WhereClause();
			String metaObjectAssociationPath;
			if (isSystemAssociation)
				metaObjectAssociationPath = "ID";
			else
			{
				//associations from a subclass to its parent that are not owned by both sides are prefixed with '@'
				if (metaAssociation.getChild().isSubClassOf(metaAssociation.getParent())
						&& metaAssociation.getOwner() != IMetaAssociation.AssociationOwner.BOTH)
					metaObjectAssociationPath = "@" + metaAssociation.getName();
				else
					metaObjectAssociationPath = metaAssociation.getName();
			}

			// For a meta object M and a non-system association A this gives "M/A" or "M/@A", and
			// for a system association it gives "M/ID".
			SelectorLocation associationName = new SelectorLocation(metaObject.getName() + "/" + metaObjectAssociationPath);
			associationName.setAccessToAll();
			where.addItem(selectQuery.createDependentWhereTerm(associationName));
			selectQuery.setWhere(where);
		}
		IRetrievalSchema nestedRetrievalSchema;
		// A nested schema is reused unchanged, so its own depth, offset, amount and sort apply.
		// Without one, the depth decreases by one per level: 2 becomes 1, then 0, after which only
		// association queries are created.
		if (retrievalSchema != null)
		{
			nestedRetrievalSchema = retrievalSchema;
			fillQueryAdditionals(selectQuery, retrievalSchema);
		}
		else
		{
			// Without a retrieval schema, the dependent objects are retrieved with one association level less
			nestedRetrievalSchema = new RetrievalSchema();
			nestedRetrievalSchema.setAssociationDepth(assocDepth - 1);
			fillQueryAdditionals(selectQuery, metaObject);
		}

		QueryMapperRequest queryMapperRequest = new QueryMapperRequest(queryMapperStore, selectQuery);
		queryMapperRequest.setRetrievalSchema(nestedRetrievalSchema);
		// Security-disabled is copied from the store's current request, while result restriction
		// by security is always switched off for these dependent queries.
		queryMapperRequest.setSecurityDisabled(queryMapperStore.getQueryMapperRequest().isSecurityDisabled);
		queryMapperRequest.setDoNotRestrictResultsBySecurity(true);
		QueryInstance queryInstance = QueryMapper.getQueryInstances(queryMapperRequest);

		// Only system association queries are tagged with the simple association name, since they
		// have no association query to link through.
		if (isSystemAssociation)
			queryInstance.setSimpleAssociationName(metaAssociation.getName());

		return queryInstance;
	}

	/**
	 * Applies the schema's offset, and its amount as the limit. getSortExpressions must not return
	 * null. An empty list leaves the query with no order. Any direction other than ASC maps to
	 * DESCENDING.
	 */
	private void fillQueryAdditionals(SelectQuery selectQuery, IRetrievalSchema retrievalSchema)
	{
		selectQuery.setOffset(retrievalSchema.getOffset());
		selectQuery.setLimit(retrievalSchema.getAmount());
		List<ISortExpression> sortExpressions = retrievalSchema.getSortExpressions();
		if (sortExpressions.size() > 0)
		{
			OrderByTerms orderTerms = new OrderByTerms();
			selectQuery.setOrderByTerms(orderTerms);
			for (ISortExpression sortExpression : sortExpressions)
			{
				SelectorLocation orderSelectorLoc = new SelectorLocation(sortExpression.getMemberName());
				OrderByTerm orderTerm = new OrderByTerm(orderSelectorLoc);
				orderTerm.setDirection(sortExpression.getDirection() == ISortExpression.SortDirection.ASC ? OrderByTerm.OrderByType.ASCENDING
						: OrderByTerm.OrderByType.DESCENDING);
				orderTerms.addTerm(orderTerm);
			}
		}
	}

	/**
	 * The dot is escaped because Pattern treats a bare "." as any character.
	 */
	private static final Pattern DOT_SPLITTER = Pattern.compile("\\.");

	/**
	 * Copies order terms from the original query into the child query, keeping only those whose
	 * last name segment is a primitive of the child meta object. The original query must be
	 * non-null. If no term matches, the child query gets no order.
	 */
	private void fillQueryAdditionals(SelectQuery selectQuery, IMetaObject metaObject)
	{
		SelectQuery originalQuery = queryMapperStore.getOriginalQuery();
		OrderByTerms orderByTerms = originalQuery.getOrderByTerms();
		if (orderByTerms != null && orderByTerms.size() > 0)
		{
			OrderByTerms newTerms = null;
			for (OrderByTerm term : orderByTerms)
			{
				String propertyName = null;
				SelectColumn field = term.getField();
				if (field instanceof DSSelectorLocation)
				{
					// Only the last dot-separated part is kept: a column name "x.y.Price" yields
					// "Price".
					String[] split = DOT_SPLITTER.split(((DSSelectorLocation) field).getColumnName());
					propertyName = split[split.length - 1];
				}
				else if (field instanceof SelectorLocation)
				{
					SelectorLocation selectorLoc = (SelectorLocation) field;
					// A one-part location uses its name and a two-part location uses its second
					// part. Longer paths leave the property name null, so the term is dropped.
					if (selectorLoc.size() == 1)
						propertyName = selectorLoc.getName();
					else if (selectorLoc.size() == 2)
						propertyName = selectorLoc.get(1);
				}
				else
					continue;

				if (propertyName != null && metaObject.getMetaPrimitive(propertyName) != null)
				{
					if (newTerms == null)
						newTerms = new OrderByTerms();

					OrderByTerm newTerm = new OrderByTerm(new SelectorLocation(propertyName));
					newTerm.setDirection(term.getDirection());
					newTerms.addTerm(newTerm);
				}
			}
			if (newTerms != null)
				selectQuery.setOrderByTerms(newTerms);
		}
	}
}

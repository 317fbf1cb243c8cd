/*
 * Turns a parsed select query into a mapped query instance that refers to tables and columns
 * instead of meta objects. The static entry point either maps one query or maps each union part
 * with its own mapper and merges the results. For a single query, the constructor registers cloned
 * FROM and JOIN locations and recursively maps FROM subqueries. getMappedQueries then maps WHERE,
 * select columns, GROUP BY, HAVING, ORDER BY and join conditions, splits FROM associations into
 * joins, maps locations to tables and runs the optimizer. The helper mappers get this object as
 * their IQueryMapperStore, and the final query is assembled from the state they accumulate here.
 */
package com.dravivo.connectionbus.retrieve.newquery.mapping;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.newquery.mapping.optimization.QueryOptimizer;
import com.dravivo.connectionbus.retrieve.newquery.mapping.optimization.QueryOptimizerResult;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.mapping.DsSelectorLocation;
import com.dravivo.connectionbus.retrieve.query.mapping.MetaObjectInfo;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.core.ICore;
import com.dravivo.queryparser.QueryParser;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Each instance serves exactly one SelectQuery: a single query, one union part, or one FROM
 * subquery, which gets a child request whose parent store is the enclosing mapper.
 */
public class NewQueryMapper implements IQueryMapperStore {

	private final NewQueryMapperRequest queryMapperRequest;
	private final Mapper mapper;
	private final ICore core;

	/**
	 * Keyed by location unique name, in FROM order followed by JOIN order; each value wraps a
	 * clone of the location, so the query's own location objects are not shared with it.
	 */
	private LinkedHashMap<String, MetaObjectInfo> originalQueryFromLocations;
	/**
	 * Created lazily by putJoinPartFromLocation and stays null if no join part is ever registered;
	 * optimizeQuery merges it over the FROM locations.
	 */
	private LinkedHashMap<String, MetaObjectInfo> joinPartQueryFromLocations;
	private final DependentJoinCollection dependentJoinCollection;
	/**
	 * Keys have the form "<location unique name>:<attribute name>", for example "p:name" for
	 * attribute name on location p.
	 */
	private final Map<String, ColumnDefinition> columnDefinitionCollection;
	private final SelectColumnsMapper selectColumnsMapper;
	private WhereClauseMapper whereClauseMapper;
	private SelectColumns newSelectColumns;
	/**
	 * Created together with newSelectColumns; indexes Location columns by unique name and other
	 * columns by alias, so a column with neither can only be found through the list.
	 */
	private Map<String, SelectColumn> newSelectColumnsMap;
	private WhereClause newWhereClause;
	private SelectColumns newGroupByColumns;
	private WhereClause newHavingClause;
	/**
	 * Used only to drop GROUP BY columns whose alias or name was already added.
	 */
	private Map<String, SelectColumn> newGroupByColumnsMap;
	private SelectorLocation submetaobjectNameLocation;
	private Set<UUID> metaobjectAccessIds;
	private final QueryFromLocationsMapper queryFromLocationsMapper;
	private IMetaObject mainMetaObject;
	/**
	 * Main/First FROM metaobject, but may be null for an union root query
	 */
	private FromClauseElement mainFromClauseElement;
	/**
	 * Guava multimap keyed by alias, or by name when there is no alias; optimizeQuery replaces it
	 * with the optimizer's result.
	 */
	private Multimap<String, SelectorLocation> idReferences;
	/**
	 * Only advanced on the root mapper, because mappers with a parent store delegate
	 * getNewUniqueId upward.
	 */
	private int uniqueId;
	/**
	 * Null means not yet computed; isObjectQuery fills it on first use.
	 */
	private Boolean isObjectQuery;

	/**
	 * Union queries take the multi-part path; any other query is mapped by a fresh instance, so no
	 * mapper state leaks between calls.
	 */
	public static QueryInstance getQueryInstances(NewQueryMapperRequest request) {
		QueryInstance queryInstance;
		
		if (request.query.isUnion()) {
			queryInstance = getQueryInstancesOfUnion(request);
		} else {
			final NewQueryMapper queryMapper = new NewQueryMapper(request);
			queryInstance = queryMapper.getMappedQueries();
		}

		return queryInstance;
	}

	/**
	 * A union needs at least two parts: a null part list or a list of size 0 or 1 is rejected
	 * before any mapping happens.
	 */
	private static QueryInstance getQueryInstancesOfUnion(
			NewQueryMapperRequest request) {
		QueryInstance queryInstance = new QueryInstance();

		List<SelectQuery> selectQueries = request.query.getSelectQueries();
		if (selectQueries == null) {
			throw new ConnectionBusRuntimeException(
					"Query is a union query, but no union parts are specified.");
		} else if (selectQueries.size() <= 1) {
			throw new ConnectionBusRuntimeException(
					"Query is a union query, but 0 or 1 union parts are specified.");
		}

		// An ORDER BY on the union as a whole replaces whatever the first part had.
		if (request.query.getOrderByTerms() != null) {
			selectQueries.get(0).setOrderByTerms(request.query.getOrderByTerms());
		}
		// user can specify ORDER BY at the end of one of the union queries
		// and not necessarily at the end, so when no order by is specified
		// for the parent query, copy the order by clause from the last 
		// union query part
		SelectQuery lastUnionPartQuery = selectQueries.get(selectQueries.size() - 1);
		// Only used when neither the whole union nor the first part has an ORDER BY.
		if (selectQueries.get(0).getOrderByTerms() == null &&
				lastUnionPartQuery.getOrderByTerms() != null) {
			selectQueries.get(0).setOrderByTerms(lastUnionPartQuery.getOrderByTerms());
		}
		
		SelectQuery unionQuery = new SelectQuery();
		unionQuery.setUnion(true);

		QueryInstance firstNonUnionQueryInstance = null;

		NewQueryMapper queryMapper = null;
		// firstNonUnionQueryInstance is still null during the first iteration, so only the first
		// part keeps its ORDER BY and every later part has it cleared before mapping.
		for (SelectQuery selectQuery : selectQueries) {
			if (firstNonUnionQueryInstance != null) {
				// Make sure only the first query in the union has an
				// ORDER BY.
				selectQuery.setOrderByTerms(null);
			}

			// Every part sees the same predefined parameter values as the union as a whole.
			selectQuery.setPreDefinedParameterValues(request.query.getPreDefinedParameterValues());

			// Each part gets its own cloned request so the query field can be swapped without
			// changing the caller's request.
			final NewQueryMapperRequest clonedRequest = request.clone();
			clonedRequest.query = selectQuery;

			queryMapper = new NewQueryMapper(clonedRequest);
			QueryInstance queryInstanceOfUnionPart = queryMapper.getMappedQueries();
			
			if (firstNonUnionQueryInstance == null) {
				firstNonUnionQueryInstance = queryInstanceOfUnionPart;
			}

			SelectQuery unionPartQuery = queryInstanceOfUnionPart.getQuery();
			unionQuery.addSelectQuery(unionPartQuery);

			// getQueryInstance builds a fresh SelectQuery and does not copy the UNION ALL flag, so
			// it is carried over here from the unmapped part.
			if (selectQuery.isUnionAll())
				unionPartQuery.setUnionAll(true);
		}

		queryInstance.setQuery(unionQuery);

		// Only the first part contributes its name and dependent queries to the combined instance;
		// dependent queries of later parts are not forwarded.
		if (firstNonUnionQueryInstance != null) {
			SelectQuery firstNonUnionQuery = firstNonUnionQueryInstance
					.getQuery();
			unionQuery.setName(firstNonUnionQuery.getName());

			if (firstNonUnionQueryInstance.getDependentQueries() != null) {
				for (QueryInstance dependentQueryInstance : firstNonUnionQueryInstance
						.getDependentQueries()) {
					queryInstance.addDependentQueries(dependentQueryInstance);
				}
			}

			// Move ORDER BY, LIMIT and OFFSET from the first union part
			// to the main union query and clear them on the part.
			unionQuery.setOrderByTerms(firstNonUnionQuery.getOrderByTerms());
			// A single ORDER BY, LIMIT and OFFSET then apply to the combined result instead of to
			// the first part's rows alone.
			unionQuery.setLimit(firstNonUnionQuery.getLimit());
			unionQuery.setOffset(firstNonUnionQuery.getOffset());
			firstNonUnionQuery.setOrderByTerms(null);
			firstNonUnionQuery.setLimit(0L);
			firstNonUnionQuery.setOffset(0L);
		}

		// A positive limit or offset on the union overrides the value moved from the first part;
		// for example, a union limit of 10 replaces a first-part limit of 5, while a union limit
		// of 0 leaves 5 in place.
		if (request.query.getLimit() > 0L) {
			unionQuery.setLimit(request.query.getLimit());
		}

		if (request.query.getOffset() > 0L) {
			unionQuery.setOffset(request.query.getOffset());
		}

		return queryInstance;
	}

	/**
	 * The request is stored before prepareQueryFromElements runs, because nested subquery mappers
	 * created there call back into this instance, for example through getNewUniqueId.
	 * getOriginalQueryFromLocations throws until the FROM map has been filled.
	 */
	private NewQueryMapper(NewQueryMapperRequest queryMapperRequest) {
		this.queryMapperRequest = queryMapperRequest;
		this.core = queryMapperRequest.getCore();
		this.mapper = queryMapperRequest.mapper;

		prepareQueryFromElements(queryMapperRequest.query);

		this.dependentJoinCollection = new DependentJoinCollection(this);
		this.columnDefinitionCollection = new HashMap<>();
		this.selectColumnsMapper = new SelectColumnsMapper(this);
		this.queryFromLocationsMapper = new QueryFromLocationsMapper(this);
	}

	/**
	 * The full mapping pipeline only runs when the main FROM element is a FromLocation. When it is
	 * a subquery, or when there is no FROM element so the instanceof test fails, only select
	 * columns are mapped before the location mapping and optimization steps. A
	 * ConnectionBusRuntimeException is rethrown with the query text appended. That text reflects
	 * the query as it stands at the time of the failure, which may already include joins added by
	 * splitFromClauseAssociations.
	 */
	private QueryInstance getMappedQueries() {

		try {
			final boolean isFirstFromClauseElementALocation = mainFromClauseElement instanceof FromLocation;

			if (isFirstFromClauseElementALocation) {
				//Handle WhereClause
				mapWhereClauseWhereTerms();
			}
			
			if (isFirstFromClauseElementALocation) {
				//Map SelectColumns
				mapSelectColumns();
			} else {
				mapSubQuerySelectColumns();
			}

			if (isFirstFromClauseElementALocation) {
				// Map GROUP BY
				mapGroupByTerms();
				// Map HAVING
				mapHavingWhereClause();
				// Map ORDER BY
				mapOrderByTerms();
				// Handle JoinClause WhereTerms
				mapJoinClauseWhereTerms();
				// Split FromClause associations into join parts
				splitFromClauseAssociations();
			}

			// Map FromLocations to tables
			queryFromLocationsMapper.mapQueryFromLocations();
			
			// Optimize query
			optimizeQuery();

		} catch (ConnectionBusRuntimeException e) {
			String originalQueryText = getOriginalQuery().toString();
			throw new ConnectionBusRuntimeException(e
					.getLocalizedMessage()
					+ ", exception occurred on mapping the following query: "
					+ originalQueryText, e);
		}

		return getQueryInstance();
	}

	/**
	 * Assembles a new query: FROM, ORDER BY, offset, limit and the dependent where term come from
	 * the original query, which earlier steps may have modified; the JOIN clause comes from the
	 * location mapper; columns, WHERE, GROUP BY and HAVING come from the state mapped here.
	 */
	private QueryInstance getQueryInstance() {
		SelectQuery originalQuery = getOriginalQuery();
		SelectQuery query = new SelectQuery();
		JoinClause joinClause = queryFromLocationsMapper.getJoinClause();

		if (originalQuery.isDistinct()) {
			query.setDistinct(true);
		}
		IMetaObject mainMetaObject = getMainMetaObject();
		// Mainobject can be null for a union
		if (mainMetaObject != null) {
			query.setName(mainMetaObject.getName());
		}
		query.setDependentWhereTerm(originalQuery.getDependentWhereTerm());
		query.setSelectColumns(getSelectColumns());
		query.setFrom(originalQuery.getFrom());
		query.setJoin(joinClause);
		query.setWhere(getNewWhereClause());
		query.setOrderByTerms(originalQuery.getOrderByTerms());
		query.setGroupColumns(getNewGroupByColumns());
		query.setHaving(getNewHavingClause());
		query.setOffset(originalQuery.getOffset());
		query.setLimit(originalQuery.getLimit());

		QueryInstance queryInstance = new QueryInstance();
		queryInstance.setQuery(query);
		queryInstance.setMetaobjectAccessIds(metaobjectAccessIds);
		queryInstance.setRetrievalSchema(getRetrievalSchema());

		return queryInstance;
	}

	/**
	 * The collection hands out the joins and removes them in the same call, so the joins for a
	 * given prefix are added at most once.
	 */
	@Override
	public void addDependentJoinElements(String prefix) {
		/*
		 * Join any dependent metaobjects of this metaobject by adding these
		 * joins to the join clause after this metaobject
		 */
		Iterable<JoinClauseElement> dependentJoinClauseElements = dependentJoinCollection
				.getAndRemoveDependentJoinElements(prefix);
		if (dependentJoinClauseElements != null) {
			for (JoinClauseElement element : dependentJoinClauseElements) {
				queryFromLocationsMapper.addJoinElement(element);
			}
		}
	}

	@Override
	public void mapJoinElement(JoinClauseElement joinElement) {
		queryFromLocationsMapper.mapJoinElement(joinElement);
	}

	/**
	 * Each Location in FROM is passed to a JoinSplitter together with the joins produced so far,
	 * and the returned list replaces them, so joins accumulate across FROM elements. The collected
	 * joins are inserted at index 0 and therefore come before the joins the query already had. A
	 * location the splitter reports as extended is renamed to location.get(0).
	 */
	private void splitFromClauseAssociations() {
		SelectQuery originalQuery = getOriginalQuery();
		FromClause fromClause = originalQuery.getFrom();
		if (fromClause != null) {
			List<JoinClauseElement> splittedJoins = null;
			for (FromClauseElement fromClauseElement : fromClause
					.getElements()) {
				if (fromClauseElement instanceof Location) {
					Location location = (Location) fromClauseElement;
					JoinSplitter joinSplitter = new JoinSplitter(this,
							JoinOperator.JoinOperatorType.INNER, location, splittedJoins);
					splittedJoins = joinSplitter.split();

					if (joinSplitter.isExtended()) {
						// Remove the extended part
						location.setName(location.get(0));
					}
				}
			}
			if (splittedJoins != null) {
				if (originalQuery.getJoin() == null) {
					originalQuery.setJoin(new JoinClause());
				}
				originalQuery.getJoin().getElements()
						.addAll(0, splittedJoins);
			}
		}
	}

	/**
	 * The FROM map is copied before merging, so getOriginalQueryFromLocations is left unchanged.
	 * Because join-part entries are put after the FROM entries, a join part registered under the
	 * same alias wins. The optimizer's results replace the id references, the select columns and
	 * the WHERE clause.
	 */
	private void optimizeQuery() {
		// Combine from and join locations
		Map<String, MetaObjectInfo> combinedFromLocations = new HashMap<String, MetaObjectInfo>(
				getOriginalQueryFromLocations());
		if (joinPartQueryFromLocations != null) {
			combinedFromLocations.putAll(joinPartQueryFromLocations);
		}

		QueryOptimizer queryOptimizer = new QueryOptimizer(getOriginalQuery()
				.getFrom(), combinedFromLocations, idReferences,
				newSelectColumns, queryFromLocationsMapper.getJoinClause(),
				newWhereClause);
		QueryOptimizerResult optimizerResult = queryOptimizer.optimizeQuery();

		idReferences = optimizerResult.idReferences();
		newSelectColumns = optimizerResult.selectColumns();
		newWhereClause = optimizerResult.whereClause();
	}

	private void mapSelectColumns() {
		selectColumnsMapper.mapSelectColumns();
	}

	private void mapSubQuerySelectColumns() {
		selectColumnsMapper.mapSubQuerySelectColumns();
	}

	/**
	 * The WHERE clause is mapped with the flag true, while HAVING below is mapped with false; both
	 * use the same shared WhereClauseMapper.
	 */
	private void mapWhereClauseWhereTerms() {
		WhereClause originalWhereClause = getOriginalQuery().getWhere();
		if (originalWhereClause != null) {
			this.setNewWhereClause(getWhereClauseMapper().map(
					originalWhereClause, true));
		}
	}

	/**
	 * GROUP BY mapping is skipped when the original query has no group columns or an empty list.
	 */
	private void mapGroupByTerms() {
		SelectColumns groupColumns = this.queryMapperRequest.query
				.getGroupColumns();
		if (groupColumns != null && groupColumns.size() > 0) {
			GroupByClauseMapper.map(this);
		}
	}

	private void mapHavingWhereClause() {
		WhereClause originalHavingClause = getOriginalQuery().getHaving();
		if (originalHavingClause != null) {
			this.setNewHavingClause(getWhereClauseMapper().map(
					originalHavingClause, false));
		}
	}

	private void mapOrderByTerms() {
		OrderByClauseMapper.map(this);
	}

	/**
	 * Iterating over a copy keeps the loop stable even if joins are added to or removed from the
	 * join clause while where terms are mapped. There are three outcomes. If the mapper reports a
	 * last added join element, the mapped condition moves onto that element and is cleared on the
	 * current one. If joins were added but no last element is reported, the condition moves to the
	 * query WHERE. Otherwise the mapped condition simply replaces the original one on the same
	 * join.
	 */
	private void mapJoinClauseWhereTerms() {
		JoinClause originalJoinClause = getOriginalQuery().getJoin();
		if (originalJoinClause != null) {
			WhereClauseMapper whereClauseMapper = this.getWhereClauseMapper();
			// Copy elements, so we can delete JOINs we need to turn into a
			// WHERE
			List<JoinClauseElement> elements = new ArrayList<JoinClauseElement>(
					originalJoinClause.getElements());
			for (JoinClauseElement joinClauseElement : elements) {
				WhereClause whereClause = joinClauseElement.getWhereClause();
				if (whereClause != null && whereClause.getItems().size() > 0) {
					// Map the WHERE for the current JOIN
					WhereClause mappedWhereClause = whereClauseMapper.map(
							whereClause, true);
					
					{
						// Support for WhereClause on LEFT JOIN
						JoinClauseElement lastJoinClauseElement = whereClauseMapper
								.getLastAddedJoinElement();
						if (lastJoinClauseElement == null) {
							if (whereClauseMapper.joinsAdded()) {
								// Move WhereClause to WHERE
								this.addToWhereClause(mappedWhereClause);
								joinClauseElement.setWhereClause(null);
							} else {
								joinClauseElement
										.setWhereClause(mappedWhereClause);
							}
						} else {
							lastJoinClauseElement
									.setWhereClause(mappedWhereClause);
							joinClauseElement.setWhereClause(null);
						}
					}
				}
			}
		}
	}

	/**
	 * The first clause added becomes the WHERE clause as is; later clauses are combined with the
	 * existing one through the two-argument WhereClause constructor.
	 */
	private void addToWhereClause(WhereClause mappedWhereClause) {
		if (this.newWhereClause == null) {
			this.newWhereClause = mappedWhereClause;
		} else {
			this.newWhereClause = new WhereClause(this.newWhereClause,
					mappedWhereClause);
		}
	}

	@Override
	public Mapper getMapper() {
		return this.mapper;
	}

	/**
	 * Precondition: the query has a FROM clause, since getFrom() is dereferenced without a null
	 * check. FromLocations are cloned. A SubQuery is mapped recursively with association depth -1
	 * and this mapper as parent, and its query is replaced in place with the mapped one. The first
	 * element becomes the main FROM element. Join locations are added to the same map afterwards,
	 * so a join location with the same unique name as a FROM element overwrites that entry.
	 */
	private void prepareQueryFromElements(SelectQuery originalQuery) {
		Mapper mapper = getMapper();
		LinkedHashMap<String, MetaObjectInfo> fromLocations = new LinkedHashMap<String, MetaObjectInfo>();
		originalQueryFromLocations = fromLocations;

		// Prepare FROM elements
		FromClause fromClause = originalQuery.getFrom();
		FromClauseElement mainFromElement = null;
		for (FromClauseElement element : fromClause.getElements()) {
			FromClauseElement element2;
			if (element instanceof FromLocation) {
				element2 = element.clone();
			} else if (element instanceof SubQuery) {

				SubQuery subQuery = (SubQuery) element;
				SelectQuery selectQuery = subQuery.getQuery();

				InternalRetrievalSchema subQueryRetrievalSchema = new InternalRetrievalSchema();
				subQueryRetrievalSchema.setAssociationDepth(-1);
				
				NewQueryMapperRequest queryMapperRequest = new NewQueryMapperRequest(this, selectQuery);
				queryMapperRequest.setRetrievalSchema(subQueryRetrievalSchema);
				
				SelectQuery mappedSelectQuery = getQueryInstances(queryMapperRequest).getQuery();
				subQuery.setQuery(mappedSelectQuery);
				element2 = subQuery;

			} else {
				throw new ConnectionBusRuntimeException(
						"Unknown from element type on this location ('"
								+ element + "'.");
			}
			fromLocations.put(element.getUniqueName(), new MetaObjectInfo(this.core, mapper, element2));
			if (mainFromElement == null) {
				mainFromElement = element2;
			}
		}
		mainFromClauseElement = mainFromElement;

		JoinClause joinClause = originalQuery.getJoin();
		if (joinClause != null) {
			for (JoinClauseElement joinClauseElement : joinClause.getElements()) {
				FromLocation fromLocation = joinClauseElement.getFromLocation();

				MetaObjectInfo metaObjectInfo = new MetaObjectInfo(this.core, mapper, fromLocation.clone());
				fromLocations.put(fromLocation.getUniqueName(), metaObjectInfo);
			}
		}
	}

	@Override
	public Map<String, MetaObjectInfo> getOriginalQueryFromLocations() {
		if (originalQueryFromLocations == null) {
			throw new IllegalStateException("Original query from locations not yet initialized.");
		}
		return originalQueryFromLocations;
	}

	/**
	 * The clone becomes the main FROM element when there is none yet or when the current one has
	 * the unique name "?".
	 */
	@Override
	public void putOriginalQueryFromLocation(final String alias, final FromLocation fromLocation) {
		FromLocation fromLocationClone = fromLocation.clone();
		MetaObjectInfo inf = new MetaObjectInfo(core, getMapper(), fromLocationClone);
		originalQueryFromLocations.put(alias, inf);
		
		if (mainFromClauseElement == null || mainFromClauseElement.getUniqueName().equals("?")) {
			mainFromClauseElement = fromLocationClone;
		}
	}

	@Override
	public void putJoinPartFromLocation(final String alias, final FromLocation fromLocation) {
		if (joinPartQueryFromLocations == null) {
			joinPartQueryFromLocations = new LinkedHashMap<>();
		}
		FromLocation fromLocationClone = fromLocation.clone();
		MetaObjectInfo inf = new MetaObjectInfo(core, getMapper(), fromLocationClone);
		joinPartQueryFromLocations.put(alias, inf);
	}

	/**
	 * Returns null both when no join part has been registered at all and when the alias is
	 * unknown.
	 */
	@Override
	public MetaObjectInfo getJoinPartFromLocation(final String alias) {
		MetaObjectInfo mi = null;
		if (joinPartQueryFromLocations != null) {
			mi = joinPartQueryFromLocations.get(alias);  
		}
		return mi;
	}

	@Override
	public SelectQuery getOriginalQuery() {
		return this.queryMapperRequest.query;
	}

	@Override
	public IContext getContext() {
		return this.queryMapperRequest.context;
	}
	
	private WhereClause getNewWhereClause() {
		return this.newWhereClause;
	}

	private void setNewWhereClause(WhereClause newWhereClause) {
		this.newWhereClause = newWhereClause;
	}

	private WhereClause getNewHavingClause() {
		return this.newHavingClause;
	}

	private void setNewHavingClause(WhereClause newHavingClause) {
		this.newHavingClause = newHavingClause;
	}

	@Override
	public SelectColumnInfo getLocationSelectColumnInfo(
			String uniqueName) {
		return queryFromLocationsMapper
				.getLocationSelectColumnInfo(uniqueName);
	}

	/**
	 * The list and the lookup map are created together, so the map exists whenever the list does.
	 * A second column with the same key replaces the first in the map, but both remain in the
	 * list.
	 */
	@Override
	public void addSelectColumn(SelectColumn mappedSelectColumn) {
		if (newSelectColumns == null) {
			newSelectColumns = new SelectColumns();
			newSelectColumnsMap = new HashMap<String, SelectColumn>();
		}
		newSelectColumns.addColumns(mappedSelectColumn);

		if (mappedSelectColumn instanceof Location) {
			newSelectColumnsMap.put(((Location) mappedSelectColumn).getUniqueName(), mappedSelectColumn);
		} else if (mappedSelectColumn.getAlias() != null) {
			newSelectColumnsMap.put(mappedSelectColumn.getAlias(), mappedSelectColumn);
		}
	}

	/**
	 * Records the column definition under "<unique name>:<attribute name>" and then adds the
	 * selector itself as a select column. Calling this twice for the same pair replaces the
	 * definition but appends the column a second time.
	 */
	@Override
	public void addSelectColumn(FromLocation fromLocation, IMetaPrimitive attr, DsSelectorLocation dsSelectorLocation) {
		String colName = fromLocation.getUniqueName() + ":" + attr.getName();
		ColumnDefinition columnDefinition = new ColumnDefinition(dsSelectorLocation, null);
		
		columnDefinitionCollection.put(colName, columnDefinition);
		addSelectColumn(dsSelectorLocation);
	}

	@Override
	public SelectColumns getSelectColumns() {
		return newSelectColumns;
	}

	/**
	 * Returns null before any column has been added, as well as for an unknown alias.
	 */
	@Override
	public SelectColumn getSelectColumn(String alias) {
		if (newSelectColumnsMap == null) {
			return null;
		}

		return newSelectColumnsMap.get(alias);
	}

	/**
	 * A column without an alias is keyed by its name when it is a SelectorLocation. Columns that
	 * still have no key are always appended, while keyed columns are added only once; for example,
	 * a second column with the alias "total" is ignored.
	 */
	@Override
	public void addGroupByColumn(SelectColumn mappedGroupByColumn) {
		if (newGroupByColumns == null) {
			newGroupByColumns = new SelectColumns();
			newGroupByColumnsMap = new HashMap<String, SelectColumn>();
		}

		String alias = mappedGroupByColumn.getAlias();
		if (alias == null && mappedGroupByColumn instanceof SelectorLocation) {
			SelectorLocation location = (SelectorLocation) mappedGroupByColumn;
			alias = location.getName();
		}

		if (alias == null) {
			newGroupByColumns.addColumns(mappedGroupByColumn);
		} else if (!newGroupByColumnsMap.containsKey(alias)) {
			newGroupByColumns.addColumns(mappedGroupByColumn);
			newGroupByColumnsMap.put(alias, mappedGroupByColumn);

		}
	}

	private SelectColumns getNewGroupByColumns() {
		return this.newGroupByColumns;
	}

	@Override
	public InternalRetrievalSchema getRetrievalSchema() {
		return this.queryMapperRequest.retrievalSchema;
	}
	
	/**
	 * @return The main MetaObject for the query. Can be null for a union.
	 */
	public final IMetaObject getMainMetaObject() {
		if (this.mainMetaObject == null) {
			FromClauseElement mainfromclause = this.mainFromClauseElement; 
			if (mainfromclause != null && mainfromclause instanceof FromLocation) {
				FromLocation firstFromLocation = (FromLocation) mainfromclause;
				
				// A FROM location named "?" has no meta object
				if (!firstFromLocation.getName().equals("?")) {
					this.mainMetaObject = new MetaObjectInfo(core, getMapper(), firstFromLocation)
							.getMetaObject();					
				}
			}
		}
		return this.mainMetaObject;
	}
	
	/**
	 * @return The main FromClauseElement for the query. Can be null for a union.
	 */
	@Override
	public final FromClauseElement getMainFromClauseElement() {
		return this.mainFromClauseElement;
	}

	/**
	 * Cached after the first call. The location is the mapped object name of the main FROM element
	 * joined with the mapper's sub-meta-object name column. When the main element is not
	 * registered in the FROM map, a fresh MetaObjectInfo is built for it. Precondition: there is a
	 * main FROM element, because its unique name is read directly.
	 */
	@Override
	public SelectorLocation getSubmetaobjectNameLocation() {
		if (this.submetaobjectNameLocation == null) {
			MetaObjectInfo info = getOriginalQueryFromLocations().get(getMainFromClauseElement().getUniqueName());
			if (info == null) {
				info = new MetaObjectInfo(core, getMapper(), getMainFromClauseElement());
			}
			String submetaobjectNameLocationName = info.getMappedObjectName() + '.' + mapper.getMappedSubMetaObjectNameColumnName();
			this.submetaobjectNameLocation = new SelectorLocation(submetaobjectNameLocationName);
			this.submetaobjectNameLocation.setAccessToAll();
			info.setUsedForAttributes();
		}
		return this.submetaobjectNameLocation;
	}

	/**
	 * For a meta object without a super object, the name column is read straight from the parent
	 * location. Its info is looked up by the meta object's name when the mapped table name equals
	 * the parent unique name, and by the parent unique name otherwise. For a subtype, the chain is
	 * walked up to the root and a mapped join to the root is created. That join is added only when
	 * the collection reports it does not exist yet, and the column is read from the join's unique
	 * name.
	 */
	@Override
	public SelectorLocation getSubmetaobjectNameLocation(IMetaObject metaObject, String parentUniqueName) {
		SelectorLocation location;
		MetaObjectInfo metaobjectInfo;
		if (metaObject.getSuperObject() == null) {
			location = new SelectorLocation(parentUniqueName + '.' + mapper.getMappedSubMetaObjectNameColumnName());
			if (mapper.getTableName(metaObject.getName()).equals(parentUniqueName)) {
				metaobjectInfo = getOriginalQueryFromLocations().get(metaObject.getName());
			} else {
				metaobjectInfo = getOriginalQueryFromLocations().get(parentUniqueName);
			}
		} else {
			IMetaObject rootMetaObject = metaObject;
			while (rootMetaObject.getSuperObject() != null) {
				rootMetaObject = rootMetaObject.getSuperObject();
			}

			DependentJoinCollection dependentJoinCollection = getDependentJoinCollection();
			JoinClauseElement joinElement = dependentJoinCollection.createMappedJoin(metaObject, rootMetaObject, parentUniqueName);
			String joinElementUniqueName = joinElement.getFromLocation().getUniqueName();
			location = new SelectorLocation(joinElementUniqueName + '.' + mapper.getMappedSubMetaObjectNameColumnName());
			if (!dependentJoinCollection.doesLastJoinAlreadyExist()) {
				queryFromLocationsMapper.addJoinElement(joinElement);
			}
			metaobjectInfo = getOriginalQueryFromLocations().get(joinElementUniqueName);
		}

		location.setAccessToAll();
		if (metaobjectInfo != null) {
			metaobjectInfo.setUsedForAttributes();
		}
		
		return location;
	}

	/**
	 * Each call adds a new LEFT OUTER join to the root object's table, under an alias built from
	 * "sec", a fresh unique id and the root name and passed through getDatabaseName; for example,
	 * id 3 and root Person give the input "sec3Person". The join condition equates the alias's id
	 * column with the association's parent column on the parent location, and that parent column
	 * is also recorded as an id reference.
	 */
	@Override
	public SelectorLocation getSubmetaobjectNameLocation(IMetaObject metaObject, String parentUniqueName, IMetaAssociation association) {
		// We need to find (internal name of) top-most object for metaObject
		IMetaObject rootMetaObject = metaObject;
		while (rootMetaObject.getSuperObject() != null) {
			rootMetaObject = rootMetaObject.getSuperObject();
		}
		String parentTableName = mapper.getTableName(rootMetaObject);
		
		// New join clause element
		StringBuilder idBuilder = new StringBuilder();
		idBuilder.append("sec");
		idBuilder.append(this.getNewUniqueId());
		idBuilder.append(rootMetaObject.getName());
		String secUniqueNameStr = mapper.getDatabaseName(idBuilder.toString());
		FromLocation fromLocation = new FromLocation(parentTableName, secUniqueNameStr);

		AssociationMapper associationMapper = new AssociationMapper(core, mapper, association, metaObject);
		WhereClause whereClause = new WhereClause();
		String rootMetaObjectIdColumnName = mapper.getColumnName(rootMetaObject.getName(), ConnectionBusConstants.ID);
		SelectorLocation rootObjectSelectorLocation = new SelectorLocation(secUniqueNameStr + '.' + rootMetaObjectIdColumnName);
		SelectorLocation assocSelectorLocation = new SelectorLocation(parentUniqueName + '.' + associationMapper.getParentColumnName());
		addIdReference(assocSelectorLocation);

		whereClause.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, rootObjectSelectorLocation, assocSelectorLocation));

		JoinClauseElement joinClauseElement = new JoinClauseElement(JoinOperator.JoinOperatorType.LEFT_OUTER, fromLocation, whereClause);
		queryFromLocationsMapper.addJoinElement(joinClauseElement);

		SelectorLocation location = new SelectorLocation(secUniqueNameStr + '.' + mapper.getMappedSubMetaObjectNameColumnName());
		location.setAccessToAll();

		// The info is marked as used for attributes only if an entry is already registered under
		// the generated alias.
		MetaObjectInfo metaobjectInfo = getOriginalQueryFromLocations().get(secUniqueNameStr);
		if (metaobjectInfo != null) {
			metaobjectInfo.setUsedForAttributes();
		}
		return location;
	}

	@Override
	public Map<String, ColumnDefinition> getColumnDefinitionCollection() {
		return this.columnDefinitionCollection;
	}

	@Override
	public DependentJoinCollection getDependentJoinCollection() {
		return this.dependentJoinCollection;
	}

	/**
	 * Created on first use and then shared by the WHERE, HAVING and join-condition mapping steps,
	 * so they all see the same mapper instance.
	 */
	@Override
	public final WhereClauseMapper getWhereClauseMapper() {
		if (this.whereClauseMapper == null) {
			this.whereClauseMapper = new WhereClauseMapper(this);
		}
		return this.whereClauseMapper;
	}

	@Override
	public final SelectColumnsMapper getSelectColumnsMapper() {
		return this.selectColumnsMapper;
	}

	/**
	 * When no result type is given, the query is treated as an entity query; otherwise it is one
	 * only for ResultType.ENTITY. The answer is cached after the first call.
	 */
	@Override
	public final boolean isObjectQuery() {
		if (this.isObjectQuery == null) {
			ResultType resultType = this.queryMapperRequest.resultType;
			this.isObjectQuery = resultType == null ? true : resultType == ResultType.ENTITY;
		}
		return this.isObjectQuery;
	}

	/**
	 * Mappers with a parent store delegate to it, so ids stay unique across a query and its nested
	 * subquery mappers. The root returns 1 on the first call, and a later call from a subquery
	 * mapper returns 2.
	 */
	@Override
	public final int getNewUniqueId() {
		if (this.queryMapperRequest.parentQueryMapperStore != null) {
			return this.queryMapperRequest.parentQueryMapperStore.getNewUniqueId();
		}
		this.uniqueId++;
		return uniqueId;
	}

	@Override
	public IQueryMapperStore getParentQueryMapperStore() {
		return this.queryMapperRequest.parentQueryMapperStore;
	}

	@Override
	public NewQueryMapperRequest getQueryMapperRequest() {
		return queryMapperRequest; 
	}

	/**
	 * The key is the alias when present, otherwise the name; repeated keys keep every location,
	 * because the multimap stores all values.
	 */
	@Override
	public void addIdReference(SelectorLocation idSelectorLocation) {
		if (this.idReferences == null) {
			this.idReferences = ArrayListMultimap.create();
		}
		String key = (idSelectorLocation.getAlias() != null) ?
				idSelectorLocation.getAlias() : idSelectorLocation.getName();
		this.idReferences.put(key, idSelectorLocation);
	}

	/**
	 * Uses the same alias-or-name key as addIdReference. Returns an empty list when nothing has
	 * been registered yet; Guava's get also returns an empty collection for an unknown key, so the
	 * result is not null.
	 */
	public Collection<SelectorLocation> getIdReference(SelectorLocation columnLocation) {
		Collection<SelectorLocation> selectorLocations;
		if (idReferences != null) {
			String key = (columnLocation.getAlias() != null) ? columnLocation
					.getAlias() : columnLocation.getName();
			selectorLocations = idReferences.get(key);
		} else {
			selectorLocations = new ArrayList<SelectorLocation>(0);
		}
		return selectorLocations;
	}

	@Override
	public Set<UUID> getMainMetaobjectAccessIds() {
		return this.metaobjectAccessIds;
	}

	@Override
	public ICore getCore() {
		return core;
	}

	@Override
	public QueryParser getQueryParser() {
		return queryMapperRequest.getQueryParser();
	}

	@Override
	public boolean mustRetrieveOnlyRights() {
		return queryMapperRequest.mustRetrieveOnlyRights;
	}

	@Override
	public ResultType getResultType() {
		return queryMapperRequest.resultType;
	}

}

/*
 * Retrieves the results of dependent queries for the rows of a main table and hangs them under it.
 * Queries with no simple association name are keyed by the main table's primary key. Each named
 * query is keyed by the column of that name and runs on its own. All queries in a batch are
 * scheduled on the shared executor before any result is read. Each result table is appended to the
 * shared DataSet and linked to a parent. Unless it is an association query,
 * DependentDataRetriever.executeQueries is then called on it, so retrieval recurses level by
 * level.
 */
package com.dravivo.connectionbus.retrieve.dependentexecutions;

import com.google.common.collect.Lists;
import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.TokenResolver;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.InternalDataColumnSchema;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.data.InternalDataTableSchema;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.LimitedExecutor;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AssociationDataRetriever extends DependentDataRetriever {

	protected AssociationDataRetriever(IContext context, ConnectionBusImpl connectionBus, ILogNode logger,
			LimitedExecutor executor, InternalGetRequest request, DataSet dataSet,
			QueryInstance queryInstance, InternalDataTable mainDataTable, TokenResolver tokenResolver) {
		super(context, connectionBus, logger, executor, request, dataSet, queryInstance, mainDataTable, tokenResolver);
	}

	protected static void executeAssociationQueries(IContext context, ConnectionBusImpl connectionBus,
			ILogNode logger, LimitedExecutor executor, InternalGetRequest request, DataSet dataSet,
			QueryInstance queryInstance, InternalDataTable mainDataTable, TokenResolver tokenResolver) throws ConnectionBusException {
		
		AssociationDataRetriever worker = new AssociationDataRetriever(context, connectionBus, logger, executor,
				request, dataSet, queryInstance, mainDataTable, tokenResolver);
		worker.executeQueries();
	}
	
	private void executeQueries() throws ConnectionBusException {
		
		// An empty main table yields no ids, so no dependent query is even split or scheduled.
		if (mainDataTable.getRowCount() > 0) {

			List<QueryInstance> dependentQueries = queryInstance.getDependentQueries();

			if (dependentQueries != null && dependentQueries.size() > 0) {
				
				List<QueryInstance> queries = new ArrayList<>(dependentQueries.size());
				List<QueryInstance> associationQueries = null;
				
				// Queries without a simple association name are collected into one batch. Named
				// ones are kept apart because each reads its ids from its own column.
				for (QueryInstance qi : dependentQueries) {
					if (qi.getSimpleAssociationName() == null) {
						queries.add(qi);
					} else {
						if (associationQueries == null) {
							associationQueries = new ArrayList<>();
						}
						associationQueries.add(qi);
					}
				}
				
				InternalDataTableSchema ts = mainDataTable.getSchema();
				
				if (queries.size() > 0) {
					
					// Unnamed dependent queries look up rows by the main table's primary key
					// values.
					InternalDataColumnSchema cs = ts.getPrimaryKey();

					executeQueryInstances(queries, cs);

				}
				
				if (associationQueries != null && associationQueries.size() > 0) {

					for (QueryInstance qi : associationQueries) {
						// The association name doubles as a column name in the main table. If no
						// column schema is returned, executeQueryInstances does nothing for that
						// query.
						InternalDataColumnSchema cs = ts.getColumnSchema(qi.getSimpleAssociationName());
					
						executeQueryInstances(Lists.newArrayList(qi), cs);
						
					}
					
				}
			}
		}
	}
	
	private void executeQueryInstances(List<QueryInstance> queryInstances, InternalDataColumnSchema cs) throws ConnectionBusException {
		
		if (cs != null) {

			// The LinkedHashSet drops duplicate ids while keeping first-seen row order, so
			// trimming to the first MAX_IDS_PER_QUERY ids later is deterministic. For example,
			// values 5, 3, 5, null give ids [5, 3].
			Set<Long> ids = new LinkedHashSet<>(mainDataTable.getRowCount());

			for (Iterator<? extends IDataRow> iterator = mainDataTable.iterator(); iterator.hasNext();) {

				IDataRow row = iterator.next();

				// The column value is cast to Long, so the key column must hold Long values; null
				// cells are skipped.
				Long id = (Long) row.getValue(context, cs);
				
				if (id != null) {
					ids.add(id);
				}
			}

			if (ids.size() > 0) {
				executeQueriesPerQueryInstance(queryInstances, ids);
			}
		}
		
	}

	/**
	 * Also reached from DependentDataRetriever.executeDependentAssociationQueries, which supplies
	 * ids directly instead of reading them from a column.
	 */
	protected void executeQueriesPerQueryInstance(List<QueryInstance> queryInstances, Collection<Long> ids) throws ConnectionBusException {

		List<QueryExecution> executions = new ArrayList<>();

		for (QueryInstance dependentQueryInstance : queryInstances) {
			SelectQuery mainQuery = dependentQueryInstance.getQuery();

			// Either a limit or an offset makes the query per-id, via the union built below.
			boolean hasLimit = mainQuery.getLimit() > 0 || mainQuery.getOffset() > 0;
			
			SelectQuery query = createUnionQueryForLimits(mainQuery, ids);
			
			Collection<Long> subIds = ids;
			
			// With a limit and, say, 1500 ids, only the first 1000 ids are bound. That matches the
			// at most 1000 union copies built by createUnionQueryForLimits.
			if (ids.size() > MAX_IDS_PER_QUERY && hasLimit) {
				logger.warn("A dependent association query has a limit given. Associations are only retrieved for the first " + MAX_IDS_PER_QUERY + " items. More are not supported.");
				subIds = new ArrayList<>(ids).subList(0, MAX_IDS_PER_QUERY);
			}
			
			// Every execution is scheduled before any is awaited, so queries in this batch can run
			// in parallel on the LimitedExecutor.
			QueryExecution queryExecution = QueryExecution.scheduleJava(executor, dependentQueryInstance, query, subIds);

			executions.add(queryExecution);
		}

		// Results are handled in scheduling order, and each one may recurse into further retrieval
		// before the next is handled.
		for (QueryExecution executor : executions) {
			handleQueryResult(executor);
		}

	}

	private SelectQuery createUnionQueryForLimits(SelectQuery query, Collection<Long> ids) {
		// The number of union branches is min(ids, MAX_IDS_PER_QUERY). For example, 3 ids with a
		// limit of 10 give 3 copies, so the limit applies per id rather than to the whole result.
		// A single id, or no limit and no offset, returns the query unchanged.
		int nrOfQueries = ids.size() > MAX_IDS_PER_QUERY ? MAX_IDS_PER_QUERY : ids.size();
		
		if ((query.getLimit() > 0 || query.getOffset() > 0) && nrOfQueries > 1) {

			// A limit or offset is applied, so one copy of the query per id is unioned

			SelectQuery baseQuery = new SelectQuery();
			baseQuery.setName(query.getName());

			if (query.getOrderByTerms() != null) {

				baseQuery.setOrderByTerms(query.getOrderByTerms().clone());

				for (OrderByTerm term : baseQuery.getOrderByTerms()) {

					SelectorLocation sl = (SelectorLocation) term.getField();

					// Order-by fields missing from the select list are added to the passed query
					// itself, before it is cloned, so every union copy selects them.
					if (!query.getSelectColumns().contains(sl)) {

						query.getSelectColumns().addColumns(sl.clone());

					}

					// A multi-part selector in the outer ordering is renamed to its last element.
					if (sl.size() > 1) {
						sl.setName(sl.getLastElement());
					}
				}
			}

			for (int i = 0; i < nrOfQueries; i++) {

				baseQuery.addSelectQuery(query.clone());

			}
			
			query = baseQuery;
			
		}
		return query;
	}

	private void handleQueryResult(QueryExecution queryExecution) throws ConnectionBusException {

		DataSet dependentDataSet = queryExecution.getDataSet();

		if (dependentDataSet == null || dependentDataSet.getTables() == null) {
			return;
		}
		
		// An empty DataSet or a missing table list means nothing is linked or recursed into.
		List<?> tables = dependentDataSet.getTables();
		
		if (tables.size() > 0) {
			
			InternalDataTable dependentTable = (InternalDataTable) tables.get(0);
			
			// This is read before the dependent table is added. It is whichever table was appended
			// last, which after earlier results and their recursion need not be mainDataTable.
			InternalDataTable parentTable = (InternalDataTable) dataSet.getTables().get(dataSet.getTables().size() - 1);

			dataSet.addTable(dependentTable);
			
			QueryInstance dependentQueryInstance = queryExecution.queryInstance();
			
			// Association query results are only parented to the main table. They are not
			// descended into.
			if (dependentQueryInstance.isAssociationQuery()) {
				
				dependentTable.setParent(mainDataTable);
				
			} else {
				
				// A named association keeps its name on the result table so it can be matched to
				// its column in the main table. Unnamed results become a child of the last
				// appended table instead.
				if (dependentQueryInstance.getSimpleAssociationName() != null) {
					
					dependentTable.setParent(mainDataTable);
					
					dependentTable.setSimpleAssociationName(dependentQueryInstance.getSimpleAssociationName());
				} else {
				
					parentTable.setChild(dependentTable);
					
				}
				
				DependentDataRetriever.executeQueries(context, connectionBus, logger, executor, request, dataSet,
						dependentQueryInstance, dependentTable, tokenResolver);
				
			}
			
		}
	}

}

/*
 * Runs the dependent queries of a query instance once its main table is filled, using ids read
 * from that table's rows. Queries without a simple association name run together, keyed by the
 * table's primary key; each query with one runs alone, keyed by its association column. A query
 * with a limit or offset becomes a union of one clone per id, capped at MAX_IDS_PER_QUERY. Each
 * result's first table joins the shared data set, is linked into the table tree, and
 * non-association results recurse through DependentDataRetriever.executeQueries.
 */
package com.dravivo.connectionbus.retrieve.dependentexecutions;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.data.DataColumnSchema;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.DataTable;
import com.dravivo.connectionbus.data.DataTableSchema;
import com.dravivo.connectionbus.retrieve.LimitedExecutor;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AssociationDataRetriever extends DependentDataRetriever {

	protected AssociationDataRetriever(IContext context, ConnectionBusImpl connectionBus,
			ILogNode logger, LimitedExecutor executor, IGetRequest request,
			DataSet dataSet, QueryInstance queryInstance,
			DataTable mainDataTable) {
		super(context, connectionBus, logger, executor, request, dataSet, queryInstance, mainDataTable);
	}

	protected static void executeAssociationQueries(IContext context, ConnectionBusImpl connectionBus,
			ILogNode logger, LimitedExecutor executor, IGetRequest request,
			DataSet dataSet, QueryInstance queryInstance, DataTable mainDataTable) throws ConnectionBusException {
		new AssociationDataRetriever(context, connectionBus, logger, executor, request, dataSet, queryInstance, mainDataTable).executeQueries();
	}
	
	private void executeQueries() throws ConnectionBusException {
		// With no rows there are no ids to look up, so no dependent query runs.
		if (mainDataTable.getRowCount() > 0) {
			List<QueryInstance> dependentQueries = queryInstance.getDependentQueries();
			if (dependentQueries != null && dependentQueries.size() > 0) {
				// Splits the dependent queries by whether they name a simple association; the list
				// for simple ones is created only when the first one appears.
				List<QueryInstance> nonSimpleAssociationQueries = new ArrayList<QueryInstance>(dependentQueries.size());
				List<QueryInstance> simpleAssociationQueries = null; 
				for (QueryInstance queryInstance : dependentQueries) {
					if (queryInstance.getSimpleAssociationName() == null)
						nonSimpleAssociationQueries.add(queryInstance);
					else {
						if (simpleAssociationQueries == null)
							simpleAssociationQueries = new ArrayList<QueryInstance>();
						simpleAssociationQueries.add(queryInstance);
					}
				}
				
				DataTableSchema dataTableSchema = mainDataTable.getSchema();
				
				// All queries without a simple association name run together against the primary
				// key values of the main rows.
				if (nonSimpleAssociationQueries.size() > 0)
					executeQueryInstances(nonSimpleAssociationQueries, dataTableSchema.getPrimaryKey());
				if (simpleAssociationQueries != null && simpleAssociationQueries.size() > 0) {
					// Each simple association query runs alone, keyed by the values in the main
					// table column named after its association.
					for (QueryInstance queryInstance : simpleAssociationQueries) {
						String simpleAssociationName = queryInstance.getSimpleAssociationName();
						DataColumnSchema associationColumnSchema = dataTableSchema.getColumnSchema(simpleAssociationName); 
						executeQueryInstances(Lists.newArrayList(queryInstance), associationColumnSchema);
					}
				}
			}
		}
	}
	
	private void executeQueryInstances(List<QueryInstance> queryInstances, DataColumnSchema dataColumnSchema) throws ConnectionBusException {
		// A null column schema, for example when no column matches the association name, skips
		// these queries entirely.
		if (dataColumnSchema != null) {
			List<Long> ids = new ArrayList<Long>(mainDataTable.getRowCount());
			
			for (IDataRow row : mainDataTable) {
				// Column values must be Long or null; nulls are skipped, so ids has one entry per
				// row with a value, duplicates included.
				Long id = (Long)row.getValue(context, dataColumnSchema);
				if (id != null)
					ids.add(id);
			}

			if (ids.size() > 0) {
				this.executeQueriesPerQueryInstance(queryInstances, ids);
			}
		}
	}

	protected void executeQueriesPerQueryInstance(List<QueryInstance> queryInstances, List<Long> ids) throws ConnectionBusException {
		List<QueryExecution> queryExecutions = new ArrayList<QueryExecution>();
		for (QueryInstance queryInstance : queryInstances) {
			SelectQuery selectQuery = queryInstance.getQuery();
			// Same condition that createUnionQueryForLimits uses to decide on a union.
			boolean createUnionQuery = selectQuery.getLimit() > 0 || selectQuery.getOffset() > 0;
			SelectQuery query = createUnionQueryForLimits(selectQuery, ids);

			List<Long> queryIds = ids;
			
			// Example: 2500 ids and a limit of 10 give a union of 1000 clones, the first 1000 ids
			// and a warning; with no limit or offset all 2500 ids go to the one query.
			if (ids.size() > MAX_IDS_PER_QUERY && createUnionQuery) {
				logger.warn("A dependent association query has a limit given. Associations are only retrieved for the first " + MAX_IDS_PER_QUERY + " items. More are not supported.");
				queryIds = new ArrayList<Long>(ids).subList(0, MAX_IDS_PER_QUERY);
			}
			
			queryExecutions.add(QueryExecution.scheduleJava(executor, queryInstance, query, queryIds));
		}
		
		// Every query is scheduled before any result is handled, and results are then handled in
		// scheduling order.
		for (QueryExecution queryExecution : queryExecutions) {
			handleQueryResult(queryExecution);
		}
	}

	private SelectQuery createUnionQueryForLimits(SelectQuery selectQuery,
			Collection<Long> ids) {

		// amount is the id count capped at MAX_IDS_PER_QUERY, e.g. 3 for 3 ids and 1000 for 2500.
		int amount = ids.size() > MAX_IDS_PER_QUERY ? MAX_IDS_PER_QUERY : ids.size();
		
		SelectQuery query = selectQuery;
		
		// With one id the original query is returned as is; 3 ids and a limit of 5 give a union of
		// three clones.
		if ((selectQuery.getLimit() > 0 || selectQuery.getOffset() > 0) && amount > 1) {
			SelectQuery unionQuery = new SelectQuery();
			unionQuery.setName(selectQuery.getName());
			
			if (selectQuery.getOrderByTerms() != null) {
				// Order terms come from a clone so the original query's terms stay unchanged; any
				// selector location with more than one element is renamed to its last element.
				unionQuery.setOrderByTerms(selectQuery.clone().getOrderByTerms());
				for (OrderByTerm term : unionQuery.getOrderByTerms()) {
					SelectorLocation location = (SelectorLocation)term.getField();
					if (location.size() > 1)
						location.setName(location.getLastElement());
				}
			}
			
			// Adds one clone per id position, up to the cap.
			for (int i = 0; i < amount; i++)
				unionQuery.addSelectQuery(selectQuery.clone());
			query = unionQuery;
		}
		return query;
	}

	private void handleQueryResult(QueryExecution queryExecution) throws ConnectionBusException {
		DataSet resultDataSet = queryExecution.getDataSet();
		
		if (resultDataSet != null) {
			List<DataTable> dataTables = resultDataSet.getTables();
			if (dataTables != null && dataTables.size() > 0) {
				//The result is taken from the first table; the current last table of the data set becomes its parent when no association links them.
				DataTable firstDataTable = dataTables.get(0);
				// Read before addTable, so it is the table that was last before this result; the
				// data set must already hold at least one table.
				DataTable lastDataTable = dataSet.getTables().get(dataSet.getTables().size() - 1);
				dataSet.addTable(firstDataTable);
				
				QueryInstance resultQueryInstance = queryExecution.queryInstance();
				
				// Association query results are only linked to the main table; any other result
				// then goes on to its own dependent queries.
				if (resultQueryInstance.isAssociationQuery()) {
					firstDataTable.setParent(mainDataTable);
				} else {
					if (resultQueryInstance.getSimpleAssociationName() != null) {
						firstDataTable.setParent(mainDataTable);
						firstDataTable.setSimpleAssociationName(resultQueryInstance.getSimpleAssociationName());
					} else {
						// Without a simple association name, the new table becomes the child of
						// the previous last table instead of being set under mainDataTable.
						lastDataTable.setChild(firstDataTable);
					}
					//Recursive call
					DependentDataRetriever.executeQueries(context, connectionBus, logger, executor, request, dataSet, resultQueryInstance, firstDataTable);
				}
			}
		}
	}
}

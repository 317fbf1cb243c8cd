/*
 * Turns one or more OQL get requests into SQL query instances, runs them against the connection
 * bus's data store and assembles a DataSet with one DataTable per mapped query. Each instance runs
 * in turn. Its count and aggregate queries go to a LimitedExecutor first, and the main query runs
 * directly on the data store. Dependent queries then run against the main query's first table.
 * Only after that are the count and aggregate futures awaited and merged into the table.
 * ResultCreator shapes each raw result into its final table.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.JDBCRequestData;
import com.dravivo.connectionbus.data.DataRow;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.DataTable;
import com.dravivo.connectionbus.data.DataTableSchema;
import com.dravivo.connectionbus.interfaces.requests.types.IOQLGetRequest;
import com.dravivo.connectionbus.retrieve.dependentexecutions.DependentDataRetriever;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.mapping.QueryMapper;
import com.dravivo.connectionbus.retrieve.query.mapping.QueryMapperRequest;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class DataStoreCaller
{
	private final ILogNode			logger;
	private final ConnectionBusImpl	connectionBus;
	private final ICore				core;

	public DataStoreCaller(ConnectionBusImpl connectionBus)
	{
		this.connectionBus = connectionBus;
		this.core = connectionBus.getComponent().core();
		this.logger = core.getLogger("ConnectionBus_Mapping");
	}

	public DataSet getResult(IContext context, IOQLGetRequest... oqlGetRequests) throws ConnectionBusException
	{
		// Requests whose mapping returns null are skipped, so the result can hold fewer tables
		// than requests passed, still in request order.
		List<QueryInstance> queryInstances = mapToQueryInstances(context, oqlGetRequests);
		// The first request alone supplies the execution context and the request given to
		// ResultCreator for every table. An empty array fails here with
		// ArrayIndexOutOfBoundsException, because mapping loops zero times first.
		List<DataSet> dataSets = executeQueries(context, oqlGetRequests[0], queryInstances);
		DataSet result = new DataSet();

		for (DataSet dataSet : dataSets)
		{
			DataTable dataTable = new ResultCreator(core).getResult(context, oqlGetRequests[0], dataSet);
			result.addTable(dataTable);
		}

		return result;
	}

	/**
	 * Map an oql get request to a SQL query (select * from xyz). If there is no point in getting the data from SQL the mapping can return null;
	 * 
	 * @param context
	 * @param gettables
	 * @return
	 */
	private List<QueryInstance> mapToQueryInstances(IContext context, IOQLGetRequest[] gettables)
	{
		List<QueryInstance> queries = new ArrayList<QueryInstance>();

		for (IOQLGetRequest getTable : gettables)
		{
			// Each request is mapped with its own query, retrieval schema, result type, count flag
			// and security flag. The data store's mapper and the bus's query parser are shared
			// across requests.
			QueryMapperRequest request = new QueryMapperRequest(context, core, connectionBus.getDataStore().getMapper(), connectionBus.getQueryParser(),
					getTable, getTable.getQuery());
			request.setRetrievalSchema(getTable.getRetrievalSchema());
			request.setResultType(getTable.getResultType());
			request.setShouldRetrieveCount(getTable.shouldRetrieveCount());
			request.setDoNotRestrictResultsBySecurity(getTable.doNotRestrictResultsBySecurity());
			QueryInstance queryInstance = QueryMapper.getQueryInstances(request);
			if (queryInstance != null)
			{
				// A timeout of 0 skips setQueryTimeout, so setExecutionTimeout is called only for
				// non-zero values.
				if (getTable.getQueryTimeout() != 0)
					setQueryTimeout(queryInstance, getTable.getQueryTimeout());
				queryInstance.setOriginalRequest(getTable);
				if (logger.isTraceEnabled())
					logger.trace("Mapped query: " + queryInstance);
				queries.add(queryInstance);
			}
			else if (logger.isTraceEnabled())
				logger.trace("Query not mapped: " + getTable);
		}

		return queries;
	}

	/**
	 * Applies the timeout to the main query, the count query and every non-null aggregate query.
	 * It then recurses into dependent instances, so nested dependents at any depth get the same
	 * value.
	 */
	private void setQueryTimeout(QueryInstance queryInstance, int queryTimeout)
	{
		queryInstance.getQuery().setExecutionTimeout(queryTimeout);
		if (queryInstance.getCountQuery() != null)
			queryInstance.getCountQuery().setExecutionTimeout(queryTimeout);
		if (queryInstance.getAggregateRowQueries() != null)
			for (SelectQuery aggregateRowQuery : queryInstance.getAggregateRowQueries())
				if (aggregateRowQuery != null)
					aggregateRowQuery.setExecutionTimeout(queryTimeout);
		if (queryInstance.getDependentQueries() != null)
			for (QueryInstance dependentQueryInstance : queryInstance.getDependentQueries())
				setQueryTimeout(dependentQueryInstance, queryTimeout);
	}

	/**
	 * Use the given query instances to get the data from the database.
	 * 
	 * @param context
	 * @param request
	 * @param queryInstances
	 * @return
	 * @throws ConnectionBusException
	 */
	private List<DataSet> executeQueries(IContext context, IGetRequest request, List<QueryInstance> queryInstances) throws ConnectionBusException
	{
		List<DataSet> dataSetList = new ArrayList<DataSet>(queryInstances.size());

		for (QueryInstance queryInstance : queryInstances)
			dataSetList.add(executeQueries(context, request, queryInstance));

		return dataSetList;
	}

	private DataSet executeQueries(IContext context, IGetRequest request, QueryInstance queryInstance) throws ConnectionBusException
	{
		Future<DataSet> countQueryFuture = null;
		List<Future<DataSet>> aggregateRowQueryFutures = null;
		// One executor per query instance; DependentDataRetriever receives the same executor
		// below.
		LimitedExecutor executor = new LimitedExecutor(connectionBus, request.getExecutionContext());

		// Always start count query first
		if (queryInstance.getCountQuery() != null)
			countQueryFuture = executor.addTask(queryInstance.getCountQuery());

		// Start aggregate queries
		if (queryInstance.getAggregateRowQueries() != null)
		{
			aggregateRowQueryFutures = new ArrayList<Future<DataSet>>();

			for (SelectQuery aggregateRowQuery : queryInstance.getAggregateRowQueries())
			{
				// A null aggregate query still adds a null future. This keeps list positions
				// aligned with the aggregate row definitions, which handleAggregateResult reads by
				// position.
				Future<DataSet> future = null;
				if (aggregateRowQuery != null)
					future = executor.addTask(aggregateRowQuery);
				aggregateRowQueryFutures.add(future);
			}
		}

		SelectQuery mainQueryInstance = queryInstance.getQuery();
		JDBCRequestData requestData = new JDBCRequestData(mainQueryInstance);

		// Run main query
		DataSet dataSet = connectionBus.getDataStore().retrieve(request.getExecutionContext(), requestData);

		// A null result, a null table list or an empty table list aborts with a runtime exception;
		// only the first table is used as the main table.
		if (dataSet == null || dataSet.getTables() == null || dataSet.getTables().size() == 0)
			throw new ConnectionBusRuntimeException("There's no result after executing query '" + mainQueryInstance.toString() + "'.");
		DataTable dataTable = dataSet.getTables().get(0);

		// Run the dependent queries for the main result
		DependentDataRetriever.executeQueries(context, connectionBus, logger, executor, request, dataSet, queryInstance, dataTable);

		if (countQueryFuture != null)
			handleTotalCountResult(context, countQueryFuture, dataTable);

		if (aggregateRowQueryFutures != null)
			handleAggregateResult(context, request, aggregateRowQueryFutures, dataTable);

		return dataSet;
	}

	/**
	 * Store the result of the count query as the total row count of the data table.
	 * 
	 * @param context
	 * @param countQueryFuture
	 * @param dataTable
	 */
	private void handleTotalCountResult(IContext context, Future<DataSet> countQueryFuture, DataTable dataTable)
	{
		DataSet dataSet;

		try
		{
			// Blocks until the count task finishes. Interruption, cancellation and failures inside
			// the task are all rethrown wrapped in ConnectionBusRuntimeException.
			dataSet = countQueryFuture.get();
		}
		catch (Exception e)
		{
			throw new ConnectionBusRuntimeException("Error on retrieving result count of query.", e);
		}

		// Reads the first value of the first row of the first table. A table with no rows is
		// treated as an error rather than as a count of zero.
		DataTable aggregateTable = dataSet.getTables().get(0);
		if (aggregateTable.getRowCount() == 0)
			throw new ConnectionBusRuntimeException("Error on retrieving result count of query.");

		DataRow aggregateRow = aggregateTable.getRows().get(0);

		// the count may come back as any Number type, so read it as Number
		dataTable.setTotalRowCount(((Number) aggregateRow.getValue(context, 0)).longValue());
	}

	/**
	 * Add the results of the aggregate queries as rows to the data table.
	 * 
	 * @param context
	 * @param request
	 * @param aggregateRowQueryResults
	 * @param dataTable
	 * @throws ConnectionBusException
	 */
	private static void handleAggregateResult(IContext context, IGetRequest request, List<Future<DataSet>> aggregateRowQueryResults, DataTable dataTable)
			throws ConnectionBusException
	{
		DataSet dataSet;
		int aggregateIndex = 0;
		DataTableSchema schema = dataTable.getSchema();
		List<Map<String, Class<?>>> entityDefinitions = request.getRetrievalSchema().getAggregateRowDefinitions();

		for (Future<DataSet> aggregateRowQuery : aggregateRowQueryResults)
		{
			int aggregateValueIndex = 0;
			// A row is created and appended for every future, even a null one. A skipped aggregate
			// therefore leaves an empty row at its position, and aggregateIndex stays in step with
			// entityDefinitions.
			DataRow dataRow = dataTable.createRow();

			if (aggregateRowQuery != null)
			{
				try
				{
					dataSet = aggregateRowQuery.get();
				}
				catch (Exception e)
				{
					throw new ConnectionBusRuntimeException("Error on retrieving aggregate results.", e);
				}
				DataTable aggregateTable = dataSet.getTables().get(0);
				if (aggregateTable.getRowCount() == 0)
					throw new ConnectionBusRuntimeException("Error on retrieving aggregate results.");

				DataRow aggregateRow = aggregateTable.getRows().get(0);
				Map<String, Class<?>> entityDefinition = entityDefinitions.get(aggregateIndex);
				int columnIndex;
				// Values come from the aggregate row in the iteration order of the definition
				// map's keys, so that order must match the aggregate query's column order. For
				// example, keys amount then customer/name put value 0 into the existing amount
				// column and value 1 into a column added for customer/name.
				for (String attributeName : entityDefinition.keySet())
				{
					// Names without a slash must already be in the schema. Names with a slash get
					// a column through addColumn, and that column's index receives the value.
					if (attributeName.indexOf('/') == -1)
						columnIndex = schema.getColumnIndex(attributeName);
					else
						columnIndex = dataTable.getSchema().addColumn(attributeName).getIndex();
					dataRow.setValue(columnIndex, aggregateRow.getValue(context, aggregateValueIndex));
					aggregateValueIndex++;
				}
				// Only rows filled from a result are flagged; an empty placeholder row keeps its
				// default security flag.
				dataRow.setSecuritySet(true);
			}

			dataTable.addRow(dataRow);
			aggregateIndex++;
		}
	}
}

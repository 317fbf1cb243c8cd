/*
 * Turns one or more OQL get requests into query instances, runs each one against the data store,
 * and wraps every raw result into a table of a single result set. Mapping goes through a query
 * handler when the connection bus enables it. If the handler declines, or when it is off, mapping
 * falls back to the query mapper. For each instance, the count query and the aggregate-row queries
 * go to a limited executor first, so they run while the main query is retrieved on the calling
 * thread. Dependent data, the total count and the aggregate rows are then merged into the first
 * table of that result.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.JDBCRequestData;
import com.dravivo.connectionbus.data.DataColumnSchema;
import com.dravivo.connectionbus.data.DataRow;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.DataTable;
import com.dravivo.connectionbus.data.DataTableSchema;
import com.dravivo.connectionbus.interfaces.requests.types.IOQLGetRequest;
import com.dravivo.connectionbus.retrieve.dependentexecutions.DependentDataRetriever;
import com.dravivo.connectionbus.retrieve.newquery.QueryHandler;
import com.dravivo.connectionbus.retrieve.newquery.mapping.NewQueryMapper;
import com.dravivo.connectionbus.retrieve.newquery.mapping.NewQueryMapperRequest;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.mapping.QueryMapper;
import com.dravivo.connectionbus.retrieve.query.mapping.QueryMapperRequest;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery.Converter$;
import com.dravivo.core.component.ICore;
import com.dravivo.datastorage.dependentqueries.QueryDef;
import com.dravivo.datastorage.query.plans.logical.Select;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Future;

import scala.Option;
import scala.collection.JavaConverters;
import scala.collection.immutable.Set;

public class DataStoreCaller {

	private final ILogNode logger;

	private final ConnectionBusImpl connectionBus;

	private final ICore core;

	/**
	 * Built once per caller from the connection bus's enricher, dependent-query generator and
	 * access-rules handler, and reused for every request this caller maps.
	 */
	private final QueryHandler queryHandler;

	public DataStoreCaller(ConnectionBusImpl connectionBus) {
		this.connectionBus = connectionBus;
        this.core = connectionBus.getComponent().core();
        this.logger = core.getLogger("ConnectionBus_Mapping");
        // The fourth constructor argument takes the default value that Scala declares for that
        // QueryHandler parameter.
        this.queryHandler =
           new QueryHandler(
                connectionBus.getQueryModelEnricher(),
                connectionBus.getDependentQueriesGenerator(),
                connectionBus.getAccessRulesHandler(),
                QueryHandler.$lessinit$greater$default$4());
	}

	/**
	 * Requires at least one request, since requests[0] is read unconditionally. Requests that map
	 * to no query instance produce no table, so the result set can hold fewer tables than there
	 * were requests.
	 */
	public DataSet getResult(IContext context, IOQLGetRequest... requests) throws ConnectionBusException {

		List<QueryInstance> queryInstances = mapToQueryInstances(context, requests);

		// Only the first request's execution context and retrieval schema are used, both for
		// executing every instance and for building every result table.
		List<DataSet> results = executeQueries(context, requests[0], queryInstances);

		DataSet resultSet = new DataSet();
		for (DataSet result : results) {
			// A fresh ResultCreator per result keeps each table's conversion independent of the
			// previous one.
			ResultCreator resultCreator = new ResultCreator(this.core);
			DataTable table = resultCreator.getResult(context, requests[0], result);
			resultSet.addTable(table);
		}

		return resultSet;
	}

    /**
     * Copies the request's retrieval schema, result type, count flag and security-restriction flag
     * onto the mapper request, so that the mapped instance honours them.
     */
    private QueryInstance doOldQueryHandling(IContext context, IOQLGetRequest request) {
        QueryMapperRequest mReq = new QueryMapperRequest(context, this.core, connectionBus
                .getDataStore().getMapper(), connectionBus.getQueryParser(), request, request
                .getQuery());
        mReq.setRetrievalSchema(request.getRetrievalSchema());
        mReq.setResultType(request.getResultType());
        mReq.setShouldRetrieveCount(request.shouldRetrieveCount());
        mReq.setDoNotRestrictResultsBySecurity(request.doNotRestrictResultsBySecurity());
        return QueryMapper.getQueryInstances(mReq);
    }

	private List<QueryInstance> mapToQueryInstances(IContext context,
			IOQLGetRequest[] requests) {
		List<QueryInstance> queryInstances = new ArrayList<QueryInstance>();
		for (IOQLGetRequest request :requests) {
            QueryInstance q = null;
			// When enabled, the query handler gets the first attempt; an empty Option from it
			// means the request falls through to doOldQueryHandling below.
			if (connectionBus.useNewQueryHandler()) {
                // Falls back to UTC when the session has no time zone, so the handler always
                // receives a non-null zone.
                TimeZone tz = context.getSession().getTimeZone() != null ?
                    context.getSession().getTimeZone() : TimeZone.getTimeZone("UTC");
				// The Java set of role names is converted into an immutable Scala set, because
				// that is the type the Scala handler expects.
				Set<String> roles = JavaConverters.asScalaSetConverter(context.getSession().getUserRolesNames())
                    .asScala().toSet();
                Option<QueryDef> queryDef = queryHandler.handle(request, tz, roles);
				if (queryDef.isDefined()) {		
					// The handled query is assumed to be a logical Select; any other plan type
					// fails here with a ClassCastException before it is converted to a
					// SelectQuery.
					com.dravivo.datastorage.query.plans.logical.Select select = ((com.dravivo.datastorage.query.plans.logical.Select) queryDef.get().query());
                    SelectQuery oldModelSelect = Converter$.MODULE$.convert(select, connectionBus.getDomainModelUtil());
					NewQueryMapperRequest mReq = new NewQueryMapperRequest(context, this.core,
							connectionBus.getDataStore().getMapper(),
							connectionBus.getQueryParser(), request, oldModelSelect);
					mReq.setRetrievalSchema(request.getRetrievalSchema());
					mReq.setResultType(request.getResultType());
					mReq.setShouldRetrieveCount(request.shouldRetrieveCount());
					q = NewQueryMapper.getQueryInstances(mReq);
				} else {
                    q = doOldQueryHandling(context, request);
				}
			} else {
                q = doOldQueryHandling(context, request);
			}
			// A null instance is skipped and only traced, so an unmappable request silently yields
			// no result table.
			if (q != null) {
				// A timeout of 0 leaves the mapped queries' own timeouts unchanged.
				if (request.getQueryTimeout() != 0) {
					setQueryTimeout(q, request.getQueryTimeout());
				}
				q.setOriginalRequest(request);
				if (this.logger.isTraceEnabled())
					this.logger.trace("Mapped query: " + q);
				queryInstances.add(q);
			} else {
				if (this.logger.isTraceEnabled())
					this.logger.trace("Query not mapped: " + request);
		    }
		}
		return queryInstances;
	}

	/**
	 * Applies the same timeout to the main, count and non-null aggregate queries, then recurses
	 * into dependent instances, so the whole tree shares one limit.
	 */
	private void setQueryTimeout(QueryInstance q, int timeoutInSeconds) {
		q.getQuery().setExecutionTimeout(timeoutInSeconds);
		if (q.getCountQuery() != null) {
			q.getCountQuery().setExecutionTimeout(timeoutInSeconds);
		}
		if (q.getAggregateRowQueries() != null) {
			for (SelectQuery aggregateRowQuery : q.getAggregateRowQueries()) {
				if (aggregateRowQuery != null) {
					aggregateRowQuery.setExecutionTimeout(timeoutInSeconds);
				}
			}
		}
		if (q.getDependentQueries() != null) {
			for (QueryInstance depQuery : q.getDependentQueries()) {
				setQueryTimeout(depQuery, timeoutInSeconds);
			}
		}
	}

	private List<DataSet> executeQueries(IContext context, IGetRequest request,
			List<QueryInstance> queryInstances) throws ConnectionBusException {
		List<DataSet> results = new ArrayList<DataSet>(queryInstances.size());
		for(QueryInstance q: queryInstances) {
			DataSet result = executeQueries(context, request, q);
			results.add(result);
		}
		return results;
	}

	/**
	 * Returns the raw data set of the main query, with the dependent, count and aggregate results
	 * merged into its first table.
	 */
	private DataSet executeQueries(IContext context, IGetRequest request, QueryInstance queryInstance)
					throws ConnectionBusException {
		DataSet result = null;
		SelectQuery query = null;
		Future<DataSet> countFuture = null;
		List<Future<DataSet>> aggregateRowFutures = null;
		// A new executor per instance, shared with dependent retrieval, bounds the parallel work
		// that belongs to this one query.
		LimitedExecutor executor = new LimitedExecutor(this.connectionBus, request.getExecutionContext());
		// The count and aggregate tasks are submitted before the main query runs, so they execute
		// concurrently with it.
		if (queryInstance.getCountQuery() != null) {
			countFuture = executor.addTask(queryInstance.getCountQuery());
		}

		if (queryInstance.getAggregateRowQueries() != null) {
			aggregateRowFutures = new ArrayList<Future<DataSet>>();
			for (SelectQuery aggregateQuery : queryInstance.getAggregateRowQueries()) {
				Future<DataSet> future = null;
				if (aggregateQuery != null) {
					future = executor.addTask(aggregateQuery);
				}
				// Null aggregate queries still add a null future, which keeps each position
				// aligned with its entry in the retrieval schema's aggregate-row definitions.
				aggregateRowFutures.add(future);
			}
		}
		query = queryInstance.getQuery();
		JDBCRequestData jdbcRequestData = new JDBCRequestData(query);
		result = this.connectionBus.getDataStore().retrieve(
				request.getExecutionContext(), jdbcRequestData);
		// A missing or empty result is treated as an error rather than an empty table, because
		// every later step reads table 0.
		if (result == null || result.getTables() == null || result.getTables().size() == 0) {
			throw new ConnectionBusRuntimeException("There's no result after executing query '"
					+ query.toString() + "'.");
		}

		DataTable mainDataTable = result.getTables().get(0);

		// Dependent retrieval runs before the count is set and before the aggregate rows are
		// appended to the main table.
		DependentDataRetriever.executeQueries(context, this.connectionBus, this.logger, executor, request, result,
				queryInstance, mainDataTable);

		if (countFuture != null) {
			handleTotalCountResult(context, countFuture, mainDataTable);
		}

		if (aggregateRowFutures != null) {
			handleAggregateResult(context, request, aggregateRowFutures, mainDataTable);
		}

		return result;
	}

	/**
	 * Blocks until the count query finishes. Any failure, or a count table without rows, is
	 * rethrown as a runtime exception.
	 */
	private void handleTotalCountResult(IContext context, Future<DataSet> countFuture,
			DataTable mainDataTable) {
		DataSet countResult = null;
		try {
			countResult = countFuture.get();
		} catch (Exception e) {
			throw new ConnectionBusRuntimeException("Error on retrieving result count of query.", e);
		}
		DataTable countTable = countResult.getTables().get(0);
		if (countTable.getRowCount() == 0) {
			throw new ConnectionBusRuntimeException("Error on retrieving result count of query.");
		}
		DataRow row = countTable.getRows().get(0);
		// The first column of the first row must be a Number; for example, an Integer 42 becomes a
		// total row count of 42L.
		mainDataTable.setTotalRowCount(((Number)row.getValue(context, 0)).longValue());
	}

	/**
	 * Appends exactly one row to the main table per future, in order; for a null future the
	 * appended row stays empty and its security flag is not set.
	 */
	private static void handleAggregateResult(IContext context, IGetRequest request, List<Future<DataSet>> aggregateRowFutures, DataTable mainDataTable) throws ConnectionBusException {
		int counter = 0;
		DataTableSchema mainSchema = mainDataTable.getSchema();
		List<Map<String, String>> aggregateRowDefinitions = request.getRetrievalSchema().getAggregateRowDefinitions();
		for (Future<DataSet> aggregateRowFuture : aggregateRowFutures) {
			DataRow row = mainDataTable.createRow();
			if (aggregateRowFuture != null) {
				DataSet aggregateResult = null;
				try {
					aggregateResult = aggregateRowFuture.get();
				} catch (Exception e) {
					throw new ConnectionBusRuntimeException("Error on retrieving aggregate results.", e);
				}
				DataTable aggregateTable = aggregateResult.getTables().get(0);
				if (aggregateTable.getRowCount() == 0) {
					throw new ConnectionBusRuntimeException("Error on retrieving aggregate results.");
				}
				DataRow aggregateRow = aggregateTable.getRows().get(0);

				// The counter tracks the future's position, so definition n describes the result
				// of future n, null futures included.
				Map<String, String> aggregateMap = aggregateRowDefinitions.get(counter);
				int index = 0;

				// Aggregate values are read by position in the map's key iteration order. For keys
				// Amount and Order/Total, aggregate value 0 goes to the existing Amount column and
				// value 1 goes to Order/Total.
				java.util.Set<String> aggregateColumns = aggregateMap.keySet();
				for (String aggregateColumn : aggregateColumns) {
					int colIndex;
					// Plain names must already exist in the main schema; a name containing '/' is
					// added as a new column and its fresh index is used.
					if (aggregateColumn.indexOf('/') == -1) {
						colIndex = mainSchema.getColumnIndex(aggregateColumn);
					} else {
						DataColumnSchema column = mainDataTable.getSchema().addColumn(aggregateColumn);
						colIndex = column.getIndex();
					}

					Object value = aggregateRow.getValue(context, index);
					row.setValue(colIndex, value);
					index++;
				}
				// Marks the aggregate row as already security-checked.
				row.setSecuritySet(true);
			}

			mainDataTable.addRow(row);
			counter++;
		}
	}
}

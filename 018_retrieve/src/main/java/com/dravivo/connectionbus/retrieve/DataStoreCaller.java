/*
 * Maps get requests to query instances and runs them against the data store, returning one table
 * per mapped request. Each request goes through the newer query handler when the bus enables it,
 * falling back to the legacy mapper for queries it reports as complex, or straight through the
 * legacy mapper otherwise; requests that map to nothing are dropped. For every mapped instance,
 * the count and aggregate queries are handed to a LimitedExecutor before the main query runs on
 * the calling thread. Dependent-association queries then run, and only afterwards are the count
 * and aggregate futures awaited and written into the main table. The first request passed in
 * supplies the execution context and the result shaping for every table.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.JdbcRequestData;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.InternalDataRow;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.data.InternalDataTableSchema;
import com.dravivo.connectionbus.retrieve.dependentexecutions.DependentDataRetriever;
import com.dravivo.connectionbus.retrieve.newquery.QueryHandler;
import com.dravivo.connectionbus.retrieve.newquery.QueryType;
import com.dravivo.connectionbus.retrieve.newquery.mapping.NewQueryMapper;
import com.dravivo.connectionbus.retrieve.newquery.mapping.NewQueryMapperRequest;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.mapping.QueryMapper;
import com.dravivo.connectionbus.retrieve.query.mapping.QueryMapperRequest;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery.Converter;
import com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery.Converter$;
import com.dravivo.connectionbus.retrieve.requests.InternalOqlGetRequest;
import com.dravivo.core.ICore;
import com.dravivo.datastorage.dependentqueries.QueryDef;
import com.dravivo.datastorage.query.plans.logical.Select;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Future;

import scala.Option;
import scala.Some;
import scala.collection.JavaConverters;
import scala.collection.immutable.Set;
import scala.util.Either;

/**
 * This class is responsible for querying (parallel) the datastore and return the internal result
 */
public class DataStoreCaller {
    private final ConnectionBusImpl connectionBus;
    private final ICore core;
    private final ILogNode logger;
    private final ILogNode newQueryHandlerLogNode;

    /**
     * Built once per caller and reused for every request this caller maps.
     */
    private final QueryHandler queryHandler;

    /**
     * Constructor with a connection bus
     *
     * @param connectionBus the connection bus
     */
    public DataStoreCaller(ConnectionBusImpl connectionBus) {
        this.connectionBus = connectionBus;
        core = connectionBus.getCore();
        logger = core.getLogger("ConnectionBus_Mapping");
        newQueryHandlerLogNode = core.getLogger("DataStorage_QueryHandling");

        // The fifth argument takes QueryHandler's own default value for that constructor
        // parameter.
        queryHandler = new QueryHandler(
            connectionBus.getQueryModelEnricher(),
            connectionBus.getDependentQueriesGenerator(),
            connectionBus.getAccessRulesHandler(),
            connectionBus.getQueryParser(),
            QueryHandler.$lessinit$greater$default$5()
        );
    }

    /**
     * Retrieves data using a single or multiple requests
     *
     * @param context the context
     * @param requests the requests
     * @return the data internal result
     */
    public DataSet getResult(IContext context, InternalOqlGetRequest... requests) throws ConnectionBusException {
        // Can hold fewer entries than there are requests, because requests that map to no query
        // are skipped.
        List<QueryInstance> queryInstances = mapToQueryInstances(context, requests);
        // At least one request must be passed: requests[0] supplies the execution context and
        // retrieval settings for executing every instance.
        List<DataSet> dataSets = executeQueries(context, requests[0], queryInstances);
        DataSet ds = new DataSet();
        for (DataSet dataSet : dataSets) {
            // Every table is shaped with the first request, so when 1200 identifiers arrive as
            // three chunked requests, all three tables follow the first chunk's settings.
            InternalDataTable dataTable = new ResultCreator(core).getResult(context, requests[0], dataSet);
            ds.addTable(dataTable);
        }
        return ds;
    }

    /**
     * Legacy mapping path: it uses the request's own parsed query and copies the retrieval schema,
     * result type, count flag and security-restriction flag onto the mapper request.
     */
    private QueryInstance doOldQueryHandling(IContext context, InternalOqlGetRequest request) {
        QueryMapperRequest queryMapperRequest = new QueryMapperRequest(
            context, core, connectionBus.getDataStore().getMapper(),
            connectionBus.getQueryParser(), request, request.getQuery()
        );
        queryMapperRequest.setRetrievalSchema(request.getRetrievalSchema());
        queryMapperRequest.setResultType(request.getResultType());
        queryMapperRequest.setShouldRetrieveCount(request.shouldRetrieveCount());
        queryMapperRequest.setDoNotRestrictResultsBySecurity(request.doNotRestrictResultsBySecurity());

        return QueryMapper.getQueryInstances(queryMapperRequest);
    }

    /**
     * Map request to query instances
     */
    private List<QueryInstance> mapToQueryInstances(IContext context, InternalOqlGetRequest[] requests) {
        List<QueryInstance> queryInstances = new ArrayList<>();
        for (InternalOqlGetRequest request : requests) {
            QueryInstance queryInstance;

            if (connectionBus.useNewQueryHandler()) {
                // The session time zone is preferred and UTC is the fallback; the converter uses
                // it to translate the legacy query.
                TimeZone tz = context.getSession().getTimeZone() != null ? context.getSession().getTimeZone() : TimeZone.getTimeZone("UTC");

                Set<String> userRoles = JavaConverters.asScalaSetConverter(context.getSession().getUserRolesNames()).asScala().toSet();

                // Sudo contexts pass no role set (Option.empty), while all other contexts pass the
                // session's role names to the handler.
                Option<Set<String>> userRolesOption =
                    context.isSudo() ? Option.empty() : new Some<>(userRoles);
                Converter fromLegacyConverter = new Converter(tz);

                Either<QueryType, QueryDef> newQueryHandlerResult =
                    queryHandler.handle(request, fromLegacyConverter, userRolesOption);

                // Right carries a query definition the handler could build; Left carries the query
                // type it could not handle.
                if (newQueryHandlerResult.isRight()) {
                    newQueryHandlerLogNode.info("Handle query with new query handler: " + request.getQuery());

                    // The cast expects the handled query definition to hold a logical Select plan.
                    Select resultQuery = (Select) newQueryHandlerResult.right().get().query();

                    if (newQueryHandlerLogNode.isTraceEnabled()) {
                        newQueryHandlerLogNode.trace("Output of new query handler: " + resultQuery);
                    }

                    // The handler's Select is converted back into a legacy SelectQuery so that
                    // NewQueryMapper can build the query instance from it.
                    SelectQuery toLegacyQuery = Converter$.MODULE$.convert(resultQuery, connectionBus.getDomainModelUtil());

                    NewQueryMapperRequest queryMapperRequest = new NewQueryMapperRequest(
                        context, core, connectionBus.getDataStore().getMapper(),
                        connectionBus.getQueryParser(), request, toLegacyQuery
                    );
                    queryMapperRequest.setRetrievalSchema(request.getRetrievalSchema());
                    queryMapperRequest.setResultType(request.getResultType());
                    queryMapperRequest.setShouldRetrieveCount(request.shouldRetrieveCount());

                    queryInstance = NewQueryMapper.getQueryInstances(queryMapperRequest);
                }
                else {
                    QueryType queryType = newQueryHandlerResult.left().get();

                    // Only the Complex type falls back to legacy mapping; any other Left type
                    // leaves the instance null, so the request is skipped below.
                    if (QueryType.Complex$.MODULE$.equals(queryType)) {
                        queryInstance = doOldQueryHandling(context, request);
                    }
                    else {
                        queryInstance = null;
                    }
                }
            }
            else {
                queryInstance = doOldQueryHandling(context, request);
            }

            if (queryInstance != null) {
                // A timeout of 0 leaves the mapped queries' timeouts as the mapper set them.
                if (request.getQueryTimeout() != 0) {
                    setQueryTimeout(queryInstance, request.getQueryTimeout());
                }
                // Attaching the request lets later stages reach the request this instance came
                // from.
                queryInstance.setOriginalRequest(request);

                if (logger.isTraceEnabled()) {
                    logger.trace("Mapped query: " + queryInstance);
                }

                queryInstances.add(queryInstance);
            }
            else {
                if (logger.isTraceEnabled()) {
                    logger.trace("Query not mapped: " + request);
                }
            }
        }
        return queryInstances;
    }

    /**
     * Applies the timeout to the main query, the count query and every non-null aggregate query,
     * then recurses into each dependent instance, so the whole tree shares one timeout.
     */
    private void setQueryTimeout(QueryInstance queryInstance, int timeout) {
        queryInstance.getQuery().setExecutionTimeout(timeout);
        if (queryInstance.getCountQuery() != null) {
            queryInstance.getCountQuery().setExecutionTimeout(timeout);
        }
        if (queryInstance.getAggregateRowQueries() != null) {
            for (SelectQuery aggregateQuery : queryInstance.getAggregateRowQueries()) {
                if (aggregateQuery != null) {
                    aggregateQuery.setExecutionTimeout(timeout);
                }
            }
        }
        if (queryInstance.getDependentQueries() != null) {
            for (QueryInstance dependentQueryInstance : queryInstance.getDependentQueries()) {
                setQueryTimeout(dependentQueryInstance, timeout);
            }
        }
    }

    /**
     * Runs the instances one after another and returns their data sets in the same order as the
     * instances.
     */
    private List<DataSet> executeQueries(IContext context, InternalGetRequest originalRequest, List<QueryInstance> queryInstances) throws ConnectionBusException {
        List<DataSet> results = new ArrayList<>(queryInstances.size());
        for (QueryInstance queryInstance : queryInstances) {
            results.add(executeQueries(context, originalRequest, queryInstance));
        }
        return results;
    }

    /**
     * Executes the queries
     */
    private DataSet executeQueries(IContext context, InternalGetRequest originalRequest, QueryInstance mappedQueryInstance) throws ConnectionBusException {
        // Both stay null when the instance has no count or aggregate queries, and the matching
        // handler step is then skipped.
        Future<DataSet> totalCountResultFuture = null;
        List<Future<DataSet>> aggregateResultFutures = null;

        // A new executor is created for each instance; count and aggregate tasks are submitted
        // before the main query so they can run alongside it, and dependent retrieval receives the
        // same executor.
        LimitedExecutor executor = new LimitedExecutor(connectionBus, originalRequest.getExecutionContext());
        // Execute count query
        if (mappedQueryInstance.getCountQuery() != null) {
            totalCountResultFuture = executor.addTask(mappedQueryInstance.getCountQuery());
        }
        //Execute aggregate queries
        if (mappedQueryInstance.getAggregateRowQueries() != null) {
            aggregateResultFutures = new ArrayList<>();
            for (SelectQuery aggregateQuery : mappedQueryInstance.getAggregateRowQueries()) {
                Future<DataSet> resultFuture;
                if (aggregateQuery != null) {
                    resultFuture = executor.addTask(aggregateQuery);
                }
                else {
                    // A null placeholder keeps each future aligned with the aggregate row
                    // definition at the same position; handleAggregateResult still adds an empty
                    // row for it.
                    resultFuture = null;
                }
                aggregateResultFutures.add(resultFuture);
            }
        }

        // Execute main query
        SelectQuery query = mappedQueryInstance.getQuery();
        JdbcRequestData jrd = new JdbcRequestData(query);
        // The main query runs synchronously on the calling thread.
        DataSet result = connectionBus.getDataStore().retrieve(originalRequest.getExecutionContext(), jrd);

        // A null data set, a null table list or an empty table list all raise a runtime exception
        // naming the query.
        if (result == null || result.getTables() == null || result.getTables().size() == 0) {
            throw new ConnectionBusRuntimeException("There's no result after executing query '" + query.toString() + "'.");
        }
        // The first table is the one that receives dependent data, the total row count and the
        // aggregate rows.
        InternalDataTable mainTable = result.getTables().get(0);

        // Execute queries from dependent associations
        DependentDataRetriever.executeQueries(context, connectionBus, logger, executor, originalRequest, result, mappedQueryInstance, mainTable);

        // The futures are awaited only after dependent retrieval finishes, so aggregate rows are
        // added after the dependent data.
        if (totalCountResultFuture != null) {
            handleTotalCountResult(context, totalCountResultFuture, mainTable);
        }
        if (aggregateResultFutures != null) {
            handleAggregateResult(context, originalRequest, aggregateResultFutures, mainTable);
        }

        return result;
    }

    /**
     * Handles the total count result
     */
    private void handleTotalCountResult(IContext context, Future<DataSet> totalCountResultFuture, InternalDataTable mainTable) {
        // Blocks until the count task finishes; any failure, including interruption, is rethrown
        // as a runtime exception. The count is read from column 0 of the first row as a Number and
        // stored as a long.
        DataSet result;
        try {
            result = totalCountResultFuture.get();
        }
        catch (Exception e) {
            throw new ConnectionBusRuntimeException("Error on retrieving result count of query.", e);
        }
        InternalDataTable countTable = result.getTables().get(0);
        if (countTable.getRowCount() == 0) {
            throw new ConnectionBusRuntimeException("Error on retrieving result count of query.");
        }
        InternalDataRow countRow = countTable.getRows().get(0);
        long totalCount = ((Number) countRow.getValue(context, 0)).longValue();
        mainTable.setTotalRowCount(totalCount);
    }

    /**
     * Handles the aggregate row results
     */
    private static void handleAggregateResult(IContext context, InternalGetRequest originalRequest, List<Future<DataSet>> aggregateFutures, InternalDataTable mainTable) throws ConnectionBusException {
        // currRowIndex pairs the n-th future with the n-th aggregate row definition; each future
        // appends exactly one row to the main table.
        int currRowIndex = 0;
        InternalDataTableSchema mainTableSchema = mainTable.getSchema();
        List<Map<String, String>> aggregateRowDefinitions = originalRequest.getRetrievalSchema().getAggregateRowDefinitions();
        for (Future<DataSet> future : aggregateFutures) {
            InternalDataRow mainRow = mainTable.createRow();
            if (future != null) {
                DataSet aggregateResult;
                try {
                    aggregateResult = future.get();
                }
                catch (Exception e) {
                    throw new ConnectionBusRuntimeException("Error on retrieving aggregate results.", e);
                }
                InternalDataTable aggregateTable = aggregateResult.getTables().get(0);
                if (aggregateTable.getRowCount() == 0) {
                    throw new ConnectionBusRuntimeException("Error on retrieving aggregate results.");
                }
                InternalDataRow currentAggregateValuesRow = aggregateTable.getRows().get(0);
                Map<String, String> currentAggregateRowDefinitions = aggregateRowDefinitions.get(currRowIndex);
                int currColIndex = 0;
                // Values are matched by position: the n-th alias in the map's iteration order
                // takes column n of the aggregate row, so that order must match the aggregate
                // query's columns.
                for (String aggregateColAlias : currentAggregateRowDefinitions.keySet()) {
                    int colIndex;
                    // An alias without '/' writes into the existing main-table column of that
                    // name; an alias such as "a/b" adds a new column to the schema first.
                    if (aggregateColAlias.indexOf('/') == -1) {
                        colIndex = mainTableSchema.getColumnIndex(aggregateColAlias);
                    }
                    else {
                        colIndex = mainTable.getSchema().addColumn(aggregateColAlias).getIndex();
                    }

                    mainRow.setValue(colIndex, currentAggregateValuesRow.getValue(context, currColIndex));
                    currColIndex++;
                }
                // Only rows filled from a result are marked security-set; rows for null futures
                // are added empty and unmarked.
                mainRow.setSecuritySet(true);
            }

            mainTable.addRow(mainRow);
            currRowIndex++;
        }
    }

}

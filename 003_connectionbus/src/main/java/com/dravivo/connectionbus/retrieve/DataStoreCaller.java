/*
 * Turns OQL get requests into executed queries and a DataSet of result tables. getResult maps each
 * request to a QueryInstance, either through the new query handler with a fallback to the old
 * mapper or through the old mapper alone. In both cases a QueryResultEvaluator is handed both
 * paths for the same request. Each instance runs its main query directly and its count and
 * aggregate-row queries through a LimitedExecutor. Dependent queries run next, and the count and
 * aggregate results are then written into the first result table. ResultCreator converts each
 * DataSet into one table of the returned DataSet, using the first request for all of them.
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
import com.dravivo.connectionbus.retrieve.newquery.QueryResultEvaluator;
import com.dravivo.connectionbus.retrieve.newquery.QueryResultEvaluator$;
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

public class DataStoreCaller {

  private final ILogNode logger;
  private final ILogNode newQueryHandlerLogNode;
  private final ConnectionBusImpl connectionBus;
  private final ICore core;
  private final QueryHandler queryHandler;
  /**
   * Built once per caller and shared by every request it maps.
   */
  private final QueryResultEvaluator queryResultEvaluator;

  /**
   * The handler's fifth constructor argument is the Scala default value for that parameter.
   */
  public DataStoreCaller(ConnectionBusImpl connectionBus) {
    this.connectionBus = connectionBus;
    this.core = connectionBus.getCore();
    this.logger = core.getLogger("ConnectionBus_Mapping");
    this.newQueryHandlerLogNode = core.getLogger("DataStorage_QueryHandling");
    this.queryResultEvaluator = QueryResultEvaluator$.MODULE$.apply(newQueryHandlerLogNode);
    this.queryHandler = new QueryHandler(
      connectionBus.getQueryModelEnricher(),
      connectionBus.getDependentQueriesGenerator(),
      connectionBus.getAccessRulesHandler(),
      connectionBus.getQueryParser(),
      QueryHandler.$lessinit$greater$default$5()
    );
  }

  /**
   * requests must hold at least one entry, because requests[0] supplies the execution context,
   * retrieval schema and result settings for every query and every result table. One table is
   * added per mapped request, and requests that cannot be mapped add none.
   */
  public DataSet getResult(IContext context, InternalOqlGetRequest... requests) throws ConnectionBusException {
    // Rewrite Oql to SelectQuery
    List<QueryInstance> queryInstances = mapToQueryInstances(context, requests);

    // Actually retrieve the result
    List<DataSet> dataSets = executeQueries(context, requests[0], queryInstances);

    DataSet result = new DataSet();

    for (DataSet dataSet : dataSets) {
      // Convert the data set to a result table
      InternalDataTable resultTable = new ResultCreator(core).getResult(context, requests[0], dataSet);
      result.addTable(resultTable);
    }

    return result;
  }

  /**
   * Legacy mapping path. It builds a mapper request from the OQL query plus the request's schema,
   * result type, count flag and security flag, and QueryMapper produces the QueryInstance from it.
   */
  private QueryInstance doOldQueryHandling(IContext context, InternalOqlGetRequest request) {
    QueryMapperRequest mapperRequest = new QueryMapperRequest(context, core, connectionBus.getDataStore().getMapper(),
                                                              connectionBus.getQueryParser(),
                                                              request,
                                                              request.getQuery());

    mapperRequest.setRetrievalSchema(request.getRetrievalSchema());
    mapperRequest.setResultType(request.getResultType());
    mapperRequest.setShouldRetrieveCount(request.shouldRetrieveCount());
    mapperRequest.setDoNotRestrictResultsBySecurity(request.doNotRestrictResultsBySecurity());

    return QueryMapper.getQueryInstances(mapperRequest);
  }

  /**
   * @param context The context in which this object is requested
   * @param request The oql request that is being processed to a query request
   * @return Returns an either, either right with a QueryInstance if the query could be fully converted
   * or left with a QueryType in case it could not be converted
   */
  private Either<QueryType, QueryInstance> doNewQueryHandling(IContext context, InternalOqlGetRequest request) {
    // Falls back to UTC when the session has no time zone.
    final TimeZone contextTimeZone = context.getSession().getTimeZone() != null
      ? context.getSession().getTimeZone()
      : TimeZone.getTimeZone("UTC");
    final Set<String> userRoles = JavaConverters.asScalaSetConverter(context.getSession().getUserRolesNames()).asScala().toSet();
    // A sudo context passes no roles as an empty Option, while any other context passes the
    // session's role names.
    final Option<Set<String>> roles =
      context.isSudo()
        ? Option.<Set<String>>empty()
        : new Some<Set<String>>(userRoles);
    // Only a Right result is turned into a QueryInstance; a Left QueryType passes through
    // unchanged.
    return queryHandler
      .handle(request, new Converter(contextTimeZone), roles)
      .map((QueryDef queryDef) -> {
        newQueryHandlerLogNode.info("Handle query with new query handler: " + request.getQuery());
        Select newS = (Select) queryDef.query();
        if (newQueryHandlerLogNode.isTraceEnabled())
          newQueryHandlerLogNode.trace("Output of new query handler: " + newS);
        // The handler's logical Select is converted back to the legacy SelectQuery form, so the
        // same mapper and executor can run it.
        SelectQuery query = Converter$.MODULE$.convert(newS, connectionBus.getDomainModelUtil());
        NewQueryMapperRequest mapperRequest = new NewQueryMapperRequest(context, core, connectionBus.getDataStore().getMapper(),
          connectionBus.getQueryParser(),
          request,
          query);
        mapperRequest.setRetrievalSchema(request.getRetrievalSchema());
        mapperRequest.setResultType(request.getResultType());
        mapperRequest.setShouldRetrieveCount(request.shouldRetrieveCount());
        return NewQueryMapper.getQueryInstances(mapperRequest);
      });
  }

  private List<QueryInstance> mapToQueryInstances(
    IContext context,
    InternalOqlGetRequest[] requests) {

    List<QueryInstance> res = new ArrayList<>();

    for (InternalOqlGetRequest request : requests) {
      // Separate copy of the request, used for the evaluation of the query results
      InternalOqlGetRequest copyRequest = new InternalOqlGetRequest();
      copyRequest.setQuery(request.getQuery().clone());
      InternalOqlGetRequest.copy(request, copyRequest);

      final QueryInstance queryInstance;
      // In both branches the evaluator receives both handlers' results: the active one already
      // computed, and the other as a deferred call on the copy. Only the active handler's result
      // is used for execution.
      if (connectionBus.useNewQueryHandler()) {

        final Either<QueryType, QueryInstance> newQueryHandlerResult = doNewQueryHandling(context, request);
        queryResultEvaluator.evaluateQueryResult(
          copyRequest,
          () -> doOldQueryHandling(context, copyRequest),
          () -> newQueryHandlerResult
        );
        // A Complex result falls back to the old mapper on the original request. Any other Left
        // leaves queryInstance null, and that request is then left out of the result list.
        if (newQueryHandlerResult.isRight()) {
          queryInstance = newQueryHandlerResult.right().get();
        } else if (((Object) QueryType.Complex$.MODULE$).equals(newQueryHandlerResult.left().get())) {
          // 'unsupported' query, fall back to old querying
          queryInstance = doOldQueryHandling(context, request);
        } else {
          queryInstance = null;
        }
      } else {
        final QueryInstance oldQueryHandlerResult = doOldQueryHandling(context, request);
        queryInstance = oldQueryHandlerResult;
        queryResultEvaluator.evaluateQueryResult(
          copyRequest,
          () -> oldQueryHandlerResult,
          () -> doNewQueryHandling(context, copyRequest)
        );
      }


      if (queryInstance != null) {
        // A timeout of 0 leaves every query's own execution timeout unchanged.
        if (request.getQueryTimeout() != 0) {
          setQueryTimeout(queryInstance, request.getQueryTimeout());
        }
        queryInstance.setOriginalRequest(request);
        if (this.logger.isTraceEnabled()) {
          this.logger.trace("Mapped query: " + queryInstance);
        }
        res.add(queryInstance);
      } else if(this.logger.isTraceEnabled()) {
        this.logger.trace("Query not mapped: " + request);
      }
    }

    return res;
  }

  /**
   * Applies the timeout to the main query, the count query and the non-null aggregate-row queries.
   * It then recurses through the dependent query instances, so the whole tree shares one limit.
   */
  private void setQueryTimeout(QueryInstance queryInstance, int timeout) {
    queryInstance.getQuery().setExecutionTimeout(timeout);
    if (queryInstance.getCountQuery() != null) {
      queryInstance.getCountQuery().setExecutionTimeout(timeout);
    }
    if (queryInstance.getAggregateRowQueries() != null){
      for (SelectQuery aggregateRowQuery : queryInstance.getAggregateRowQueries()){
        if (aggregateRowQuery != null) {
          aggregateRowQuery.setExecutionTimeout(timeout);
        }
      }
    }
    if (queryInstance.getDependentQueries() != null) {
      for (QueryInstance dependentQuery : queryInstance.getDependentQueries()) {
        setQueryTimeout(dependentQuery, timeout);
      }
    }
  }

  /**
   * Runs the instances one after another and keeps the data sets in the same order as the
   * instances.
   */
  private List<DataSet> executeQueries(IContext context, InternalGetRequest request, List<QueryInstance> queries) throws ConnectionBusException  {
    List<DataSet> resultDataSets = new ArrayList<>(queries.size());

    for (QueryInstance queryInstance : queries) {
      resultDataSets.add(executeQueries(context, request, queryInstance));
    }

    return resultDataSets;
  }

  private DataSet executeQueries(IContext context, InternalGetRequest request, QueryInstance queryInstance) throws ConnectionBusException  {
    Future<DataSet> countFuture = null;
    List<Future<DataSet>> aggregateRowFutures = null;

    // A new executor is created per instance. The count and aggregate-row queries are added to it
    // before the main query runs, and the same executor is handed on to dependent query retrieval.
    LimitedExecutor queriesExecutor = new LimitedExecutor(connectionBus, request.getExecutionContext());

    // Add the optional queries to the executor
    if (queryInstance.getCountQuery() != null) {
      countFuture = queriesExecutor.addTask(queryInstance.getCountQuery());
    }
    if (queryInstance.getAggregateRowQueries() != null) {
      aggregateRowFutures = new ArrayList<>();
      // A null query keeps a null future in its slot, so positions stay aligned with the retrieval
      // schema's aggregate row definitions.
      for (SelectQuery aggregateRowQuery : queryInstance.getAggregateRowQueries()) {
        final Future<DataSet> aggregateRowFuture;
        if (aggregateRowQuery != null) {
          aggregateRowFuture = queriesExecutor.addTask(aggregateRowQuery);
        } else {
          aggregateRowFuture = null;
        }
        aggregateRowFutures.add(aggregateRowFuture);
      }
    }

    // Execute the main query
    final SelectQuery selectQuery = queryInstance.getQuery();
    JdbcRequestData jdbcRequestData = new JdbcRequestData(selectQuery);
    // The main query runs on the calling thread. Its first table becomes the table into which
    // count, aggregate and dependent results are written.
    DataSet dataSet = connectionBus.getDataStore().retrieve(request.getExecutionContext(), jdbcRequestData);

    if (dataSet == null || dataSet.getTables() == null || dataSet.getTables().size() == 0) {
      throw new ConnectionBusRuntimeException("There's no result after executing query '" + selectQuery.toString() + "'.");
    }

    InternalDataTable resultQueryTable = dataSet.getTables().get(0);

    // Execute the dependent queries
    DependentDataRetriever.executeQueries(context, connectionBus, logger, queriesExecutor, request, dataSet, queryInstance, resultQueryTable);

    // The futures are waited on only after the main and dependent queries have finished.
    if (countFuture != null) {
      handleTotalCountResult(context, countFuture, resultQueryTable);
    }
    if (aggregateRowFutures != null) {
      handleAggregateResult(context, request, aggregateRowFutures, resultQueryTable);
    }

    return dataSet;
  }

  /**
   * Blocks until the count query finishes and reads the first column of its first row as a Number,
   * which becomes the table's total row count. An execution failure or an empty result throws.
   */
  private void handleTotalCountResult(IContext context, Future<DataSet> totalCountFuture, InternalDataTable resultQueryTable) {
    DataSet dataSet;
    try {
      dataSet = totalCountFuture.get();
    } catch (Exception e) {
      throw new ConnectionBusRuntimeException("Error on retrieving result count of query.", e);
    }

    InternalDataTable countResultTable = dataSet.getTables().get(0);
    if (countResultTable.getRowCount() == 0) {
      throw new ConnectionBusRuntimeException("Error on retrieving result count of query.");
    }

    InternalDataRow countResultRow = countResultTable.getRows().get(0);
    long count = ((Number) countResultRow.getValue(context, 0)).longValue();

    resultQueryTable.setTotalRowCount(count);
  }

  /**
   * Appends one row to the result table per future, in order, and counter indexes the matching
   * aggregate row definition. A null future still appends an empty row. Each definition's keys are
   * walked in the map's iteration order, and subCounter reads the source column at the same
   * position, so that order must match the aggregate query's select list.
   */
  private static void handleAggregateResult(IContext context, InternalGetRequest request,
                                            List<Future<DataSet>> aggregateRowFutures,
                                            InternalDataTable resultQueryTable) throws ConnectionBusException {

    int counter = 0;
    InternalDataTableSchema dataTableSchema = resultQueryTable.getSchema();
    List<Map<String, String>> aggregateRowDefinitions = request.getRetrievalSchema().getAggregateRowDefinitions();
    for (Future<DataSet> future : aggregateRowFutures) {
      InternalDataRow destinationRow = resultQueryTable.createRow();
      if (future != null) {
        DataSet dataSet;
        try {
          dataSet = future.get();
        } catch (Exception e) {
          throw new ConnectionBusRuntimeException("Error on retrieving aggregate results.", e);
        }
        InternalDataTable dataTable = dataSet.getTables().get(0);
        if (dataTable.getRowCount() == 0) {
          throw new ConnectionBusRuntimeException("Error on retrieving aggregate results.");
        }
        InternalDataRow sourceRow = dataTable.getRows().get(0);

        // map retrieval schema and value
        int subCounter = 0;
        Map<String, String> aggregateRowDefinition = aggregateRowDefinitions.get(counter);
        for (String columnNameByAlias : aggregateRowDefinition.keySet()) {
          // Keys containing '/' get a new column added to the schema, while plain keys must name
          // an existing column. For a definition with keys Amount and Order/Total, Amount takes
          // source column 0 at its existing index and Order/Total takes source column 1 in a newly
          // added column.
          int columnIndex = columnNameByAlias.indexOf('/');
          final int index;
          if (columnIndex == -1) {
            index = dataTableSchema.getColumnIndex(columnNameByAlias);
          } else {
            index = resultQueryTable.getSchema().addColumn(columnNameByAlias).getIndex();
          }

          destinationRow.setValue(index, sourceRow.getValue(context, subCounter));

          subCounter++;
        }

        // Only rows filled from a result are flagged as security-set; rows for null futures are
        // added without the flag.
        destinationRow.setSecuritySet(true);
      }
      resultQueryTable.addRow(destinationRow);

      counter++;
    }
  }

}

/*
 * Produces at most one result table for a get request. Identifier requests with more than 500
 * identifiers are split into chunks of at most 500, each chunk is converted to an OQL request, and
 * all chunks run in one DataStoreCaller call, with the resulting rows merged into the first table.
 * Other requests are converted with getSuitableRequest. When conversion yields a different
 * request, the schema's sort, offset, limit and distinct settings are copied onto its query before
 * it runs. An empty result becomes Option.empty.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.interfaces.requests.types.IOqlGetRequest;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.requests.InternalIdentifierGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalOqlGetRequest;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.List;

import scala.Option;
import scala.Some;

/**
 * This class is responsible for getting a result for a get request
 */
public class GetRequestHandler {

    /**
     * Serves both as the identifier count that triggers splitting and as the chunk size.
     */
    private static final int MAX_IDS = 500;

    private final ILogNode logger;

    private final DataStoreCaller dataStoreCaller;

    private final ConnectionBusImpl connectionBus;

    /**
     * Constructor given the connectionBus
     *
     * @param connectionBus the connection bus
     */
    public GetRequestHandler(ConnectionBusImpl connectionBus) {
        this.connectionBus = connectionBus;
        this.dataStoreCaller = new DataStoreCaller(connectionBus);
        this.logger = connectionBus.getCore().getLogger("ConnectionBus_Retrieve");
    }

    /**
     * Perform the complete Get request
     *
     * @param context        the context
     * @param originalRequest the get request
     * @return the result of the request
     */
    public Option<DataTable> doRequest(IContext context, InternalGetRequest originalRequest)
            throws ConnectionBusException {

        if (originalRequest instanceof InternalIdentifierGetRequest) {
            InternalIdentifierGetRequest mobjectRequest = (InternalIdentifierGetRequest) originalRequest;
            // Exactly 500 identifiers still take the single-request path; 501 or more are split.
            if (mobjectRequest.getIdentifiers().size() > MAX_IDS) {
                return doIdendifierRequestWithGreatAmount(context, mobjectRequest);
            }
        }

        InternalOqlGetRequest requestToDoAsOgr = originalRequest.getSuitableRequest(context);
        // DataStoreCaller reads the execution context from the request it executes, so the
        // converted request must carry the original's context.
        requestToDoAsOgr.setExecutionContext(originalRequest.getExecutionContext());

        // Copying is skipped when conversion returned the same request, whose query already
        // reflects its schema.
        if (!requestToDoAsOgr.equals(originalRequest)) {
            copyUnparsableRequestItems(requestToDoAsOgr, requestToDoAsOgr.getQuery());
        }

        // Logs both the incoming and the converted request, but only when a query context is
        // defined and debug logging is on.
        if (originalRequest.getExecutionContext().queryContext().isDefined() && logger.isDebugEnabled()) {
            logger.debug(
                    "Incoming query of type " + originalRequest.createLogLine());
            logger.debug(
                    requestToDoAsOgr.createLogLine());
        }

        DataSet dataSetResult = dataStoreCaller.getResult(context, requestToDoAsOgr);

        // A single request maps to at most one table; the result is empty when the request mapped
        // to no query.
        return dataSetResult.getTables().isEmpty() ? Option.empty() : new Some<>(dataSetResult.getTables().get(0));
    }

    private Option<DataTable> doIdendifierRequestWithGreatAmount(IContext context, InternalIdentifierGetRequest originalRequest) throws ConnectionBusException {
        List<String> ids = originalRequest.getIdentifiers();
        ArrayList<InternalOqlGetRequest> requestsToDoAsOgr = new ArrayList<>();

        int to;
        // With 1200 identifiers the loop builds chunks [0,500), [500,1000) and [1000,1200); the
        // last one is clamped to the list size.
        int howLongToDo = originalRequest.getIdentifiers().size();
        for (int from = 0; from < howLongToDo; from += MAX_IDS) {
            to = from + MAX_IDS;
            if (to > howLongToDo) {
                to = howLongToDo;
            }

            InternalIdentifierGetRequest newRequest = connectionBus.createIdentifierGetRequest();
            // Each chunk request takes the original request's settings, then receives only its own
            // slice of identifiers.
            InternalGetRequest.copy(originalRequest, newRequest);
            newRequest.addIdentifiers(ids.subList(from, to));

            requestsToDoAsOgr.add(newRequest.getSuitableRequest(context));
        }

        DataSet dataSet = dataStoreCaller.getResult(context, requestsToDoAsOgr.toArray(new InternalOqlGetRequest[requestsToDoAsOgr.size()]));
        List<InternalDataTable> dataTables = dataSet.getTables();
        // Later tables' rows are appended to the first table, which is returned; chunks that
        // mapped to no query add no table.
        if (dataTables != null && dataTables.size() > 0) {
            InternalDataTable resultDataTable = dataTables.get(0);
            for (int i = 1; i < dataTables.size(); i++) {
                resultDataTable.addRows(dataTables.get(i));
            }
            return new Some<>(resultDataTable);
        }
        else {
            return Option.empty();
        }
    }

    /**
     * Copies items from a request that could not be resolved into a query
     */
    private void copyUnparsableRequestItems(InternalOqlGetRequest requestToDoAsOgr, SelectQuery query) {
        // Order, limit and distinct are each applied only where the query has not already set
        // them.
        copyOrderByItems(requestToDoAsOgr, query);
        copyLimitItems(requestToDoAsOgr, query);
        copyDistinct(requestToDoAsOgr, query);
    }

    /**
     * Checks if the original request should be DISTINCT and if so sets the DISTINCT flag in the query
     */
    private void copyDistinct(InternalOqlGetRequest requestToDoAsOgr, SelectQuery query) {
        InternalRetrievalSchema schema = requestToDoAsOgr.getRetrievalSchema();
        if (schema != null) {
            // This can only turn DISTINCT on; a query that is already distinct stays distinct.
            if (schema.isDistinct()) {
                query.setDistinct(true);
            }
        }
    }

    /**
     * Copies offset and limit
     */
    private void copyLimitItems(IOqlGetRequest request, SelectQuery query) {
        IRetrievalSchema retrievalSchema = request.getRetrievalSchema();
        if (retrievalSchema != null) {
            // Zero is treated as unset: a query limit of 0 with a schema amount of 20 becomes 20,
            // while a non-zero query value is kept.
            if (query.getOffset() == 0) {
                query.setOffset(retrievalSchema.getOffset());
            }
            if (query.getLimit() == 0) {
                query.setLimit(retrievalSchema.getAmount());
            }
        }
    }

    /**
     * Copies unparsed orderby items in the original request to the query
     */
    private void copyOrderByItems(IOqlGetRequest request, SelectQuery query) {
        IRetrievalSchema retrievalSchema = request.getRetrievalSchema();
        if (retrievalSchema != null) {
            List<ISortExpression> schemaOrderByTerms = retrievalSchema.getSortExpressions();
            if (schemaOrderByTerms.size() > 0) {
                // if null, then create a new object
                if (query.getOrderByTerms() == null) {
                    query.setOrderByTerms(new OrderByTerms());
                }
                // if none set, then set all terms from schema expressions
                OrderByTerms orderByTerms = query.getOrderByTerms();
                // Schema sort expressions are used only when the query has no order terms;
                // otherwise the query's terms are kept unchanged, with no merging.
                if (orderByTerms.size() == 0) {
                    for (ISortExpression sortExpression : schemaOrderByTerms) {
                        SelectorLocation location = new SelectorLocation(sortExpression.getMemberName());
                        OrderByTerm term = new OrderByTerm(location);
                        // Any direction other than ASC becomes DESCENDING.
                        term.setDirection(sortExpression.getDirection() == ISortExpression.SortDirection.ASC ?
                                OrderByTerm.OrderByType.ASCENDING : OrderByTerm.OrderByType.DESCENDING);
                        orderByTerms.addTerm(term);
                    }
                }
            }
        }
    }

}

/*
 * Turns a generic get request into an OQL request and runs it against the data store, returning
 * the resulting data set. Identifier requests with more than MAX_IDS identifiers are split into
 * batches, each converted to its own OQL request, sent together in one call, and their result
 * tables merged into one. When conversion produces a different request object, the sort,
 * offset/limit and distinct settings of the converted request's retrieval schema are copied onto
 * its query, but only where the query leaves them unset. On DB2 stores, sort keys on associated
 * attributes are dropped with a warning.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.connections.jdbc.DBMSType;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.DataTable;
import com.dravivo.connectionbus.interfaces.requests.types.IOQLGetRequest;
import com.dravivo.connectionbus.retrieve.query.oql.LocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.requests.IdentifierGetRequest;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class GetRequestHandler {

	private final LocationSplitter splitter = new LocationSplitter();
	private final DataStoreCaller dataStoreCaller;
	private final ConnectionBusImpl connectionBus;
	private final ILogNode logger;
	/**
	 * Read once at construction from the data store configuration; it decides whether
	 * associated-attribute sort keys are skipped in copyOrderByItems.
	 */
	private final boolean isDB2;

	public GetRequestHandler(ConnectionBusImpl connectionBus) {
		this.connectionBus = connectionBus;
		this.dataStoreCaller = new DataStoreCaller(connectionBus);
		this.logger = connectionBus.getComponent().core().getLogger("ConnectionBus_Retrieve");
		this.isDB2 = DBMSType.DB2 == connectionBus.getDataStore().getConfiguration().dbmsType();
	}

	public IDataSet doRequest(IContext context, IGetRequest someRequest) throws ConnectionBusException {
		IdentifierGetRequest idRequest;
		if (someRequest instanceof IdentifierGetRequest) {
			idRequest = (IdentifierGetRequest) someRequest;
			// Only counts strictly above MAX_IDS are batched; a request with exactly 500
			// identifiers takes the normal single-request path.
			if (idRequest.getIdentifiers().size() > MAX_IDS) {
				return doIdendifierRequestWithGreatAmount(context, idRequest);
			}
		}

		// Any IGetRequest implementation other than GetRequest makes this cast throw
		// ClassCastException.
		GetRequest ourRequest = (GetRequest) someRequest; // should always succeed!
		IOQLGetRequest oqlRequest = ourRequest.getSuitableRequest(context);
		oqlRequest.setExecutionContext(someRequest.getExecutionContext());

		// Schema items are copied only when conversion returned a different object than the
		// incoming request.
		if (!oqlRequest.equals(someRequest)) {
			copyUnparsableRequestItems(oqlRequest, oqlRequest.getQuery());
		}

		return dataStoreCaller.getResult(context, oqlRequest);
	}

	private IDataSet doIdendifierRequestWithGreatAmount(IContext context, IdentifierGetRequest r) throws ConnectionBusException {
		List identifiers = r.getIdentifiers();
		List<IOQLGetRequest> requests = new ArrayList<>();
		DataTable table;
		DataSet result = new DataSet();

		int identifierCount = r.getIdentifiers().size();
		// Example: 1234 identifiers give slices [0,500), [500,1000) and [1000,1234), so three
		// batch requests, the last one clamped by the check below.
		for (int i = 0; i < identifierCount; i += MAX_IDS) {
			int end = i + MAX_IDS;
			if (end > identifierCount)
				end = identifierCount;

			IdentifierGetRequest idRequest = (IdentifierGetRequest) connectionBus.createIdentifierGetRequest();
			// The original request's settings are copied first so every batch shares them; only
			// its identifier slice differs.
			GetRequest.copy(r, idRequest);
			idRequest.addIdentifiers(identifiers.subList(i, end));
			requests.add(idRequest.getSuitableRequest(context));
		}
		IDataSet dataSet = (IDataSet) dataStoreCaller.getResult(context, requests.toArray(new IOQLGetRequest[requests.size()]));

		List tables = dataSet.getTables();
		// The first table becomes the result table and the rows of every later table are appended
		// to it, so that first table object is modified; with no tables an empty data set is
		// returned.
		if (tables != null && tables.size() > 0) {
			table = (DataTable) tables.get(0);
			result.addTable(table);
			for (int i = 1; i < tables.size(); i++) {
				table.addRows((DataTable) tables.get(i));
			}
		}

		return result;
	}

	private void copyUnparsableRequestItems(IOQLGetRequest request, SelectQuery query) {
		//If there are any items on the generic request we can't turn into language constructs, like a
		//orderby or limit, we move it here.
		copyOrderByItems(request, query);
		copyLimitItems(request, query);
		copyDistinct(request, query);
	}

	private void copyDistinct(IOQLGetRequest request, SelectQuery query) {
		IRetrievalSchema schema = request.getRetrievalSchema();
		if (schema != null && schema.isDistinct())
			query.setDistinct(true);
	}

	private void copyLimitItems(IOQLGetRequest request, SelectQuery query) {
		IRetrievalSchema schema = request.getRetrievalSchema();
		if (schema != null) {
			// Zero counts as unset, so the schema's offset and amount fill in only missing values
			// and never override a non-zero value already on the query.
			if (query.getOffset() == 0)
				query.setOffset(schema.getOffset());
			if (query.getLimit() == 0)
				query.setLimit(schema.getAmount());
		}
	}

	private void copyOrderByItems(IOQLGetRequest request, SelectQuery query) {
		IRetrievalSchema schema = request.getRetrievalSchema();
		if (schema != null) {
			List<ISortExpression> sortExpressions = schema.getSortExpressions().stream()
					.filter(sortExpression -> {
						String memberName = sortExpression.getMemberName();
						String[] foo = splitter.split(memberName);
						// A "/" in the first element returned by the splitter marks the member as
						// an associated attribute.
						final boolean isAssociatedAttribute = foo[0].contains("/");

						if (isDB2 && isAssociatedAttribute) {
							logger.warn(
								"Ordering by associated attribute is not supported by DB2. Skipping order by \""
									+ memberName
									+ "\" "
									+ "associated "
									+ "attribute.");
							return false;
						}

						return true;
					}).collect(Collectors.toList());

			if (sortExpressions.size() > 0) {
				if (query.getOrderByTerms() == null)
					query.setOrderByTerms(new OrderByTerms());
				OrderByTerms terms = query.getOrderByTerms();
				// Schema sort keys are added only when the query has no order terms of its own, so
				// existing terms win completely and the two are never mixed.
				if (terms.size() == 0) {
					for (ISortExpression expr : sortExpressions) {
						SelectorLocation location = new SelectorLocation(expr.getMemberName());
						OrderByTerm term = new OrderByTerm(location);
						// Any direction other than ASC, including a null direction, becomes
						// descending.
						term.setDirection(expr.getDirection() == ISortExpression.SortDirection.ASC ? OrderByTerm.OrderByType.ASCENDING
								: OrderByTerm.OrderByType.DESCENDING);
						terms.addTerm(term);
					}
				}
			}
		}
	}

	/**
	 * Maximum number of identifiers inside a single identifier request; larger requests are split into batches of this size.
	 */
	private static final int MAX_IDS = 500;
}

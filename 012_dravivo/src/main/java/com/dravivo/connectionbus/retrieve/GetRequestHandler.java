/*
 * Runs get requests against the data store by turning each into an OQL request and passing it to
 * DataStoreCaller. Identifier requests with more than MAX_IDS identifiers are split into chunks of
 * at most MAX_IDS, sent as one batch, and their result tables merged into one table. For other
 * requests, the suitable OQL request is taken from the GetRequest and given the original execution
 * context. When that request is a different object, its retrieval schema's sort order, offset,
 * limit and distinct flag are copied into its query wherever the query leaves them unset.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.DataTable;
import com.dravivo.connectionbus.interfaces.requests.types.IOQLGetRequest;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.requests.IdentifierGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.List;

public class GetRequestHandler
{

	private final DataStoreCaller dataStoreCaller;
	private final ConnectionBusImpl connectionBus;

	/**
	 * Identifier count above which a request is split; a request with exactly 500 identifiers
	 * still takes the normal single-request path.
	 */
	private static final int MAX_IDS = 500;

	public GetRequestHandler(ConnectionBusImpl connectionbus)
	{
		this.connectionBus = connectionbus;
		this.dataStoreCaller = new DataStoreCaller(connectionbus);
	}

	/**
	 * Handle a get request.
	 * 
	 * @throws ConnectionBusException
	 */
	public IDataSet doRequest(IContext context, IGetRequest request) throws ConnectionBusException
	{
		if (request instanceof IdentifierGetRequest)
		{
			IdentifierGetRequest irequest = (IdentifierGetRequest) request;
			if (irequest.getIdentifiers().size() > MAX_IDS)
			{
				return doIdendifierRequestWithGreatAmount(context, irequest);
			}
		}

		// Every request reaching this point must be a GetRequest, since it is cast without a
		// check.
		IOQLGetRequest realRequest = ((GetRequest) request).getSuitableRequest(context);
		realRequest.setExecutionContext(request.getExecutionContext());

		// Schema settings are written into the query only when a different request object came
		// back; otherwise the request is passed on as it is.
		if (!realRequest.equals(request))
			copyUnparsableRequestItems(realRequest, realRequest.getQuery());

		IDataSet retr = dataStoreCaller.getResult(context, realRequest);
		return retr;
	}

	private IDataSet doIdendifierRequestWithGreatAmount(IContext context, IdentifierGetRequest request)
			throws ConnectionBusException
	{
		List identifiers = request.getIdentifiers();
		List<IOQLGetRequest> requests = new ArrayList<IOQLGetRequest>();

		DataSet retr = new DataSet();

		final int length = request.getIdentifiers().size();

		// Each chunk covers identifiers from i up to i plus MAX_IDS, clipped to the list end; for
		// 1200 identifiers this gives 0–500, 500–1000 and 1000–1200, so three requests.
		for (int i = 0; i < length; i += MAX_IDS)
		{
			int toIndex = i + MAX_IDS;
			if (toIndex > length)
				toIndex = length;

			IdentifierGetRequest addRequest = (IdentifierGetRequest) connectionBus.createIdentifierGetRequest();
			// Each chunk request starts as a copy of the original's settings, and only then
			// receives its slice of identifiers.
			GetRequest.copy(request, addRequest);

			addRequest.addIdentifiers(identifiers.subList(i, toIndex));

			requests.add(addRequest.getSuitableRequest(context));
		}

		IDataSet result = dataStoreCaller.getResult(context, requests.toArray(new IOQLGetRequest[requests.size()]));
		List tables = result.getTables();
		// The first returned table becomes the merged table and the rows of each later table are
		// appended to it; with no tables, an empty DataSet is returned.
		if (tables != null && tables.size() > 0)
		{
			DataTable target = (DataTable) tables.get(0);
			retr.addTable(target);

			for (int i = 1; i < tables.size(); i++)
			{
				DataTable add = (DataTable) tables.get(i);
				target.addRows(add);
			}
		}
		return retr;
	}

	private void copyUnparsableRequestItems(IOQLGetRequest addRequest, SelectQuery getQuery)
	{
		copyOrderByItems(addRequest, getQuery);
		copyLimitItems(addRequest, getQuery);
		copyDistinct(addRequest, getQuery);

	}

	private void copyDistinct(IOQLGetRequest addRequest, SelectQuery getQuery)
	{
		IRetrievalSchema scheme = addRequest.getRetrievalSchema();
		if (scheme != null && scheme.isDistinct())
			getQuery.setDistinct(true);
	}

	private void copyLimitItems(IOQLGetRequest addRequest, SelectQuery getQuery)
	{
		IRetrievalSchema scheme = addRequest.getRetrievalSchema();
		if (scheme != null)
		{
			// A zero offset or limit on the query counts as unset, so only then is the schema's
			// offset or amount taken over.
			if (getQuery.getOffset() == 0)
				getQuery.setOffset(scheme.getOffset());
			if (getQuery.getLimit() == 0)
				getQuery.setLimit(scheme.getAmount());
		}
	}

	private void copyOrderByItems(IOQLGetRequest addRequest, SelectQuery getQuery)
	{
		IRetrievalSchema scheme = addRequest.getRetrievalSchema();

		if (scheme != null)
		{
			List<ISortExpression> expressions = (List<ISortExpression>) scheme.getSortExpressions();

			if (expressions.size() > 0)
			{
				OrderByTerms terms = getQuery.getOrderByTerms();
				if (terms == null)
				{
					terms = new OrderByTerms();
					getQuery.setOrderByTerms(terms);
				}

				// Order-by terms already on the query win; schema sort expressions are added only
				// when the query has none, with ASC mapped to ascending and any other direction to
				// descending.
				if (terms.size() == 0)
				{
					for (ISortExpression expression : expressions)
					{
						SelectorLocation selector = new SelectorLocation(expression.getMemberName());
						OrderByTerm term = new OrderByTerm(selector);
						term.setDirection(expression.getDirection() == ISortExpression.SortDirection.ASC
								? OrderByTerm.OrderByType.ASCENDING
								: OrderByTerm.OrderByType.DESCENDING);

						terms.addTerm(term);
					}
				}
			}
		}
	}

}

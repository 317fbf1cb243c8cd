package com.dravivo.connectionbus.retrieve.newquery.mapping;

import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.core.ICore;
import com.dravivo.queryparser.QueryParser;
import com.dravivo.systemwideinterfaces.core.IContext;

public class NewQueryMapperRequest implements Cloneable {
	
	/** The context in which this query will be executed. */
	protected IContext context;
	/** The original request, in which the query is specified. */
	protected InternalGetRequest request;
	/** The query to be executed. */
	protected SelectQuery query;
	/** The retrieval schema to be used while retrieving results. */
	protected InternalRetrievalSchema retrievalSchema;
	/** The result type, indicating what type the result should be, for example data. */
	protected ResultType resultType;
	/** The indicator if the count should be calculated. */
	protected boolean shouldRetrieveCount;

	/**
	 * Fills only the six shared values; retrievalSchema and resultType stay null,
	 * shouldRetrieveCount stays false and parentQueryMapperStore stays null until their setters
	 * are called.
	 */
	public NewQueryMapperRequest(IContext context, ICore core, Mapper mapper, QueryParser queryParser, InternalGetRequest request, SelectQuery query) {
		this.context = context;
		this.core = core;
		this.mapper = mapper;
		this.queryParser = queryParser;
		this.request = request;
		this.query = query;
	}
	
	/**
	 * Takes context, core, mapper, query parser and request from the given store, so the new
	 * request shares them and differs only in its query. The parent store is not set here;
	 * setParentQueryMapperStore does that.
	 */
	public NewQueryMapperRequest(IQueryMapperStore queryMapperStore, SelectQuery query) {
		this(queryMapperStore.getContext(), queryMapperStore.getCore(), queryMapperStore.getMapper(), queryMapperStore.getQueryParser(), queryMapperStore.getRequest(), query);
	}
	
	protected Mapper mapper;
	protected IQueryMapperStore parentQueryMapperStore;
	/**
	 * Final, so core and queryParser have no setters and can only be given through a constructor;
	 * clone passes them on for that reason.
	 */
	private final ICore core;
	private final QueryParser queryParser;

	public void setContext(IContext context) {
		this.context = context;
	}
	
	public void setRequest(InternalGetRequest request) {
		this.request = request;
	}

	public void setQuery(SelectQuery query) {
		this.query = query;
	}

	public void setRetrievalSchema(InternalRetrievalSchema retrievalSchema) {
		this.retrievalSchema = retrievalSchema;
	}
	
	public void setResultType(ResultType resultType) {
		this.resultType = resultType;
	}
	
	public void setShouldRetrieveCount(boolean shouldRetrieveCount) {
		this.shouldRetrieveCount = shouldRetrieveCount;
		
	}
	
	public void setParentQueryMapperStore(IQueryMapperStore parentQueryMapperStore) {
		this.parentQueryMapperStore = parentQueryMapperStore;
	}

	@Override
	public NewQueryMapperRequest clone()  {
		NewQueryMapperRequest clone = new NewQueryMapperRequest(context, core, mapper, queryParser, request, query);
		clone.retrievalSchema = retrievalSchema;
		clone.resultType = resultType;
		clone.shouldRetrieveCount = shouldRetrieveCount;
		clone.parentQueryMapperStore = parentQueryMapperStore;
		return clone;		
	}
	
	public ICore getCore() {
		return core;
	}
	
	public QueryParser getQueryParser() {
		return queryParser;
	}
}

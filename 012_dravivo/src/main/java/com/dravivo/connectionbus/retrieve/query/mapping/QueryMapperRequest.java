/*
 * Holds the inputs of one query-mapping request: context, get request, select query, retrieval
 * schema, result type, and flags for counting, object-access case expressions and security. The
 * short constructor pulls context, core, mapper, parser and request from a query mapper store,
 * which is how QueryInstanceCreator and the subquery creator build nested requests.
 * Security-disabled starts from the get request and can be overridden afterwards. clone copies all
 * fields into a new request but shares the referenced objects, including the access-id set.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.QueryParser;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Set;
import java.util.UUID;

public class QueryMapperRequest implements Cloneable
{
	protected IContext context;
	protected IGetRequest request;
	protected SelectQuery query;
	protected IRetrievalSchema retrievalSchema;
	protected ResultType resultType;
	protected boolean shouldRetrieveCount;
	/**
	 * This flag starts true and stays true unless a caller turns it off, as nested subquery
	 * requests do.
	 */
	protected boolean mustAddObjectAccessCaseExpressions = true;
	protected boolean doNotRestrictResultsBySecurity;
	protected Mapper mapper;
	protected IQueryMapperStore parentQueryMapperStore;
	/**
	 * The field is protected so that package code such as QueryInstanceCreator can read it
	 * directly without a getter.
	 */
	protected boolean isSecurityDisabled;
	protected boolean isConstraintsQuery;
	/**
	 * The set is stored by reference, so changes made through one request are seen by every clone
	 * that shares it.
	 */
	protected Set<UUID> metaobjectAccessIdsToDiscard;
	private final ICore core;
	private final QueryParser queryParser;

	public QueryMapperRequest(IContext context, ICore core, Mapper mapper, QueryParser queryParser, IGetRequest request, SelectQuery query)
	{
		this.context = context;
		this.core = core;
		this.mapper = mapper;
		this.queryParser = queryParser;
		this.request = request;
		this.query = query;
		// The request must be non-null, because its security-disabled state seeds this flag.
		this.isSecurityDisabled = request.isSecurityDisabled();
	}

	public QueryMapperRequest(IQueryMapperStore queryStore, SelectQuery query)
	{
		// Each argument besides the query comes from the store, so a nested request starts with
		// the same context and request as the store.
		this(queryStore.getContext(), queryStore.getCore(), queryStore.getMapper(), queryStore.getQueryParser(), queryStore.getRequest(), query);
	}

	public void setContext(IContext context)
	{
		this.context = context;
	}

	public void setRequest(IGetRequest request)
	{
		this.request = request;
	}

	public void setQuery(SelectQuery query)
	{
		this.query = query;
	}

	public void setRetrievalSchema(IRetrievalSchema retrievalSchema)
	{
		this.retrievalSchema = retrievalSchema;
	}

	public void setResultType(ResultType resultType)
	{
		this.resultType = resultType;
	}

	public void setShouldRetrieveCount(boolean shouldRetrieveCount)
	{
		this.shouldRetrieveCount = shouldRetrieveCount;
	}

	public void setMustAddObjectAccessCaseExpressions(boolean mustAddObjectAccessCaseExpressions)
	{
		this.mustAddObjectAccessCaseExpressions = mustAddObjectAccessCaseExpressions;
	}

	public void setParentQueryMapperStore(IQueryMapperStore parentQueryMapperStore)
	{
		this.parentQueryMapperStore = parentQueryMapperStore;
	}

	/**
	 * Marks whether the request is security disabled, meaning that there will be no security applied to this query.
	 * 
	 * @param isSecurityDisabled - true to disable security for this request, false to enable it.
	 */
	public final void setSecurityDisabled(boolean isSecurityDisabled)
	{
		this.isSecurityDisabled = isSecurityDisabled;
	}

	@Override
	public QueryMapperRequest clone()
	{
		// The clone is built through the constructor rather than super.clone. That resets
		// isSecurityDisabled from the request, so the copy of the current flag further down must
		// come after it.
		QueryMapperRequest clonedInstance = new QueryMapperRequest(context, core, mapper, queryParser, request, query);
		clonedInstance.setRetrievalSchema(retrievalSchema);
		clonedInstance.setResultType(resultType);
		clonedInstance.setShouldRetrieveCount(shouldRetrieveCount);
		clonedInstance.setMustAddObjectAccessCaseExpressions(mustAddObjectAccessCaseExpressions);
		clonedInstance.setParentQueryMapperStore(parentQueryMapperStore);
		clonedInstance.setSecurityDisabled(isSecurityDisabled);
		clonedInstance.setConstraintsQuery(isConstraintsQuery);
		clonedInstance.setMetaobjectAccessIdsToDiscard(metaobjectAccessIdsToDiscard);
		// The access-id set passed on the line above is the same instance, not a copy.
		clonedInstance.setDoNotRestrictResultsBySecurity(doNotRestrictResultsBySecurity);
		return clonedInstance;
	}

	/**
	 * Indicates this is a constraints query
	 * 
	 * @return boolean
	 */
	public final boolean isConstraintsQuery()
	{
		return isConstraintsQuery;
	}

	/**
	 * Marks this query as a constraints query
	 * 
	 * @param isConstraintsQuery - boolean
	 */
	public final void setConstraintsQuery(boolean isConstraintsQuery)
	{
		this.isConstraintsQuery = isConstraintsQuery;
	}

	public void setMetaobjectAccessIdsToDiscard(Set<UUID> metaobjectAccessIdsToDiscard)
	{
		this.metaobjectAccessIdsToDiscard = metaobjectAccessIdsToDiscard;
	}

	public final Set<UUID> getMetaobjectAccessIdsToDiscard()
	{
		return metaobjectAccessIdsToDiscard;
	}

	/**
	 * This flag should only be used when dealing with dependent queries. When set, the results of the query are not
	 * restricted by security, so all objects are queried.
	 */
	public final boolean doNotRestrictResultsBySecurity()
	{
		return doNotRestrictResultsBySecurity;
	}

	public final void setDoNotRestrictResultsBySecurity(boolean doNotRestrictResultsBySecurity)
	{
		this.doNotRestrictResultsBySecurity = doNotRestrictResultsBySecurity;
	}

	public ICore getCore()
	{
		return core;
	}

	public QueryParser getQueryParser()
	{
		return queryParser;
	}
}

/*
 * Carries the inputs for mapping one select query: context, core, mapper, parser, the query
 * itself, and an optional retrieval schema, result type, parent store and rights-only flag. Core
 * and parser are fixed at construction. The other fields can be replaced through setters before
 * the request is used.
 */
package com.dravivo.connectionbus.retrieve.newquery.mapping;

import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.core.ICore;
import com.dravivo.queryparser.QueryParser;
import com.dravivo.systemwideinterfaces.core.IContext;

public class NewQueryMapperRequest implements Cloneable {

    protected IContext context;
    protected Mapper mapper;
    protected InternalRetrievalSchema retrievalSchema;
    protected SelectQuery query;
    protected ResultType resultType;

    // if subquery
    protected IQueryMapperStore parentQueryMapperStore;
    protected boolean mustRetrieveOnlyRights;
    private final ICore core;
    private final QueryParser queryParser;

    public NewQueryMapperRequest(IContext context, ICore core, Mapper mapper, QueryParser queryParser, SelectQuery query) {
        this.context = context;
        this.core = core;
        this.mapper = mapper;
        this.queryParser = queryParser;
        this.query = query;
    }

    /**
     * Builds a request for another query that reuses the context, core, mapper and parser of an
     * existing store; schema, result type, parent and rights flag stay at their defaults and must
     * be set separately.
     */
    public NewQueryMapperRequest(IQueryMapperStore queryMapperStore, SelectQuery query) {
        this(queryMapperStore.getContext(), queryMapperStore.getCore(), queryMapperStore.getMapper(), queryMapperStore.getQueryParser(), query);
    }

    public void setContext(IContext context) {
        this.context = context;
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

    public void setParentQueryMapperStore(IQueryMapperStore parentQueryMapperStore) {
        this.parentQueryMapperStore = parentQueryMapperStore;
    }

    public void setMustRetrieveOnlyRights(boolean mustRetrieveOnlyRights) {
        this.mustRetrieveOnlyRights = mustRetrieveOnlyRights;
    }

    @Override
    public NewQueryMapperRequest clone() {
        NewQueryMapperRequest request = new NewQueryMapperRequest(context, core, mapper, queryParser, query);
        request.retrievalSchema = retrievalSchema;
        request.resultType = resultType;
        request.parentQueryMapperStore = parentQueryMapperStore;
        request.mustRetrieveOnlyRights = mustRetrieveOnlyRights;
        return request;
    }

    public ICore getCore() {
        return core;
    }

    public QueryParser getQueryParser() {
        return queryParser;
    }
}

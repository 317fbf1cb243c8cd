/*
 * Holds the settings for mapping one select query: the calling context, the query, its retrieval
 * schema, result type, count and rights flags, the mapper and an optional parent store. Core and
 * query parser are fixed at construction, while every other field can be replaced through a setter
 * afterwards. Cloning lets a caller vary these settings per query without touching the original.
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
    protected SelectQuery query;
    protected InternalRetrievalSchema retrievalSchema;
    protected ResultType resultType;
    /**
     * Defaults to false, so no count is asked for unless the setter is called.
     */
    protected boolean shouldRetrieveCount;
    protected Mapper mapper;
    /**
     * Stays null unless setParentQueryMapperStore is called.
     */
    protected IQueryMapperStore parentQueryMapperStore;
    protected boolean mustRetrieveOnlyRights;

    /**
     * Final with no setter, so core and parser can only come from a constructor.
     */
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
     * Copies context, core, mapper and parser out of the given store; that store is not recorded
     * as the parent. A null store throws NullPointerException on the first getter.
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

    public void setShouldRetrieveCount(boolean shouldRetrieveCount) {
        this.shouldRetrieveCount = shouldRetrieveCount;
    }

    public void setParentQueryMapperStore(IQueryMapperStore parentQueryMapperStore) {
        this.parentQueryMapperStore = parentQueryMapperStore;
    }

    public void setMustRetrieveOnlyRights(boolean mustRetrieveOnlyRights) {
        this.mustRetrieveOnlyRights = mustRetrieveOnlyRights;
    }

    @Override
    public NewQueryMapperRequest clone() {
        // Shallow copy: both requests share the same query, schema and store objects, so changes
        // made inside those objects show in both, while calling a setter on one leaves the other
        // unchanged.
        NewQueryMapperRequest clone = new NewQueryMapperRequest(context, core, mapper, queryParser, query);
        clone.retrievalSchema = retrievalSchema;
        clone.resultType = resultType;
        clone.shouldRetrieveCount = shouldRetrieveCount;
        clone.parentQueryMapperStore = parentQueryMapperStore;
        clone.mustRetrieveOnlyRights = mustRetrieveOnlyRights;
        return clone;
    }

    public ICore getCore() {
        return core;
    }

    public QueryParser getQueryParser() {
        return queryParser;
    }

}

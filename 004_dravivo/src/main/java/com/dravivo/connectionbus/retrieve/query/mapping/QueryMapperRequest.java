/*
 * Carries the inputs and flags for one QueryMapper run. These are the caller context,
 * collaborators such as the core, domain model helper, mapper, parser and token resolver, the get
 * request and the select query. They also include settings for the retrieval schema, result type,
 * counting, security and ordering. The store-based constructor lets nested queries reuse the
 * parent's collaborators and request, after which callers override flags such as security. Fields
 * are protected and read directly inside the package, as with isSecurityDisabled, and clone copies
 * references, so a clone shares the query, schema and id set with its source.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.basis.connectionbus.TokenValueResolver;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.connectionbus.IDomainModelUtil;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.core.internal.ICore;
import com.dravivo.queryparser.QueryParser;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Set;
import java.util.UUID;

public class QueryMapperRequest implements Cloneable {

    protected IContext context;
    protected InternalGetRequest request;
    protected SelectQuery query;
    protected InternalRetrievalSchema retrievalSchema;
    protected ResultType resultType;
    protected boolean shouldRetrieveCount;
    /**
     * if false, then we assume objectAccess case statements have already been created, and we should not create them again.
     * i.e. we're parsing a sub query created for an associated attribute filter.
     */
    protected boolean mustAddObjectAccessCaseExpressions = true;
    /**
     * Set to true for dependent-object queries and read through doNotRestrictResultsBySecurity().
     */
    protected boolean doNotRestrictResultsBySecurity;
    protected Mapper mapper;
    /**
     * Store of the enclosing query; stays null unless a nested request sets it.
     */
    protected IQueryMapperStore parentQueryMapperStore;
    protected boolean isSecurityDisabled;
    protected boolean isConstraintsQuery;
    /**
     * Object access ids the nested query should leave out; subqueries for associated attributes
     * pass the main query's ids.
     */
    protected Set<UUID> metaobjectAccessIdsToDiscard;
    private final ICore core;
    private final IDomainModelUtil domainModelUtil;
    private final QueryParser queryParser;
    private final TokenValueResolver tokenResolver;
    private boolean enableOrderByEntityAccess;

    public QueryMapperRequest(
            IContext context,
            ICore core,
            IDomainModelUtil domainModelUtil,
            Mapper mapper,
            QueryParser queryParser,
            InternalGetRequest request,
            SelectQuery query,
            TokenValueResolver tokenResolver
    ) {
        this.context = context;
        this.core = core;
        this.domainModelUtil = domainModelUtil;
        this.mapper = mapper;
        this.queryParser = queryParser;
        this.request = request;
        this.query = query;
        // The request must not be null here. Security starts from the request's setting and can be
        // replaced later with setSecurityDisabled.
        this.isSecurityDisabled = request.isSecurityDisabled();
        this.tokenResolver = tokenResolver;
    }

    public QueryMapperRequest(IQueryMapperStore queryMapperStore, SelectQuery query) {
        // Context, core, helper, mapper, parser, request and token resolver all come from the
        // store, while every other setting keeps its default until a setter is called.
        this(
                queryMapperStore.getContext(),
                queryMapperStore.getCore(),
                queryMapperStore.getDomainModelUtil(),
                queryMapperStore.getMapper(),
                queryMapperStore.getQueryParser(),
                queryMapperStore.getRequest(),
                query,
                queryMapperStore.getTokenResolver()
        );
    }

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

    public void setMustAddObjectAccessCaseExpressions(boolean mustAddObjectAccessCaseExpressions) {
        this.mustAddObjectAccessCaseExpressions = mustAddObjectAccessCaseExpressions;
    }

    public void setParentQueryMapperStore(IQueryMapperStore parentQueryMapperStore) {
        this.parentQueryMapperStore = parentQueryMapperStore;
    }

    public final void setSecurityDisabled(boolean isSecurityDisabled) {
        this.isSecurityDisabled = isSecurityDisabled;
    }

    @Override
    public QueryMapperRequest clone() {
        // Going through the constructor first reads isSecurityDisabled from the request; the line
        // below then overwrites it with this request's value.
        QueryMapperRequest clone = new QueryMapperRequest(
                this.context,
                this.core,
                this.domainModelUtil,
                this.mapper,
                this.queryParser,
                this.request,
                this.query,
                this.tokenResolver
        );
        // Plain reference copies, so the schema, query and id set are shared with the original and
        // not duplicated.
        clone.retrievalSchema = this.retrievalSchema;
        clone.resultType = this.resultType;
        clone.shouldRetrieveCount = this.shouldRetrieveCount;
        clone.mustAddObjectAccessCaseExpressions = this.mustAddObjectAccessCaseExpressions;
        clone.parentQueryMapperStore = this.parentQueryMapperStore;
        clone.isSecurityDisabled = this.isSecurityDisabled;
        clone.isConstraintsQuery = this.isConstraintsQuery;
        clone.metaobjectAccessIdsToDiscard = this.metaobjectAccessIdsToDiscard;
        clone.doNotRestrictResultsBySecurity = this.doNotRestrictResultsBySecurity;
        clone.enableOrderByEntityAccess = this.enableOrderByEntityAccess;
        return clone;
    }

    public final boolean isConstraintsQuery() {
        return isConstraintsQuery;
    }

    public final void setConstraintsQuery(boolean isConstraintsQuery) {
        this.isConstraintsQuery = isConstraintsQuery;
    }

    public void setMetaobjectAccessIdsToDiscard(Set<UUID> metaobjectAccessIdsToDiscard) {
        this.metaobjectAccessIdsToDiscard = metaobjectAccessIdsToDiscard;
    }

    public final Set<UUID> getMetaobjectAccessIdsToDiscard() {
        return metaobjectAccessIdsToDiscard;
    }

    public final boolean doNotRestrictResultsBySecurity() {
        return doNotRestrictResultsBySecurity;
    }

    public final void setDoNotRestrictResultsBySecurity(boolean doNotRestrictResultsBySecurity) {
        this.doNotRestrictResultsBySecurity = doNotRestrictResultsBySecurity;
    }

    public ICore getCore() {
        return core;
    }

    public IDomainModelUtil getDomainModelUtil() {
        return domainModelUtil;
    }

    public QueryParser getQueryParser() {
        return queryParser;
    }

    /**
     * Package-private, so only mapping code in this package can read the resolver.
     */
    TokenValueResolver getTokenResolver() {
        return tokenResolver;
    }

    public void setEnableOrderByEntityAccess(boolean enableOrderByEntityAccess) {
        this.enableOrderByEntityAccess = enableOrderByEntityAccess;
    }

    public boolean isEnableOrderByEntityAccess() {
        return enableOrderByEntityAccess;
    }
}

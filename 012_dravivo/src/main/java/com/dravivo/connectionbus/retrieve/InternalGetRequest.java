/*
 * Holds the settings shared by retrieval requests: retrieval schema, result type, count flag,
 * security switches, an access-right bit mask, query timeout and execution context. Subclasses
 * supply createLogLine and toTraceString, and may override getSuitableRequest to produce an OQL
 * request. The static copy transfers every settable field from one request to another, sharing the
 * schema and execution context objects rather than duplicating them. logLine reads the query
 * context out of the execution context, so that context has to be set before logLine is called.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalOqlGetRequest;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.datastorage.QueryContext;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.core.IContext;

public abstract class InternalGetRequest implements GetRequest {

    protected final String OQL = "OQL";
    protected final String XPATH = "XPath";
    
    private InternalRetrievalSchema retrievalSchema;
    private ResultType resultType;
    private boolean shouldRetrieveCount;
    private boolean securityDisabled;

    // By default retrieve all rights
    private int accessRightsToRetrieve = 0;
    private boolean doNotRestrictResultsBySecurity;
    private boolean retrieveOnlyRights;
    private int queryTimeout;
    private ExecutionContext executionContext;

    @Override
    public InternalRetrievalSchema getRetrievalSchema() {
        return retrievalSchema;
    }

    /**
     * Stores the given object itself, not a copy. An argument that is not an
     * InternalRetrievalSchema fails with ClassCastException, while null is accepted.
     */
    public void setRetrievalSchema(IRetrievalSchema iretrievalSchema) {
        this.retrievalSchema = (InternalRetrievalSchema) iretrievalSchema;
    }

    public ResultType getResultType() {
        return this.resultType;
    }

    public void setResultType(ResultType resultType) {
        this.resultType = resultType;
    }

    public void setRetrieveCount(boolean shouldRetrieveCount) {
        this.shouldRetrieveCount = shouldRetrieveCount;
    }

    public boolean shouldRetrieveCount() {
        return this.shouldRetrieveCount;
    }

    public boolean isSecurityDisabled() {
        return securityDisabled;
    }
    
    public void setSecurityDisabled(boolean securityDisabled) {
        this.securityDisabled = securityDisabled;
    }

	/**
	 * True only when every bit of accessRight is set in the mask. For example, with mask 0b0110,
	 * right 0b0010 gives true, but right 0b0011 gives 0b0010 != 0b0011 and so false. With the
	 * default mask 0, every nonzero right tests false; mustRetrieveAllAccessRights covers that
	 * case.
	 */
	public boolean mustRetrieveAccessRight(int accessRight) {
	    return ((accessRightsToRetrieve & accessRight) == accessRight);
	}

	/**
	 * Zero marks "all rights"; a nonzero mask means only the set bits are wanted.
	 */
	public boolean mustRetrieveAllAccessRights() {
	    return (accessRightsToRetrieve == 0);
	}

    public void setAccessRightsToRetrieve(int flags) {
	this.accessRightsToRetrieve = flags;	
    }

    public int getAccessRightsToRetrieve() {
	return accessRightsToRetrieve;
    }

    /**
     * Shallow copy: both requests end up sharing the same schema and execution context, so a
     * change to the schema made through one request shows through the other. Use
     * InternalRetrievalSchema.copyFrom on a new schema when the two must be independent.
     */
    public static void copy(InternalGetRequest merger, InternalGetRequest to) {
        to.setRetrievalSchema(merger.getRetrievalSchema());
        to.setResultType(merger.getResultType());
        to.setRetrieveCount(merger.shouldRetrieveCount());
        to.setSecurityDisabled(merger.isSecurityDisabled());
        to.setAccessRightsToRetrieve(merger.getAccessRightsToRetrieve());
        to.setRetrieveOnlyRights(merger.mustRetrieveOnlyRights());
        to.setDoNotRestrictResultsBySecurity(merger.doNotRestrictResultsBySecurity());
        to.setQueryTimeout(merger.getQueryTimeout());      
        to.setExecutionContext(merger.getExecutionContext());
    }

    public boolean doNotRestrictResultsBySecurity() {
        return doNotRestrictResultsBySecurity;
    }

    public void setDoNotRestrictResultsBySecurity(boolean doNotRestrictResultsBySecurity) {
        this.doNotRestrictResultsBySecurity = doNotRestrictResultsBySecurity;
    }

    public abstract String createLogLine();
    
    public final boolean mustRetrieveOnlyRights() {
		return retrieveOnlyRights;
	}

	public final void setRetrieveOnlyRights(boolean retrieveOnlyRights) {
		this.retrieveOnlyRights = retrieveOnlyRights;
	}

    public int getQueryTimeout() {
        return queryTimeout;
    }

    public void setQueryTimeout(int queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    /**
     * Casts the value held by the execution context's query context to QueryContext and lets it
     * build the line. If no execution context has been set, this throws NullPointerException.
     */
    protected String logLine(String requestType, String query) {
        return ((QueryContext) getExecutionContext().queryContext().get()).withQuery(requestType, query);
    }

    /**
     * The base version always throws UnsupportedOperationException. A subclass that can be
     * expressed as an OQL request has to override it.
     */
    public InternalOqlGetRequest getSuitableRequest(IContext context) throws ConnectionBusException {
        throw new UnsupportedOperationException();
    }
    
    public abstract String toTraceString();

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }
}

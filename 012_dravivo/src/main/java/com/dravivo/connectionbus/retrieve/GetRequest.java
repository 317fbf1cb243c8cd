/*
 * Holds the retrieval options shared by get requests: schema, result type, count and security
 * flags, access-right bitmask, timeout and execution context. All are plain mutable fields with no
 * validation. Subclasses inherit this state and may override getSuitableRequest, which otherwise
 * throws UnsupportedOperationException. The static copy moves the options between any two
 * IGetRequest instances.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.connectionbus.interfaces.requests.types.IOQLGetRequest;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

public abstract class GetRequest implements IGetRequest
{
	private IRetrievalSchema	retrievalSchema;
	private ResultType			resultType;
	private boolean				shouldRetrieveCount;
	private boolean				securityDisabled;
	/**
	 * Bitmask of access rights. 0 is the unset default, and mustRetrieveAllAccessRights reads 0 as
	 * meaning all rights, the same as 15.
	 */
	private int					accessRightsToRetrieve;
	private boolean				doNotRestrictResultsBySecurity;
	private boolean				retrieveOnlyRights;
	private int					queryTimeout;
	private ExecutionContext	executionContext;

	@Override
	public IRetrievalSchema getRetrievalSchema()
	{
		return retrievalSchema;
	}

	@Override
	public void setRetrievalSchema(IRetrievalSchema retrievalSchema)
	{
		this.retrievalSchema = retrievalSchema;
	}

	@Override
	public ResultType getResultType()
	{
		return resultType;
	}

	@Override
	public void setResultType(ResultType resultType)
	{
		this.resultType = resultType;
	}

	@Override
	public void setRetrieveCount(boolean shouldRetrieveCount)
	{
		this.shouldRetrieveCount = shouldRetrieveCount;
	}

	@Override
	public boolean shouldRetrieveCount()
	{
		return shouldRetrieveCount;
	}

	@Override
	public boolean isSecurityDisabled()
	{
		return securityDisabled;
	}

	@Override
	public void setSecurityDisabled(boolean disabled)
	{
		this.securityDisabled = disabled;
	}

	@Override
	public boolean mustRetrieveAccessRight(int accessRight)
	{
		// True only when every bit of accessRight is set. With 5 stored, asking for 4 gives 5 & 4
		// = 4, true, while asking for 2 gives 0, false. Asking for 0 is always true.
		return ((accessRightsToRetrieve & accessRight) == accessRight);
	}

	@Override
	public boolean mustRetrieveAllAccessRights()
	{
		// 15 is the combination of all four access right flags
		return (accessRightsToRetrieve == 0) || (accessRightsToRetrieve == 15);
	}

	@Override
	public void setAccessRightsToRetrieve(int... accessRightsInRetrievedData)
	{
		// Values are added, not assigned, so repeated calls accumulate, and a flag passed twice
		// counts twice: 1 and 1 give 2. A null array leaves the mask unchanged.
		if (accessRightsInRetrievedData != null)
			for (int right : accessRightsInRetrievedData)
				accessRightsToRetrieve += right;
	}

	@Override
	public int getAccessRightsToRetrieve()
	{
		return accessRightsToRetrieve;
	}

	public static void copy(IGetRequest source, IGetRequest target)
	{
		target.setRetrievalSchema(source.getRetrievalSchema());
		target.setResultType(source.getResultType());
		target.setRetrieveCount(source.shouldRetrieveCount());
		target.setSecurityDisabled(source.isSecurityDisabled());
		// Because the setter adds, the target's mask becomes its previous value plus the source's;
		// it equals the source only when the target starts at 0. copy does not set
		// doNotRestrictResultsBySecurity.
		target.setAccessRightsToRetrieve(source.getAccessRightsToRetrieve());
		target.setRetrieveOnlyRights(source.mustRetrieveOnlyRights());
		target.setQueryTimeout(source.getQueryTimeout());
		target.setExecutionContext(source.getExecutionContext());
	}

	public IOQLGetRequest getSuitableRequest(IContext context) throws ConnectionBusException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean doNotRestrictResultsBySecurity()
	{
		return doNotRestrictResultsBySecurity;
	}

	public void setDoNotRestrictResultsBySecurity(boolean doNotRestrictResultsBySecurity)
	{
		this.doNotRestrictResultsBySecurity = doNotRestrictResultsBySecurity;
	}

	/**
	 * Final, so subclasses cannot change how the rights-only flag is read or written.
	 */
	@Override
	public final boolean mustRetrieveOnlyRights()
	{
		return retrieveOnlyRights;
	}

	@Override
	public final void setRetrieveOnlyRights(boolean retrieveOnlyRights)
	{
		this.retrieveOnlyRights = retrieveOnlyRights;
	}

	@Override
	public int getQueryTimeout()
	{
		return queryTimeout;
	}

	@Override
	public void setQueryTimeout(int queryTimeout)
	{
		this.queryTimeout = queryTimeout;
	}

	@Override
	public ExecutionContext getExecutionContext()
	{
		return executionContext;
	}

	@Override
	public void setExecutionContext(ExecutionContext executionContext)
	{
		this.executionContext = executionContext;
	}
}

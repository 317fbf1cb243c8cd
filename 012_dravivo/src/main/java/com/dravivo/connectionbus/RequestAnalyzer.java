/*
 * Routes get requests to a GetRequestHandler and store requests to an EntityStorer, both built
 * from the same connection bus in the constructor. On the get route, the request is logged at
 * debug and trace level on the way in. On failure, the exception is wrapped with the request text
 * only when debug logging is off, because with debug on that text was already logged. Data storage
 * runtime exceptions pass through untouched.
 */
package com.dravivo.connectionbus;

import com.dravivo.connectionbus.retrieve.GetRequestHandler;
import com.dravivo.connectionbus.store.EntityStorer;
import com.dravivo.datastorage.DravivoDataStorageRuntimeException;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IStoreRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import org.apache.commons.lang3.SystemUtils;

/**
 * Interface between Dravivo Core and External Requests
 * 
 * It also logs some messages now ...
 * 
 */
public class RequestAnalyzer {

	private final ILogNode logger;

	private final GetRequestHandler getRequestHandler;

	private final EntityStorer entityStorer;

	public RequestAnalyzer(ConnectionBusImpl connectionBus) {
		// This logger uses the retrieve category. Only the get route logs through it.
		logger = connectionBus.getComponent()
				.core().getLogger(LogCategory.CONNECTIONBUS_RETRIEVE);
		
		this.getRequestHandler = new GetRequestHandler(connectionBus);
		this.entityStorer = new EntityStorer(connectionBus); 
	}

	/**
	 * This is the route used by get requests
	 */
	public IDataSet doRequest(IContext context, IGetRequest parameterRequest) throws ConnectionBusException {
		// A null request skips logging, since logRequests calls methods on it, but it is still
		// handed to the handler.
		if (parameterRequest != null) {
			logRequests(parameterRequest);
		}

		try {
			return this.getRequestHandler.doRequest(context, parameterRequest);
		} catch (ConnectionBusException ce) {
			// A non-null result means debug is off; the new exception keeps the original as its
			// cause.
			String errorRequestInfo = getErrorRequestInfoIfNeeded(parameterRequest);	
			if (errorRequestInfo != null) {
				throw new ConnectionBusException(errorRequestInfo, ce);
			}
			throw ce;			
		} catch (DravivoDataStorageRuntimeException mde) {
			// Allow RTEs from the DataStorage layer to pass-through.
			throw mde;
		} catch (RuntimeException re) {
			String errorRequestInfo = getErrorRequestInfoIfNeeded(parameterRequest);
			if (errorRequestInfo != null) {
				throw new ConnectionBusRuntimeException(errorRequestInfo, re);
			}
			throw re;
		}
	}

	private String getErrorRequestInfoIfNeeded(IGetRequest parameterRequest) {
		// Returns null when the request is null or debug is on, which tells the callers to rethrow
		// the original exception unchanged.
		if (parameterRequest != null && !logger.isDebugEnabled()) {
			StringBuilder result = new StringBuilder();
			result.append("An exception has occurred for the following request(s): ");
			result.append(SystemUtils.LINE_SEPARATOR)
					.append('\t');
			result.append(parameterRequest);
			return result.toString();
		}

		return null;
	}

	/**
	 * This is the route used by object stores
	 */
	public void doRequest(IContext context, IStoreRequest parameterRequest) throws ConnectionBusException {
		// Store requests get no logging or exception wrapping here.
		this.entityStorer.store(context, parameterRequest);
	}

	private void logRequests(IGetRequest parameterRequest) {
		if (this.logger.isDebugEnabled()) {
			this.logger.debug("RequestAnalyzer: incoming request "
					+ parameterRequest.toString());
		}
		// A null trace string means the request has nothing extra to trace.
		if (this.logger.isTraceEnabled() && parameterRequest.toTraceString() != null) {
			this.logger.trace("RequestAnalyzer: incoming request info:"
					+ parameterRequest.toTraceString());
		}
	}

}

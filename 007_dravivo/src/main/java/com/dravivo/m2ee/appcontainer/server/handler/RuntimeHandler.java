/*
 * Servlet that passes each HTTP request to the app container's runtime, wrapping the servlet
 * request and response in runtime adapters. Any throwable from the runtime is logged, at critical
 * level only for non-assertion errors, and the writer is closed afterwards unless the request's
 * continuation is suspended. Before each request, a full server thread pool triggers a
 * low-resources alert, sent at most once per minute.
 */
package com.dravivo.m2ee.appcontainer.server.handler;

import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.m2ee.appcontainer.AppContainer;
import com.dravivo.m2ee.appcontainer.server.Util;
import com.dravivo.m2ee.appcontainer.server.request.HttpMxRuntimeRequest;
import com.dravivo.m2ee.appcontainer.server.request.HttpMxRuntimeResponse;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.ContinuationSupport;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * This class can be used by clients to handle their http request themselves.
 * For example an embedded jetty.
 * 
 */
public class RuntimeHandler extends HttpServlet {

	private static final long serialVersionUID = -3505147469505565837L;
	private final AppContainer appContainer;
	private final IMxRuntime runtime;
	private final ILogNode logger;
	private final QueuedThreadPool threadPool;
	/**
	 * Time of the last low-resources alert; it starts at construction, so no alert can fire within
	 * the first minute.
	 */
	private Date logDate = new Date();

	public RuntimeHandler(final AppContainer appContainer, final ILogNode logger,
			final QueuedThreadPool threadPool) {
		this.appContainer = appContainer;
		// The runtime is fetched once here and reused for every request.
		this.runtime = appContainer.getRuntime();
		this.logger = logger;
		this.threadPool = threadPool;
	}

	public void service(HttpServletRequest request, HttpServletResponse response) {
		checkServerThreadPoolUsage();
		IMxRuntimeResponse mxResponse = new HttpMxRuntimeResponse(request, response,
				this.appContainer.getSameSitePolicy());
		try {
			this.runtime.processRequest(new HttpMxRuntimeRequest(request, this.appContainer),
					mxResponse);
		} catch (Throwable e) {
			// AssertionError is a subclass of Error, so it must be tested first or it would be
			// logged as critical.
			if (e instanceof AssertionError) {
				this.logger.error(Util.processAccessControlException(
						"An unhandled assertion error occurred in the MxRuntime.", e), e);
			} else if (e instanceof Error) {
				this.logger.critical(Util.processAccessControlException(
						"An unhandled error occurred in the MxRuntime.", e), e);
			} else {
				this.logger.error(Util.processAccessControlException(
						"An unhandled error occurred in the MxRuntime.", e), e);
			}
		} finally {
			try {
				// A suspended continuation is completed later, so its writer is left open.
				if (!ContinuationSupport.getContinuation(request).isSuspended()) {
					mxResponse.getWriter().close();
				}
			} catch (IOException e) {
				this.logger.error("Could not get response writer in order to close it.", e);
			}
		}
	}

	private void checkServerThreadPoolUsage() {
		// Fires when the pool has grown to its maximum thread count, whether or not those threads
		// are busy.
		if (this.threadPool.getThreads() == this.threadPool.getMaxThreads()) {
			// With an alert at time 0, the next one can come at 60,001 ms at the earliest.
			if (System.currentTimeMillis() - this.logDate.getTime() > 60000) {
				this.logDate = new Date();
				EventSender eventSender = EventSender.getInstance();
				// With no EventSender instance, the alert is only logged.
				if (eventSender != null) {
					eventSender.sendLowOnResources();
				}
				this.logger.critical("Low on resources, maximum number of threads are in use ("
						+ this.threadPool.getMaxThreads() + ")");
			}
		}
	}
}

package com.dravivo.m2ee.api;

import com.dravivo.externalinterface.connector.IRequestHandler;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogSubscriber;

import java.util.Date;
import java.util.List;

/**
 * The runtime as its app container sees it. Written in Java (not Scala like the other missing classes) because
 * its callers, in Java and Scala, use the nested enum RuntimeState by its constants and ordinal(), which only a
 * Java enum gives.
 */
public interface IMxRuntime {

	/**
	 * The runtime's life, in order: phases of start() are compared by ordinal, so the order matters. BROKEN
	 * stands below RUNNING: a broken start is reported as such, not as already started.
	 */
	enum RuntimeState {
		FEUT,
		CREATED,
		STARTING_HAS_MODELCONF,
		STARTING_HAS_CORE,
		STARTING_INITIALIZING_CONNECTIONBUS,
		STARTING_HAS_NO_DB,
		STARTING_HAS_CONNECTIONBUS,
		BROKEN,
		RUNNING,
		STOPPING,
		STOPPED
	}

	RuntimeState getStatus();

	void start() throws AdminException;

	void shutdown();

	void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response);

	void addRequestHandler(String handlerName, IRequestHandler requestHandler);

	List<String> getDDLCommandList();

	void executeDDLCommands() throws AdminException;

	void startHsqldbGUI() throws AdminException;

	Date getStartupDateTime();

	ILogNode getLogger(String logNodeName);

	ILogManager getLogManager();

	void registerLogSubscriber(LogSubscriber subscriber);

	void notifyLowOnResources();
}

/*
 * Base for retrievers that run queries depending on an already loaded main table. It holds the
 * state every step shares: context, bus, logger, executor, request, data set, query instance and
 * main table. The static executeQueries is the entry point: it runs horizontal queries first and
 * association queries second on the same table. AssociationDataRetriever calls it again for each
 * new non-association result table, which is how retrieval descends through nested results.
 */
package com.dravivo.connectionbus.retrieve.dependentexecutions;

import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.DataTable;
import com.dravivo.connectionbus.retrieve.LimitedExecutor;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.List;

public abstract class DependentDataRetriever {
	protected final IContext context;
	protected final ConnectionBusImpl connectionBus;
	protected final ILogNode logger;
	protected final ICore core;
	protected final LimitedExecutor executor;
	protected final IGetRequest request;
	protected final DataSet dataSet;
	protected final QueryInstance queryInstance;
	protected final DataTable mainDataTable;
	
	/**
	 * Upper bound on ids per dependent query when a limit or offset forces a union query; past it
	 * only the first ids are used.
	 */
	protected static final int MAX_IDS_PER_QUERY = 1000;
	
	protected DependentDataRetriever(IContext context, ConnectionBusImpl connectionBus,
			ILogNode logger, LimitedExecutor executor, IGetRequest request,
			DataSet dataSet, QueryInstance queryInstance,
			DataTable mainDataTable) {
		this.context = context;
		this.connectionBus = connectionBus;
		this.request = request;
		this.dataSet = dataSet;
		this.queryInstance = queryInstance;
		this.mainDataTable = mainDataTable;
		this.executor = executor;
		// Taken from the bus, so connectionBus must not be null.
		this.core = connectionBus.getComponent().core();
		this.logger = logger;
	}

	public static void executeQueries(IContext context, ConnectionBusImpl connectionBus,
			ILogNode logger, LimitedExecutor executor, IGetRequest request,
			DataSet dataSet, QueryInstance queryInstance, DataTable mainDataTable) throws ConnectionBusException {
		// The horizontal step is called before the association step, on the same main table and
		// data set.
		HorizontalDataRetriever.executeHorizontalQueries(context, connectionBus, logger, executor, request, dataSet, queryInstance, mainDataTable);

		AssociationDataRetriever.executeAssociationQueries(context, connectionBus, logger, executor, request, dataSet, queryInstance, mainDataTable);
	}

	/**
	 * Lets subclasses run association queries for an id list they already hold, reusing this
	 * retriever's state and skipping the id extraction from the main table.
	 */
	protected void executeDependentAssociationQueries(List<QueryInstance> queryInstances, List<Long> ids) throws ConnectionBusException {
		new AssociationDataRetriever(context, connectionBus, logger, executor, request, dataSet, queryInstance, mainDataTable).executeQueriesPerQueryInstance(queryInstances, ids);
	}
}

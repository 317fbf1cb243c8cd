/*
 * Shared base for the two dependent-data workers. It holds the request state they both need, plus
 * a static entry point that runs horizontal retrieval and then association retrieval for one main
 * table. Both write into the same DataSet.
 */
package com.dravivo.connectionbus.retrieve.dependentexecutions;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.TokenResolver;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.LimitedExecutor;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.core.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.List;

public abstract class DependentDataRetriever {

	protected final IContext context;
	protected final ConnectionBusImpl connectionBus;
	protected final ILogNode logger;
	protected final ICore core;
	protected final LimitedExecutor executor;

	protected final InternalGetRequest request;
	protected final DataSet dataSet;
	protected final QueryInstance queryInstance;
	protected final InternalDataTable mainDataTable;
	protected final TokenResolver tokenResolver;

	/**
	 * Caps both the number of union copies built for a limited query and the number of ids bound
	 * to it when a limit or offset is present.
	 */
	protected final static int MAX_IDS_PER_QUERY = 1000;
	
	protected DependentDataRetriever(IContext context, ConnectionBusImpl connectionBus, ILogNode logger,
			LimitedExecutor executor, InternalGetRequest request, DataSet dataSet, QueryInstance queryInstance,
			InternalDataTable mainDataTable, TokenResolver tokenResolver) {
		super();
		this.context = context;
		this.connectionBus = connectionBus;
		this.request = request;
		this.dataSet = dataSet;
		this.queryInstance = queryInstance;
		this.mainDataTable = mainDataTable;
		this.executor = executor;
		// connectionBus must be non-null, since the core is taken from it at construction.
		this.core = connectionBus.getCore();
		this.logger = logger;
		this.tokenResolver = tokenResolver;
	}

	public static void executeQueries(IContext context, ConnectionBusImpl connectionBus, ILogNode logger,
			LimitedExecutor executor, InternalGetRequest request, DataSet dataSet,
			QueryInstance queryInstance, InternalDataTable mainDataTable, TokenResolver tokenResolver) throws ConnectionBusException {
		
		// Horizontal (subtype) tables are appended to the DataSet before association tables. The
		// association retriever's unnamed results attach to the last appended table.
		HorizontalDataRetriever.executeHorizontalQueries(context, connectionBus, logger, executor, request, dataSet, queryInstance, mainDataTable,
				tokenResolver);
		AssociationDataRetriever.executeAssociationQueries(context, connectionBus, logger, executor, request, dataSet, queryInstance, mainDataTable,
				tokenResolver);
		
	}
	
	/**
	 * Uses this retriever's queryInstance and mainDataTable with explicitly given ids, skipping
	 * the id extraction from main-table columns. As a result, any main-table parent links in those
	 * results point at this retriever's main table.
	 */
	protected void executeDependentAssociationQueries(List<QueryInstance> queryInstances, List<Long> ids) throws ConnectionBusException {
		AssociationDataRetriever adr = new AssociationDataRetriever(context, connectionBus, logger, executor, request, dataSet,
				queryInstance, mainDataTable, tokenResolver);
		adr.executeQueriesPerQueryInstance(queryInstances, ids);
	}
	
}

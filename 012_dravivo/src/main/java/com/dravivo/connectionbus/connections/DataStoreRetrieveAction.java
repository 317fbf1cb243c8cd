/*
 * Wraps a retrieval of one or more select queries against a JDBC data store as a Callable, so it
 * can be handed to an executor. call runs all queries as a single JDBCRequestData under the
 * captured execution context. toString lists the context and each query for logging.
 */
package com.dravivo.connectionbus.connections;

import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.connections.jdbc.JDBCRequestData;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.datastorage.ExecutionContext;

import java.util.concurrent.Callable;

public class DataStoreRetrieveAction implements Callable<DataSet> {

	private final ExecutionContext executionContext;
	private final JDBCDataStore dataStore;
	
	private final SelectQuery[] selectQueries;
	
	public DataStoreRetrieveAction(ExecutionContext executionContext, JDBCDataStore dataStore, SelectQuery... selectQueries) {
		this.executionContext = executionContext;
		this.dataStore = dataStore;
		
		// The varargs array is kept as given; toString iterates it, so it must not be null.
		this.selectQueries = selectQueries;
	}
	
	@Override
	public DataSet call() throws Exception {
		return dataStore.retrieve(executionContext, new JDBCRequestData(selectQueries));
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder("[DataStoreRetrieveAction:: Context:");
		b.append(executionContext);
		
		for(SelectQuery query : selectQueries) {
			b.append(" SQL: [");
			b.append(query);
			b.append(']');
		}
		
		b.append("]");
		
		return b.toString();
	}
}

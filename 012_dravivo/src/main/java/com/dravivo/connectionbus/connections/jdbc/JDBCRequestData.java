/*
 * Request data for JDBC retrieval, carrying the SelectQuery array given to the varargs constructor
 * and returned as is by getQueries.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.connectionbus.retrieve.RequestData;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;

public class JDBCRequestData extends RequestData {

	SelectQuery[] queries ;

	public JDBCRequestData (SelectQuery...queries) {
		this.queries = queries;
	}

	public SelectQuery[] getQueries() {
		return queries;
	}

}

/*
 * Holds an already parsed SelectQuery. It is the end form that the other get requests convert
 * into, so getSuitableRequest returns the request itself.
 */
package com.dravivo.connectionbus.retrieve.requests;

import com.dravivo.connectionbus.interfaces.requests.types.IOQLGetRequest;
import com.dravivo.connectionbus.retrieve.GetRequest;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.systemwideinterfaces.core.IContext;

public class OQLGetRequest extends GetRequest implements IOQLGetRequest {
	
	private SelectQuery query;

	@Override
	public SelectQuery getQuery() {
		return query;
	}

	public void setQuery(SelectQuery query) {
		this.query = query;
	}

	@Override
	public IOQLGetRequest getSuitableRequest(IContext context) {
		return this;
	}

	@Override
	public String toString() {
		// Without a query, the text form is an empty string instead of null.
		if(query != null) {
			return query.toString();
		}
		else return "";
	}

	@Override
	public String toTraceString() {
		return null;
	}

}

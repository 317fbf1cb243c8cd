/*
 * A get request whose retrieval is described by an OQL select query.
 */
package com.dravivo.connectionbus.interfaces.requests.types;

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;

public interface IOQLGetRequest extends GetRequest
{
	public SelectQuery getQuery();
}

package com.dravivo.connectionbus.interfaces.requests.types;

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;

/**
 * A get request that carries its query as an OQL SelectQuery.
 */
public interface IOQLGetRequest extends IGetRequest
{
	public SelectQuery getQuery();
}

/*
 * Turns a meta primitive into a ready-to-run OQL request for the next value of its auto number
 * attribute. The query text comes from QueryParser.parseAutoNumberQuery, and the request asks for
 * ResultType.RAW.
 */
package com.dravivo.connectionbus.retrieve.requests;

import com.dravivo.connectionbus.QueryParser;
import com.dravivo.connectionbus.interfaces.requests.types.IOQLGetRequest;
import com.dravivo.connectionbus.retrieve.GetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class AutoNumberNextValueGetRequest extends GetRequest {
	
	private QueryParser queryParser;
	private IMetaPrimitive metaPrimitive;
	
	public AutoNumberNextValueGetRequest(QueryParser queryParser, IMetaPrimitive primitive) {
		this.queryParser = queryParser;
		this.metaPrimitive = primitive;
	}
	
	/**
	 * Builds a raw OQL request that retrieves the next value of the auto number attribute.
	 */
	@Override
	public IOQLGetRequest getSuitableRequest(IContext context) {
		// Unlike the other request builders, this one makes no GetRequest.copy call, so only the
		// query and the result type are set on the new request.
		OQLGetRequest req = new OQLGetRequest();
		req.setQuery(this.queryParser.parseAutoNumberQuery(metaPrimitive));
		req.setResultType(ResultType.RAW);
		return req;
	}

	@Override
	public String toTraceString() {
		return null;
	}

}

/*
 * Wraps a textual OQL query plus optional predefined parameters and converts them into an
 * OQLGetRequest. QueryParser parses the text, the parameters are attached to the parsed
 * SelectQuery, and the shared GetRequest settings are copied onto the new request.
 */
package com.dravivo.connectionbus.retrieve.requests;

import com.dravivo.connectionbus.QueryParser;
import com.dravivo.connectionbus.interfaces.requests.types.IOQLGetRequest;
import com.dravivo.connectionbus.retrieve.GetRequest;
import com.dravivo.connectionbus.retrieve.parameters.ParameterMap;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

public class OQLTextGetRequest extends TextGetRequest implements
		IOQLTextGetRequest {
	
	private IParameterMap parameters;
	private QueryParser queryParser;
	
	public OQLTextGetRequest(QueryParser queryParser) {
		this.queryParser = queryParser;
	}

	public IParameterMap getParameters() {
		return parameters;
	}

	public void setParameters(IParameterMap parameters) {
		this.parameters = parameters;
	}

	/**
	 * Supplies the ParameterMap type that getSuitableRequest later casts the parameters to.
	 */
	@Override
	public ParameterMap createParameterMap() {
		return new ParameterMap();
	}

	@Override
	public IOQLGetRequest getSuitableRequest(IContext context) {
		SelectQuery query = queryParser.parseOQLQuery(this.getQuery());
		if(getParameters() != null) {
			// Any IParameterMap set on this request must be a ParameterMap, or this cast throws
			// ClassCastException. Null parameters are simply skipped.
			query.setPreDefinedParameterValues((ParameterMap) getParameters());
		}
		
		OQLGetRequest req = new OQLGetRequest();
		GetRequest.copy(this, req);
		req.setQuery(query);
		
		return req;
	}

	@Override
	public String toTraceString() {
		return null;
	}

}

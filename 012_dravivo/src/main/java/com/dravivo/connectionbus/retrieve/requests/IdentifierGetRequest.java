/*
 * Collects object identifiers and turns them into an OQL request that fetches those objects by ID.
 * Identifiers are gathered through the add and remove methods. getSuitableRequest then copies the
 * shared GetRequest settings and asks QueryParser for an ID-list query, while toString and
 * toTraceString give a short and a full text form.
 */
package com.dravivo.connectionbus.retrieve.requests;

import com.dravivo.connectionbus.QueryParser;
import com.dravivo.connectionbus.interfaces.requests.types.IOQLGetRequest;
import com.dravivo.connectionbus.retrieve.GetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IIdentifierGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import scala.collection.JavaConversions;

public class IdentifierGetRequest extends GetRequest implements
		IIdentifierGetRequest {
	
	/**
	 * The list keeps insertion order and allows duplicates. getIdentifiers hands out this same
	 * list, so changes made through it change the request.
	 */
	private List<IDravivoIdentifier> identifiers;
	private QueryParser queryParser;
	
	public IdentifierGetRequest(QueryParser queryParser) {
		this.queryParser = queryParser;
		identifiers = new ArrayList<IDravivoIdentifier>();
	}

	public void addIdentifier(IDravivoIdentifier identifier) {
		identifiers.add(identifier);
	}

	/**
	 * A null collection is skipped, leaving the list unchanged.
	 */
	public void addIdentifiers(Collection<IDravivoIdentifier> identifiers) {
		if (identifiers != null) {
			this.identifiers.addAll(identifiers);
		}
	}

	public List<IDravivoIdentifier> getIdentifiers() {
		return identifiers;
	}

	/**
	 * Only the first equal element is removed, so an identifier added twice stays in the list
	 * once.
	 */
	public void removeIdentifier(IDravivoIdentifier identifier) {
		identifiers.remove(identifier);
	}

	@Override
	public IOQLGetRequest getSuitableRequest(IContext context) {
		OQLGetRequest req = new OQLGetRequest();
		GetRequest.copy(this, req);
		// The list is converted to an immutable Scala List, so the query gets a snapshot of the
		// identifiers as they are at this moment.
		req.setQuery(queryParser.parseIDListQuery(JavaConversions.asScalaBuffer(identifiers).toList()));
		return req;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName()).append(": ");
		builder.append(" Object types: [");
		// The set keeps each object type once. For identifiers of types A, A and B the output
		// lists A and B, in no fixed order.
		Set<String> entities = new HashSet<String>();
		for (IDravivoIdentifier id : identifiers)
			entities.add(id.getObjectType());
		builder.append(StringUtils.join(entities.toArray(),','));
		builder.append("]");
		return builder.toString();
	}
	
	@Override
	public String toTraceString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName());
		builder.append(SystemUtils.LINE_SEPARATOR);
		builder.append('{');
		
		// An empty list yields the class name followed by an empty pair of braces on separate
		// lines.
		for(IDravivoIdentifier id : identifiers) {
			builder.append(SystemUtils.LINE_SEPARATOR);
			builder.append("\t");
			
			builder.append(id);
		}
		builder.append(SystemUtils.LINE_SEPARATOR);
		builder.append('}');
		
		return builder.toString();
	}

}

package com.dravivo.connectionbus.retrieve.requests;

import com.dravivo.basis.connectionbus.requests.types.IdentifierGetRequest;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.queryparser.QueryParser;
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

/**
 * Implementation of the {@link IdentifierGetRequest} interface, used
 * to retrieve a set with objects starting from a list of identifiers of the
 * objects.
 */
public class InternalIdentifierGetRequest extends InternalGetRequest implements IdentifierGetRequest {
	
	/**
	 * Keeps insertion order and allows duplicates; toString calls getObjectType on each entry, so
	 * entries must be non-null.
	 */
	private List<IDravivoIdentifier> identifiers;
	private QueryParser queryParser;
	
	public InternalIdentifierGetRequest(QueryParser queryParser) {
		this.queryParser = queryParser;
		this.identifiers = new ArrayList<IDravivoIdentifier>();
	}
	
	public void addIdentifier(IDravivoIdentifier identifier) {
		this.identifiers.add(identifier);
	}
	
	/**
	 * Adds all given identifiers; a null collection is ignored.
	 */
	public void addIdentifiers(Collection<IDravivoIdentifier> identifiers) {
		if (identifiers != null) {
			this.identifiers.addAll(identifiers);
		}
	}
	
	/**
	 * Returns the live list, so changes through it affect any query built afterwards.
	 */
	public List<IDravivoIdentifier> getIdentifiers() {
		return this.identifiers;
	}

	@Override
	public InternalOqlGetRequest getSuitableRequest(IContext context) {
		InternalOqlGetRequest newRequest = new InternalOqlGetRequest();
		InternalGetRequest.copy(this, newRequest);		// Copy some properties
		// toList copies the wrapped buffer into an immutable Scala list, so identifiers added
		// after this call do not reach the parser.
		newRequest.setQuery(queryParser.parseIDListQuery(JavaConversions.asScalaBuffer(identifiers).toList()));
		return newRequest;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String createLogLine() {
		// Logged without the class name; toTraceString includes it.
		return logLine("Identifiers", toLogString(false));
	}

	/**
	 * Creates a string of the internal state of the request.
	 * @param includeClass indicates if the class name should be included in the log line.
	 */
	private String toLogString(boolean includeClass) {
		StringBuilder strb = new StringBuilder();
		if (includeClass) {
			strb.append(getClass().getSimpleName());
			strb.append(SystemUtils.LINE_SEPARATOR);
		}
		strb.append('{');
		// One tab-indented identifier per line; an empty list gives "{", a line break and "}".
		for(IDravivoIdentifier id : identifiers) {
			strb.append(SystemUtils.LINE_SEPARATOR).append("\t").append(id);
		}
		strb.append(SystemUtils.LINE_SEPARATOR).append('}');
		return strb.toString();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder strb = new StringBuilder();
		strb.append(getClass().getSimpleName()).append(": "); // shorten the request class
		strb.append(" Object types: [");
		// A set collapses repeated object types, and HashSet order is unspecified. For example,
		// two identifiers of type A and one of type B print as "A,B" or "B,A".
		Set<String> set = new HashSet<>(); 
		for (IDravivoIdentifier identifier : identifiers) {
    		set.add(identifier.getObjectType());
		}
    	strb.append(StringUtils.join(set.toArray(), ','));
    	strb.append("]");
		return strb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toTraceString() {
		return toLogString(true);
	}
	
}

/*
 * Carries one mapped select query with what running it needs: an optional count query, aggregate
 * row queries, child queries that depend on its results, association details, the originating
 * request, meta object access ids and a retrieval schema. The lists are created on first add, so
 * their getters return null until then. Equality and hash code use only the main query and the
 * dependent queries, so instances differing only in the other fields count as equal.
 */
package com.dravivo.connectionbus.retrieve.query;

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.SystemUtils;

public class QueryInstance {
	
	private SelectQuery query;
	private SelectQuery countQuery;
	private List<SelectQuery> aggregateRowQueries;
	/**
	 * A tree of child queries that toString, equals and hashCode each recurse into.
	 */
	private List<QueryInstance> dependentQueries;
	private boolean isAssociationQuery;
	private String simpleAssociationName;
	/**
	 * getAssociationDepth reads the retrieval schema of this request to choose the depth of
	 * dependent queries.
	 */
	private IGetRequest originalRequest;
	private Set<UUID> metaobjectAccessIds;
	/**
	 * When it names meta primitives, the horizontal retrieval for this query is skipped.
	 */
	private IRetrievalSchema retrievalSchema;

	public SelectQuery getQuery() {
		return query;
	}

	public void setQuery(SelectQuery query) {
		this.query = query;
	}

	public final SelectQuery getCountQuery() {
		return this.countQuery;
	}

	public final void setCountQuery(SelectQuery countQuery) {
		this.countQuery = countQuery;
	}

	public void addAggregateRowQuery(SelectQuery aggregateRowQuery) {
		if (this.aggregateRowQueries == null) {
			this.aggregateRowQueries = new ArrayList<>();
		}
		this.aggregateRowQueries.add(aggregateRowQuery);
	}

	public List<SelectQuery> getAggregateRowQueries() {
		return this.aggregateRowQueries;
	}

	public List<QueryInstance> getDependentQueries() {
		return dependentQueries;
	}

	/**
	 * Even a call with no arguments creates the list, so getDependentQueries then returns an empty
	 * list rather than null.
	 */
	public void addDependentQueries(QueryInstance... qis) {
		if (this.dependentQueries == null) {
			this.dependentQueries = new ArrayList<QueryInstance>();
		}
		for (QueryInstance qi : qis) {
			this.dependentQueries.add(qi);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (query != null) {
			sb.append(query);
		}
		if (dependentQueries != null && dependentQueries.size() > 0) {
			sb.append(SystemUtils.LINE_SEPARATOR);
			sb.append("Dependent queries:");
			sb.append(SystemUtils.LINE_SEPARATOR);
			sb.append('{');
			for (QueryInstance dependentQueryInstance : dependentQueries) {
				sb.append(SystemUtils.LINE_SEPARATOR);
				sb.append(dependentQueryInstance.toString());
			}
			sb.append(SystemUtils.LINE_SEPARATOR);
			sb.append('}');
		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dependentQueries == null) ? 0 : dependentQueries.hashCode());
		result = prime * result + ((query == null) ? 0 : query.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QueryInstance other = (QueryInstance) obj;
		if (dependentQueries == null) {
			if (other.dependentQueries != null)
				return false;
		} else if (!dependentQueries.equals(other.dependentQueries))
			return false;
		if (query == null) {
			if (other.query != null)
				return false;
		} else if (!query.equals(other.query))
			return false;
		return true;
	}

	public final boolean isAssociationQuery() {
		return this.isAssociationQuery;
	}

	public final void setAssociationQuery(boolean isAssociationQuery) {
		this.isAssociationQuery = isAssociationQuery;
	}

	public final IGetRequest getOriginalRequest() {
		return this.originalRequest;
	}

	public final void setOriginalRequest(IGetRequest originalRequest) {
		this.originalRequest = originalRequest;
	}

	public final Set<UUID> getMetaobjectAccessIds() {
		return this.metaobjectAccessIds;
	}

	public final void setMetaobjectAccessIds(Set<UUID> metaobjectAccessIds) {
		this.metaobjectAccessIds = metaobjectAccessIds;
	}

	public final String getSimpleAssociationName() {
		return this.simpleAssociationName;
	}

	public final void setSimpleAssociationName(String simpleAssociationName) {
		this.simpleAssociationName = simpleAssociationName;
	}

	public IRetrievalSchema getRetrievalSchema() {
		return retrievalSchema;
	}

	public void setRetrievalSchema(IRetrievalSchema retrievalSchema) {
		this.retrievalSchema = retrievalSchema;
	}

}

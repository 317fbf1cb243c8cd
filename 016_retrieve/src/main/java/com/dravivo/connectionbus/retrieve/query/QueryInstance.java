/*
 * Holds one mapped select query, together with an optional count query, any aggregate-row queries
 * and a list of association query pairs that make a tree of nested QueryInstances. It also carries
 * an association flag, a simple association name, metaobject access ids and a retrieval schema.
 * Equality and hashing use only the main query and the association pairs. toString prints the
 * whole tree recursively.
 */
package com.dravivo.connectionbus.retrieve.query;

import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.Pair;

public class QueryInstance {

    private SelectQuery query;

    private SelectQuery countQuery;

    /** The queries that will calculate aggregate values over the result set, resulting in a single data row. */
    private List<SelectQuery> aggregateRowQueries = new ArrayList<>();

    /**
     * Each pair holds up to two nested instances, and either side may be null. The getter returns
     * this same list.
     */
    private final List<Pair<QueryInstance, QueryInstance>> associationQueries = new ArrayList<Pair<QueryInstance, QueryInstance>>();

    private boolean isAssociationQuery;

    private String simpleAssociationName;

    /**
     * Stays null until set.
     */
    private Set<UUID> metaobjectAccessIds;

    private RetrievalSchema retrievalSchema;

    public SelectQuery getQuery() {
        return query;
    }

    public void setQuery(SelectQuery query) {
        this.query = query;
    }

    public final SelectQuery getCountQuery() {
        return countQuery;
    }

    public final void setCountQuery(SelectQuery countQuery) {
        this.countQuery = countQuery;
    }

    public void addAggregateRowQuery(SelectQuery query) {
        this.aggregateRowQueries.add(query);
    }

    /** Returns any queries that will result in aggregate data rows. Can be empty. */
    public List<SelectQuery> getAggregateRowQueries() {
        // Returns the live list, so changes made by the caller affect this instance.
        return this.aggregateRowQueries;
    }

    /**
     * Flattens only the direct association pairs, left before right, and skips nulls. For example,
     * pairs (A, null) and (B, C) give [A, B, C]. Nested instances are not expanded.
     */
    public List<QueryInstance> getDependentQueries() {
        List<QueryInstance> dependentQueries = new ArrayList<QueryInstance>();
        for (Pair<QueryInstance, QueryInstance> association : associationQueries) {
            if (association.getLeft() != null) {
                dependentQueries.add(association.getLeft());
            }
            if (association.getRight() != null) {
                dependentQueries.add(association.getRight());
            }
        }
        return dependentQueries;
    }

    /**
     * Returns the live list, so adding to it has the same effect as addAssociationQuery.
     */
    public List<Pair<QueryInstance,QueryInstance>> getAssociationQueries() {
        return associationQueries;
    }

    public void addAssociationQuery(Pair<QueryInstance, QueryInstance> value) {
        associationQueries.add(value);
    }


    /**
     * Nested instances print inside their own braces through the recursive toString call, so
     * deeper levels show up as nested blocks.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        if (query != null) {
            result.append(query);
        }
        List<QueryInstance> dependentQueries = getDependentQueries();
        if (dependentQueries != null && dependentQueries.size() > 0) {
            result.append(SystemUtils.LINE_SEPARATOR);
            result.append("Dependent queries:");            
            result.append(SystemUtils.LINE_SEPARATOR);            
            result.append('{');
            for (QueryInstance queryInstance : dependentQueries) {
                result.append(SystemUtils.LINE_SEPARATOR);            
                result.append(queryInstance.toString());
            }
            result.append(SystemUtils.LINE_SEPARATOR);            
            result.append('}');
        }
        return result.toString();
    }

    /**
     * Only the association pairs and the main query feed the hash. Count, aggregate and flag
     * fields do not affect equality. Mutating the query or pairs while the instance sits in a
     * hash-based collection changes its hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + associationQueries.hashCode();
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
        if (!associationQueries.equals(other.associationQueries))
            return false;
        if (query == null) {
            if (other.query != null)
                return false;
        } else if (!query.equals(other.query))
            return false;
        return true;
    }

    public final boolean isAssociationQuery() {
        return isAssociationQuery;
    }

    public final void setAssociationQuery(boolean isAssociationQuery) {
        this.isAssociationQuery = isAssociationQuery;
    }

    public final Set<UUID> getMetaobjectAccessIds() {
        return metaobjectAccessIds;
    }

    public final void setMetaobjectAccessIds(Set<UUID> metaobjectAccessIds) {
        this.metaobjectAccessIds = metaobjectAccessIds;
    }

    public final String getSimpleAssociationName() {
        return simpleAssociationName;
    }

    public final void setSimpleAssociationName(String simpleAssociationName) {
        this.simpleAssociationName = simpleAssociationName;
    }

    public RetrievalSchema getRetrievalSchema() {
        return retrievalSchema;
    }

    public void setRetrievalSchema(RetrievalSchema retrievalSchema) {
        this.retrievalSchema = retrievalSchema;
    }


}

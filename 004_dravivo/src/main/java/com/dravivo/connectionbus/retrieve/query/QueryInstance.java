/*
 * Bundles the select query built for one retrieval with its count query, its aggregate row queries
 * and its association queries. Each association is held as a pair of nested query instances. The
 * dependent queries are the non-null halves of those pairs, flattened in insertion order. toString
 * prints the main query and then each dependent query, recursing into nested instances. Equality
 * and hash code use only the main query and the association pairs. The count query, aggregate
 * queries, access ids, association name and retrieval schema play no part in them.
 */
package com.dravivo.connectionbus.retrieve.query;

import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import scala.Tuple2;

public class QueryInstance {
    private SelectQuery query;
    private SelectQuery countQuery;
    private List<SelectQuery> aggregateRowQueries = new ArrayList<>();
    /**
     * Each pair holds two nested instances for one association. Either side may be null, and
     * getDependentQueries skips a null side.
     */
    private final List<Tuple2<QueryInstance, QueryInstance>> associationQueries = new ArrayList<>();
    private String simpleAssociationName;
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

    public void addAggregateRowQuery(SelectQuery aggregateRowQuery) {
        aggregateRowQueries.add(aggregateRowQuery);
    }

    public List<SelectQuery> getAggregateRowQueries() {
        return aggregateRowQueries;
    }

    /**
     * Walks the pairs in order, taking the first element and then the second, and drops nulls. For
     * example, pairs (a, null) and (b, c) give [a, b, c]. A new list is built on each call, so
     * adding to it does not change this instance.
     */
    public List<QueryInstance> getDependentQueries() {
        List<QueryInstance> queries = new ArrayList<>();
        for (Tuple2<QueryInstance, QueryInstance> associationQuery : associationQueries) {
            if (associationQuery._1 != null) {
                queries.add(associationQuery._1);
            }
            if (associationQuery._2 != null) {
                queries.add(associationQuery._2);
            }
        }
        return queries;
    }

    /**
     * Returns the live list, so a caller that adds to it changes this instance's dependent
     * queries, equality and hash code.
     */
    public List<Tuple2<QueryInstance, QueryInstance>> getAssociationQueries() {
        return associationQueries;
    }

    public void addAssociationQuery(Tuple2<QueryInstance, QueryInstance> associationQueries) {
        this.associationQueries.add(associationQueries);
    }

    public String toString() {
        return toString(true);
    }

    /**
     * Each dependent instance is rendered through its own toString(), which keeps newlines. Only
     * when keepNewlines is false is that text flattened. The block opens with "Dependent Queries:
     * {", puts each entry on its own line indented by two spaces, and closes with a brace on its
     * own line.
     */
    public String toString(Boolean keepNewlines) {
        StringBuilder result = new StringBuilder();
        if (query != null) {
            result.append(withoutNewlines(keepNewlines, query.toString()));
        }
        List<QueryInstance> dependentQueries = getDependentQueries();
        if (dependentQueries != null && !dependentQueries.isEmpty()) {
            result.append(System.lineSeparator());
            result.append("Dependent Queries: {");
            for (QueryInstance dependentQueryInstance : dependentQueries) {
                result.append(System.lineSeparator());
                result.append("  ");
                result.append(withoutNewlines(keepNewlines, dependentQueryInstance.toString()));
            }
            result.append(System.lineSeparator());
            result.append('}');
        }
        return result.toString();
    }

    private String withoutNewlines(Boolean keepNewlines, String input) {
        // Replaces every newline, together with the whitespace around it, by one space. For
        // example, "SELECT a\n  FROM t" becomes "SELECT a FROM t". keepNewlines must not be null,
        // because it is unboxed here.
        return keepNewlines ? input : input.replaceAll("\\s*\n\\s*", " ");
    }

    /**
     * Uses the same two fields as equals, so instances that are equal get equal hash codes.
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
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        QueryInstance other = (QueryInstance) obj;
        if (!associationQueries.equals(other.associationQueries)) {
            return false;
        }
        if (query == null) {
            if (other.query != null) {
                return false;
            }
        } else if (!query.equals(other.query)) {
            return false;
        }
        return true;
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

/*
 * Pairs an association name with an optional nested retrieval schema describing what to fetch
 * across that association. toString yields just the name.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.basis.connectionbus.requests.MetaAssociationSchema;

public class InternalMetaAssociationSchema implements MetaAssociationSchema {
    private String metaAssociationName;
    private InternalRetrievalSchema retrievalSchema;

    /**
     * retrievalSchema may be null; InternalRetrievalSchema.copyFrom passes null when the source
     * association had none.
     */
    public InternalMetaAssociationSchema(String metaAssociationName, InternalRetrievalSchema retrievalSchema) {
        this.metaAssociationName = metaAssociationName;
        this.retrievalSchema = retrievalSchema;
    }

    @Override
    public String getMetaAssociationName() {
        return metaAssociationName;
    }

    @Override
    public InternalRetrievalSchema getRetrievalSchema() {
        return retrievalSchema;
    }

    @Override
    public String toString() {
        return metaAssociationName;
    }
}

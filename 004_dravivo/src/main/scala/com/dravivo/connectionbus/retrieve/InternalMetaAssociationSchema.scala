/*
 * Wraps an association name and its internal retrieval schema as a MetaAssociationSchema, exposing
 * both through getters.
 */
package com.dravivo.connectionbus.retrieve

import com.dravivo.basis.connectionbus.requests.MetaAssociationSchema

case class InternalMetaAssociationSchema(
    metaAssociationName: String,
    retrievalSchema: InternalRetrievalSchema
) extends MetaAssociationSchema {

    override def getMetaAssociationName: String =
        metaAssociationName

    override def getRetrievalSchema: InternalRetrievalSchema =
        retrievalSchema

    /**
     * Only the name is rendered, so the schema never appears in logs or joined strings.
     */
    override def toString: String =
        metaAssociationName
}

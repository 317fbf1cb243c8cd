package com.dravivo.basis.connectionbus.requests

import com.dravivo.systemwideinterfaces.connectionbus.requests.IMetaAssociationSchema

/**
 * Asks a retrieval to also return the objects over one association, read with their own schema.
 */
trait MetaAssociationSchema extends IMetaAssociationSchema {

  override def getRetrievalSchema(): RetrievalSchema
}

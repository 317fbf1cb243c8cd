package com.dravivo.systemwideinterfaces.connectionbus.requests

/**
 * Asks a retrieval to also return the objects over one association, read with their own schema.
 */
trait IMetaAssociationSchema {

  def getMetaAssociationName(): String

  def getRetrievalSchema(): IRetrievalSchema
}

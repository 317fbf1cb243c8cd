package com.dravivo.basis.connectionbus.requests

import java.util

import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema

/**
 * The retrieval schema of a get request: what IRetrievalSchema says, plus the associations to
 * follow and the aggregate rows to compute.
 */
trait RetrievalSchema extends IRetrievalSchema {

  def addMetaAssociationSchema(metaAssociationSchema: MetaAssociationSchema): Unit

  def getMetaAssociationSchemas(): util.List[_ <: MetaAssociationSchema]

  def clearMetaAssociationSchemas(): Unit

  /**
   * Copies every setting of the given schema into this one.
   */
  def copyFrom(originalSchema: RetrievalSchema): Unit

  /**
   * Adds one aggregate row: for each member name (in order) the aggregate to compute over it.
   */
  def addAggregateRowDefinition(aggregateRowDefinition: util.LinkedHashMap[String, AggregateFunction]): Unit

  def getAggregateRowDefinitions(): util.List[util.Map[String, AggregateFunction]]
}

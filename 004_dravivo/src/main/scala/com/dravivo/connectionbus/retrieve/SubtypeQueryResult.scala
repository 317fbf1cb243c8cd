package com.dravivo.connectionbus.retrieve

import java.util

import com.dravivo.connectionbus.data.InternalDataTable

import scala.jdk.CollectionConverters._

/**
  * The result of a data query for subtypes.
  *
  * @param mainDataTable the entity data
  * @param assocTables association data
  */
case class SubtypeQueryResult(mainDataTable: InternalDataTable,
                              assocTables: Seq[AssociationQueryResult]) {

  /**
   * Constructor for Java callers, converting the java.util.List of association results to a Scala
   * Seq.
   */
  def this(mainDataTable: InternalDataTable, assocTables: util.List[AssociationQueryResult]) = {
    this(mainDataTable, assocTables.asScala.toSeq)
  }

}

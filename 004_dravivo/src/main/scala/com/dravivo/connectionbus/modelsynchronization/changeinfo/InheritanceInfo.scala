/*
 * Builds a mutable tree of entity nodes, each holding an entity name and table, with one parent
 * link and a list of children. Callers wire both directions themselves: setSuperInheritanceInfo
 * and addSubInheritanceInfo are independent. Root lookup walks the parent chain, and the
 * file-document checks compare the root's entity name.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table

import java.util
import scala.collection.mutable
import scala.jdk.CollectionConverters._

class InheritanceInfo(entityName: String, table: Table) {
  /**
   * Stays null for a root node; the root lookup treats null as the end of the chain.
   */
  private var superInheritanceInfo: InheritanceInfo = _
  private val subInheritanceInfoList: mutable.Buffer[InheritanceInfo] = mutable.Buffer()
  private val associationInfos: mutable.Buffer[InheritanceAssociationInfo] = mutable.Buffer()
  def addAssociationInfos(associationInfos: util.List[InheritanceAssociationInfo]): Unit = {
    // Appends with no deduplication, so adding the same list twice stores each entry twice.
    this.associationInfos ++= associationInfos.asScala
  }
  def getAssociationInfos: Iterable[InheritanceAssociationInfo] = {
    associationInfos
  }

  def getTable: Table = {
    table
  }

  def setSuperInheritanceInfo(superInheritanceInfo: InheritanceInfo): Unit = {
    this.superInheritanceInfo = superInheritanceInfo
  }

  def getSuperInheritanceInfo: InheritanceInfo = {
    superInheritanceInfo
  }

  def addSubInheritanceInfo(subInheritanceInfo: InheritanceInfo): Unit = {
    this.subInheritanceInfoList += subInheritanceInfo
  }

  def getSubInheritanceInfoList: util.List[InheritanceInfo] = {
    // Returns a live Java view of the buffer, so later additions show through it.
    this.subInheritanceInfoList.asJava
  }

  def getEntityName: String = {
    entityName
  }

  def getHighestSuperInheritanceInfo: InheritanceInfo = {
    // Follows the super chain up to its root
    def getSupremeInfo(info: InheritanceInfo): InheritanceInfo = {
      // For a chain C to B to A, where A has no parent, this returns A.
      Option(info.getSuperInheritanceInfo).map(getSupremeInfo).getOrElse(info)
    }
    getSupremeInfo(this)
  }

  def fileDocumentTable: Option[Table] = {
    // Yields the root's table, not this node's own, and None for non-file-document entities.
    Option.when(isFileDocumentType)(getHighestSuperInheritanceInfo.getTable)
  }

  def isFileDocumentType: Boolean = {
    // TODO Use of constant
    this.getHighestSuperInheritanceInfo.getEntityName == "System.FileDocument"
  }

}

/*
 * Describes a data copy into the existing main database as a synchronization result. It takes
 * entity and association types paired with their row counts and turns each pair into one readable
 * message line. The same lines serve both as the query list and as the DDL command list, which
 * callers may extend or clear. Table and row totals are derived from the same input pairs.
 */
package com.dravivo.connectionbus.modelsynchronization.datacopy

import java.util.{List => JList}

import com.dravivo.basis.connectionbus.modelsynchronization.{
  DatabaseSynchronizationInformation,
  SQLCommand
}
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.{
  Association,
  Entity
}

import scala.jdk.CollectionConverters.SeqHasAsJava

class CopyDatabaseInformation(
    entityTypeWithCounts: List[(Entity, Long)],
    associationTypeWithCounts: List[(Association, Long)])
    extends DatabaseSynchronizationInformation {

  /**
   * Sums the count half of each pair, so an empty list gives 0 and counts 3 and 4 give 7.
   */
  private def count(list: List[(_, Long)]): Long = {
    list.map(_._2).fold(0L)(_ + _)
  }

  override def getReason: Int = 5

  /**
   * Entity lines come first, then association lines, each group in input order; lazy, so the
   * messages are built once and shared by both getters.
   */
  private[datacopy] lazy val infoTexts = {
    def entityMessage(a: (Entity, Long)): String = {
      s"Entity ${a._1.entityName}: ${a._2} rows."
    }

    def associationMessage(a: (Association, Long)): String = {
      val association = a._1.associationName
      val left = a._1.parentEntity.entityName
      val right = a._1.childEntity.entityName
      s"Association ${association} between $left and $right: ${a._2} rows."
    }

    (entityTypeWithCounts map entityMessage) ::: (associationTypeWithCounts map associationMessage)
  }

  override def getDeparameterizedQueries: JList[String] =
    infoTexts.asJava

  /**
   * Being a lazy val, every call returns the same ArrayList, so additions and clears below persist
   * between calls; the copy into ArrayList gives a list that accepts add and clear.
   */
  override lazy val getDDLCommands: JList[SQLCommand] =
    new java.util.ArrayList[SQLCommand](infoTexts.map(new SqlCommandImpl(_): SQLCommand).asJava)

  /**
   * Appends to the shared command list and returns this for chaining.
   */
  override def addDDLCommands(commands: JList[SQLCommand])
    : DatabaseSynchronizationInformation = { getDDLCommands.addAll(commands); this }

  override def clearDDLCommands(): Unit = getDDLCommands.clear()

  /** The copy goes into the main database, which exists already: no name of its own, nothing to create. */
  override def getDatabaseName: String = null

  override def shouldCreateDatabase: Boolean = false

  private[datacopy] def entityTypes = entityTypeWithCounts.map(_._1)
  private[datacopy] def associationTypes =
    associationTypeWithCounts.map(_._1)

  /**
   * Counts list entries, so a type passed twice counts twice.
   */
  lazy val tableCount: Int = entityTypes.size + associationTypes.size

  lazy val rowCount: Long =
    count(entityTypeWithCounts) + count(associationTypeWithCounts)
}

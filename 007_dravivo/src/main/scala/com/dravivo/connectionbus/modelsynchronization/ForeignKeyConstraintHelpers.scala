/*
 * Queues foreign key constraint changes on a table's change info by comparing the model table with
 * the database table: either only the constraints the database lacks are queued for creation, or
 * all are dropped and recreated.
 */
package com.dravivo.connectionbus.modelsynchronization

import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo

import scala.jdk.CollectionConverters.CollectionHasAsScala

trait ForeignKeyConstraintHelpers {

  protected def collectForeignKeyConstraintCreates(tableChangeInfo: TableChangeInfo): Boolean = {
    val modelConstraints = tableChangeInfo.getModelTable.getForeignKeyConstraints.asScala
    val dbConstraints    = tableChangeInfo.getDbTable.getForeignKeyConstraints.asScala

    // Matched by name only, so a constraint whose name exists in the database but whose definition
    // differs is not queued.
    val toBeCreated = modelConstraints
      .filterNot(fkc => dbConstraints.exists(_.name == fkc.name))

    toBeCreated.foreach {
      foreignKeyConstraint =>
        tableChangeInfo.addForeignKeyConstraintToCreate(foreignKeyConstraint)
    }
    toBeCreated.nonEmpty
  }

  protected def recreateAllAssociationForeignKeyConstraints(tableChangeInfo: TableChangeInfo): Unit = {
    tableChangeInfo.getDbTable.getForeignKeyConstraints.asScala.foreach { fkc =>
      tableChangeInfo.addForeignKeyConstraintToRemove(fkc)
    }
    tableChangeInfo.getModelTable.getForeignKeyConstraints.asScala.foreach { fkc =>
      tableChangeInfo.addForeignKeyConstraintToCreate(fkc)
    }
  }
}

package com.dravivo.connectionbus.modelsynchronization

import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.{AssociationUniqueConstraint, MappingUpdater, UniqueConstraint}
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.TableUniqueConstraint

import scala.jdk.CollectionConverters._

/**
  * provides functions for creating and removing unique constraints
  */
trait UniqueConstraintHelpers {

  /**
    * find all unique constraints that have to be removed
    * adds sql commands for dropping the unique constraint
    */
  protected[modelsynchronization] def collectUniqueConstraintRemovals[A <: UniqueConstraint](
      modelConstraints: scala.collection.Map[String, A],
      dbConstraints: scala.collection.Map[String, A],
      tableChangeInfo: TableChangeInfo,
      mappingUpdater: MappingUpdater
  ): Unit = {
    // find all unique constraints that have to be removed
    dbConstraints.values.filterNot(uc => modelConstraints.contains(uc.name)).foreach { uc =>
      // The constraint is gone from the model, so its definition is read from the database table.
      val tuc = tableChangeInfo.getDbTable.getUniqueConstraint(uc.name)
      addUniqueConstraintsToRemove(uc, tuc, tableChangeInfo, mappingUpdater)
    }
  }

  /**
    * find all unique constraints that have to be created
    * adds sql commands for creating the unique constraint
    */
  protected[modelsynchronization] def collectUniqueConstraintCreates[A <: UniqueConstraint](
      modelConstraints: scala.collection.Map[String, A],
      dbConstraints: scala.collection.Map[String, A],
      tableChangeInfo: TableChangeInfo,
      mappingUpdater: MappingUpdater
  ): Unit = {
    modelConstraints.values.filterNot(uc => dbConstraints.contains(uc.name)).foreach { uc =>
      // The constraint does not exist in the database yet, so its definition is read from the
      // model table.
      val tuc = tableChangeInfo.getModelTable.getUniqueConstraint(uc.name)
      addUniqueConstraintsToCreate(uc, tuc, tableChangeInfo, mappingUpdater)
    }
  }

  /**
    * drops all database unique constraints not yet scheduled for removal and
    * creates all unique constraints of the model table
    */
  protected[modelsynchronization] def recreateAllAssociationUniqueConstraints(
      modelUniqueConstraintMap: scala.collection.Map[String, AssociationUniqueConstraint],
      dbUniqueConstraintMap: scala.collection.Map[String, AssociationUniqueConstraint],
      tableChangeInfo: TableChangeInfo,
      mappingUpdater: MappingUpdater
  ): Unit = {
    for {
      // Skips constraints already scheduled for removal, so no drop command is added twice.
      tuc <- tableChangeInfo.getDbTable.getUniqueConstraints.asScala if tableChangeInfo.getUniqueConstraintToRemove(tuc.name).isEmpty
    } {
      // Throws NoSuchElementException unless the map holds every constraint of the database table.
      addUniqueConstraintsToRemove(dbUniqueConstraintMap(tuc.name), tuc, tableChangeInfo, mappingUpdater)
    }
    // Every database constraint is now scheduled for removal, so every model constraint is created
    // again, including unchanged ones.
    for (tuc <- tableChangeInfo.getModelTable.getUniqueConstraints.asScala) {
      addUniqueConstraintsToCreate(modelUniqueConstraintMap(tuc.name), tuc, tableChangeInfo, mappingUpdater)
    }
  }

  private def addUniqueConstraintsToCreate(
      uc: UniqueConstraint,
      tuc: TableUniqueConstraint,
      tableChangeInfo: TableChangeInfo,
      mappingUpdater: MappingUpdater
  ): Unit = {
    // The change info entry and the system table commands are always added together.
    tableChangeInfo.addUniqueConstraintToCreate(tuc)
    mappingUpdater.addCreateUniqueConstraintCommands(tableChangeInfo.getSystemTableUpdates, uc)
  }

  private def addUniqueConstraintsToRemove(
      uc: UniqueConstraint,
      tuc: TableUniqueConstraint,
      tableChangeInfo: TableChangeInfo,
      mappingUpdater: MappingUpdater
  ): Unit = {
    tableChangeInfo.addUniqueConstraintToRemove(tuc)
    mappingUpdater.addDropUniqueConstraintCommands(tableChangeInfo.getSystemTableUpdates, uc)
  }

}

/*
 * Turns one entity into SQL commands that record its mapping metadata, and appends them to the
 * caller's list. It first adds one insert into the entity table, then the commands for the
 * entity's attributes, remote primary key attributes, indices and unique constraints, in that
 * order. Column names come from mc, and each query is rendered by queryRenderer. Subclasses decide
 * how indices are written through addCreateIndexCommands.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.retrieve.query.oql._

import java.util
import scala.jdk.CollectionConverters._

abstract class MappingUpdaterBase(override val mc: MappingConstants, override val queryRenderer: IOqlRenderer) extends
  AttributeLikeMappingUpdater with UniqueConstraintMappingUpdater {
  /**
   * Abstract: each subclass decides which commands an index produces and adds them to the list.
   */
  def addCreateIndexCommands(commands: util.List[SQLCommand], entityIndex: EntityIndex): Unit

  def addCreateEntityCommands(commands: util.List[SQLCommand], entity: Entity): Unit = {
    val insertQuery: InsertQuery = new InsertQuery
    insertQuery.setLocation(new FromLocation(mc.getEntity))

    insertQuery.addUpdateTerm(
      new UpdateTerm(new SelectorLocation(mc.getEntityId), ValueUnknown.getInstanceWithValue(entity.guid.toString))
    )
    insertQuery.addUpdateTerm(
      new UpdateTerm(new SelectorLocation(mc.getEntityEntityName), ValueUnknown.getInstanceWithValue(entity.entityName))
    )
    insertQuery.addUpdateTerm(
      new UpdateTerm(new SelectorLocation(mc.getEntityTableName), ValueUnknown.getInstanceWithValue(entity.tableName))
    )
    // The super entity column is set only for entities that have a parent; for root entities the
    // insert leaves it out.
    Option(entity.superEntityGuid).foreach(superEntityId =>
      insertQuery.addUpdateTerm(
        new UpdateTerm(
          new SelectorLocation(mc.getEntitySuperentityId), ValueUnknown.getInstanceWithValue(superEntityId.toString)
        )
      )
    )
    insertQuery.addUpdateTerm(
      new UpdateTerm(new SelectorLocation(mc.getEntityIsRemote), ValueUnknown.getInstanceWithValue(entity.isRemote))
    )
    insertQuery.addUpdateTerm(
      new UpdateTerm(
        new SelectorLocation(mc.getEntityHasRemotePrimaryKey),
        ValueUnknown.getInstanceWithValue(entity.hasRemotePrimaryKey)
      )
    )

    // The entity's insert goes into the list before any attribute, index or constraint command, so
    // running the list in order writes the entity row first.
    val command: SQLCommand = new SqlCommandImpl(queryRenderer.render(insertQuery))
    commands.add(command)

    entity.getAttributes.asScala.foreach(attribute =>
      addCreateAttributeCommands(commands, attribute)
    )
    entity.getRemotePrimaryKeyAttributes.foreach(attribute =>
      addCreateRemotePrimaryKeyAttributeCommands(commands, attribute)
    )
    entity.getIndices.asScala.foreach(entityIndex =>
      addCreateIndexCommands(commands, entityIndex))
    entity.uniqueConstraintsList.foreach(uniqueConstraint =>
      addCreateUniqueConstraintCommands(commands, uniqueConstraint)
    )
  }

}

package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.connectionbus.retrieve.query.oql.{SelectorLocation, UpdateQuery}
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.systemwideinterfaces.core.IContext

import scala.collection.JavaConverters._

trait SQLServerDropDatabaseGeneratedKeyBehaviorRenderer {
  this: DdlRenderer =>

  /**
   * Created once per renderer and used only to render the copy query.
   */
  private final val context: IContext = dataStore.getComponent.createSystemContext

  override def dropDatabaseGeneratedKeyBehavior(column: Column): Seq[SQLCommand] = {
    // We do it as follows:
    // - Remove the index to be able to change the primary key
    // - Remove the primary key
    // - Rename the column we'll replace to a temp name
    // - Create a new column with the original name
    // - Copy the old column data to the new one
    // - Make the new column required
    // - Remove old column
    // - Add primary key on new column
    // - Add the index again
    val dropIndexCommands = column.getTable.getIndices.asScala flatMap dropIndex

    // Plain string, so "$$" stays two literal dollar signs: column "id" becomes "tmp$$id".
    val tmpColumnName = "tmp$$" + column.getColumnName
    // Clones leave the passed column unchanged; this one only renders the drop of the renamed
    // column.
    val tmpColumn = column.clone
    tmpColumn.setColumnName(tmpColumnName)

    val newColumn = column.clone
    setPrimaryKey(column.getTable)
    val dropPkCommands = dropPrimaryKeyConstraint(column.getTable)
    val alterColumnNameCommands = alterColumnName(column, tmpColumnName)
    // Added nullable because existing rows hold no value until the copy runs; required is set
    // afterwards.
    newColumn.setRequired(false)
    val addColumnCommands = addColumn(newColumn)
    val copyColumnDataCommands = copyColumnData(column.getTable.getTableName, tmpColumnName, column.getColumnName)
    newColumn.setRequired(true)
    val alterColumnRequiredCommands = alterColumnRequiredConstraint(newColumn)
    val dropColumnCommands = dropColumn(tmpColumn)
    val addPkCommands = addPrimaryKeyConstraint(column.getTable)
    val createIndexCommands = column.getTable.getIndices.asScala flatMap createIndex

    // Order matters: the key goes before its column is renamed, and the copy needs both columns
    // present.
    dropIndexCommands.toSeq ++
      dropPkCommands ++
      alterColumnNameCommands ++
      addColumnCommands ++
      copyColumnDataCommands ++
      alterColumnRequiredCommands ++
      dropColumnCommands ++
      addPkCommands ++
      createIndexCommands.toSeq
  }

  private def setPrimaryKey(table: Table) {
    val primaryKeyName = getPrimaryKey(table)
    table.getPrimaryKey.setName(primaryKeyName)
  }

  private def copyColumnData(tableName: String, sourceColumnName: String, targetColumnName: String): Seq[SQLCommandImpl] = {
    val updateQuery = new UpdateQuery(tableName).addTerm(targetColumnName, new SelectorLocation(sourceColumnName))
    val commandString = oqlRenderer.render(context, updateQuery)
    Seq(new SQLCommandImpl(commandString))
  }
}

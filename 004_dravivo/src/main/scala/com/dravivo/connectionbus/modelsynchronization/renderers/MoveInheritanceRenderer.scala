/*
 * Renders the SQL for moving a table to a different super-table hierarchy, in two phases that
 * write to one caller-supplied command list and change the in-memory db table's columns.
 * deleteOldInheritance always ends by deleting super-table rows. When the model and db hierarchies
 * share no super entity, it first copies the owner, changed-by, created-date and changed-date
 * columns from the topmost db super table onto this table and moves the system attributes into
 * them. addNewInheritance fills the new super tables and then drops those same four columns from
 * the db table.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers

import java.util.List
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.connectionbus.retrieve.query.oql.{SelectColumn, SelectorLocation, ValueString}

class MoveInheritanceRenderer(inheritanceRenderer: InheritanceRenderer) {

  def deleteOldInheritance(renderer: DdlRenderer, tableChangeInfo: TableChangeInfo, commands: List[SQLCommand]): Unit = {
    val dbInheritanceInfo = tableChangeInfo.dbInheritanceInfo

    // Without a shared ancestor, the old top table disappears from this table's chain, so its
    // system columns have to be added to this table first.
    if (!InheritanceRenderer.doModelAndDbHaveCommonSuperEntities(tableChangeInfo)) {
      val highestDbInheritanceInfo = dbInheritanceInfo.getHighestSuperInheritanceInfo
      val table = dbInheritanceInfo.getTable
      val highestDbTable = highestDbInheritanceInfo.getTable

      Option(highestDbTable.getOwnerColumn).foreach { highestOwnerColumn =>
        // The clone gets the new table, so setTable leaves the highest super table's own column
        // object unchanged; a null getter skips that column.
        val ownerColumn = highestOwnerColumn.clone()
        ownerColumn.setTable(table)
        // The column is added to the in-memory table before its ADD COLUMN is rendered, so later
        // calls see it.
        table.addColumn(ownerColumn)
        renderer.renderAddColumn(commands, ownerColumn)
      }

      Option(highestDbTable.getChangedByColumn).foreach { highestChangedByColumn =>
        val changedByColumn = highestChangedByColumn.clone()
        changedByColumn.setTable(table)
        table.addColumn(changedByColumn)
        renderer.renderAddColumn(commands, changedByColumn)
      }

      Option(highestDbTable.getCreatedDateColumn).foreach { highestCreatedDateColumn =>
        val createdDateColumn = highestCreatedDateColumn.clone()
        createdDateColumn.setTable(table)
        table.addColumn(createdDateColumn)
        renderer.renderAddColumn(commands, createdDateColumn)
      }

      Option(highestDbTable.getChangedDateColumn).foreach { highestChangedDateColumn =>
        val changedDateColumn = highestChangedDateColumn.clone()
        changedDateColumn.setTable(table)
        table.addColumn(changedDateColumn)
        renderer.renderAddColumn(commands, changedDateColumn)
      }

      // This runs only after all four columns have been added, so the moved values have somewhere
      // to go.
      inheritanceRenderer.moveSystemAttributes(dbInheritanceInfo, commands)
    }

    // This runs in both branches; the model inheritance info is passed as an extra argument.
    inheritanceRenderer.deleteSuperTableRows(tableChangeInfo, commands, Some(tableChangeInfo.modelInheritanceInfo))
  }

  def addNewInheritance(renderer: DdlRenderer, tableChangeInfo: TableChangeInfo, commands: List[SQLCommand]): Unit = {
    // With a shared ancestor, only the super tables between this table and that ancestor get rows;
    // otherwise copyRowsAndUpdateIds does the work.
    if (InheritanceRenderer.doModelAndDbHaveCommonSuperEntities(tableChangeInfo)) {
      addRowsToSuperTableHierarchy(commands, tableChangeInfo)
    } else {
      inheritanceRenderer.copyRowsAndUpdateIds(tableChangeInfo, commands)
    }

    // Whichever branch ran, each system column still on the db table is removed from the in-memory
    // table and rendered as DROP COLUMN.
    val table = tableChangeInfo.getDbTable
    Option(table.getOwnerColumn).foreach { ownerColumn =>
      table.removeColumn(ownerColumn)
      renderer.renderDropColumn(commands, ownerColumn)
    }

    Option(table.getChangedByColumn).foreach { changedByColumn =>
      table.removeColumn(changedByColumn)
      renderer.renderDropColumn(commands, changedByColumn)
    }

    Option(table.getCreatedDateColumn).foreach { createdDateColumn =>
      table.removeColumn(createdDateColumn)
      renderer.renderDropColumn(commands, createdDateColumn)
    }

    Option(table.getChangedDateColumn).foreach { changedDateColumn =>
      table.removeColumn(changedDateColumn)
      renderer.renderDropColumn(commands, changedDateColumn)
    }
  }

  /**
   * Walks up the model chain from the direct super, adding rows until it reaches a table already
   * in the db hierarchy or the top; e.g. supers Mid then Top with only Top in the db: rows go into
   * Mid only.
   */
  private def addRowsToSuperTableHierarchy(commands: List[SQLCommand], tableChangeInfo: TableChangeInfo): Unit = {
    val dbInheritanceInfo = tableChangeInfo.dbInheritanceInfo
    // The key comes from the db table because that is the table rows are read from.
    val idColumn = InheritanceRenderer.getPrimaryKeyColumn(tableChangeInfo.getDbTable)
    val subMetaObjectNameColumnName = inheritanceRenderer.getMapper.getMappedSubMetaObjectNameColumnName
    val subMetaObjectNameColumn = tableChangeInfo.getModelTable.getColumn(subMetaObjectNameColumnName)
    var newSuperModelInheritanceInfo = tableChangeInfo.modelInheritanceInfo.getSuperInheritanceInfo

    while (newSuperModelInheritanceInfo != null &&
      !InheritanceRenderer.isInHierarchy(newSuperModelInheritanceInfo.getTable.getTableName, dbInheritanceInfo)) {
      val superTableIdColumnName = InheritanceRenderer.getPrimaryKeyColumn(newSuperModelInheritanceInfo.getTable).getColumnName
      // If the model table has the mapped sub-meta-object-name column, each row's value is
      // selected; otherwise the db entity name is written as a constant.
      val subMetaObjectColumnExpr: SelectColumn = if (subMetaObjectNameColumn != null) {
        new SelectorLocation(subMetaObjectNameColumnName)
      } else {
        new ValueString(dbInheritanceInfo.getEntityName)
      }
      inheritanceRenderer.addRowsToSuperTable(commands, tableChangeInfo.getDbTable, idColumn, subMetaObjectColumnExpr, newSuperModelInheritanceInfo.getTable, superTableIdColumnName)
      newSuperModelInheritanceInfo = newSuperModelInheritanceInfo.getSuperInheritanceInfo
    }
  }
}

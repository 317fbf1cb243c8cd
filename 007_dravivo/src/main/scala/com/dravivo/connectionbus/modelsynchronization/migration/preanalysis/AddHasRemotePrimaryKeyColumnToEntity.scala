/*
 * Yields the DDL that adds a has-remote-primary-key column to the entity table, taking both names
 * from MappingConstants. The column is handed to the DdlRenderer, and its commands are returned
 * for the caller to run.
 */
package com.dravivo.connectionbus.modelsynchronization.migration.preanalysis

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer

object AddHasRemotePrimaryKeyColumnToEntity {

  def commands(mc: MappingConstants, ddlRenderer: DdlRenderer): Seq[SQLCommand] = {
    val entityTable: Table = new Table(mc.getEntity)
    val hasRemotePrimaryKeyColumnName: String = mc.getEntityHasRemotePrimaryKey
    // Type code 16 with zero sizes, matching the is-remote column.
    val hasRemotePrimaryKeyColumn: Column = new Column(entityTable, hasRemotePrimaryKeyColumnName, 16, 0, 0, 0, null, false, false)
    ddlRenderer.addColumn(hasRemotePrimaryKeyColumn)
  }

}

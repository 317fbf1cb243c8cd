/*
 * Yields the DDL that adds an is-remote column to the entity table, with names from
 * MappingConstants. The DdlRenderer's commands are returned for the caller to run.
 */
package com.dravivo.connectionbus.modelsynchronization.migration.preanalysis

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer

object AddIsRemoteColumnToEntity {

  def commands(mc: MappingConstants, ddlRenderer: DdlRenderer): Seq[SQLCommand] = {
    val entityTable: Table = new Table(mc.getEntity)
    val isRemoteColumnName: String = mc.getEntityIsRemote
    // The null argument and both false flags match the other preanalysis columns.
    val isRemoteColumn: Column = new Column(entityTable, isRemoteColumnName, 16, 0, 0, 0, null, false, false)
    ddlRenderer.addColumn(isRemoteColumn)
  }
}

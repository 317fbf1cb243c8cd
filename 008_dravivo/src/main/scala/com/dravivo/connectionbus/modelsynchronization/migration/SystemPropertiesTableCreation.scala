/*
 * Builds the SQL commands that create the system properties table by rendering a definition built
 * from the mapping constants through the given DDL renderer.
 */
package com.dravivo.connectionbus.modelsynchronization.migration

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.analysis.SystemTablesDefinitions.SystemPropertiesTableDefinition
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer

class SystemPropertiesTableCreation(mc: MappingConstants, ddlRenderer: DdlRenderer) {

  def commands: Seq[SQLCommand] = {
    val table = new SystemPropertiesTableDefinition(mc)
    // No existence or version check happens here; the renderer's commands are returned unchanged.
    ddlRenderer.createTable(table)
  }
}

package com.dravivo.connectionbus.modelsynchronization.migration.preanalysis

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.analysis.SystemTablesDefinitions.SystemRemotePrimaryKeyDefinition
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer

/**
 * Pre-analysis migration that adds the system table holding the attributes of remote primary keys,
 * for databases created before that table existed.
 */
object RemotePrimaryKeyAdministration {
  def createTableCommands(mc: MappingConstants, ddlRenderer: DdlRenderer): Seq[SQLCommand] =
    ddlRenderer.createTable(new SystemRemotePrimaryKeyDefinition(mc))
}

/*
 * Yields the DDL that adds a primary-key index name column to the association table. Table and
 * column names come from MappingConstants. The column is handed to the DdlRenderer, whose commands
 * are returned for the caller to run.
 */
package com.dravivo.connectionbus.modelsynchronization.migration.preanalysis

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer

object AssociationPrimaryKeyIndexAdministration {

  def commands(mc: MappingConstants, ddlRenderer: DdlRenderer): Seq[SQLCommand] = {
    val associationTable: Table = new Table(mc.getAssociation)
    val pkIndexName: String = mc.getAssociationPkIndexName
    // Length 255 with precision and scale 0, identical to the Dravivo version column's inline
    // values.
    val (length, precision, scale) = (255, 0, 0)
    // None.orNull passes null here, the same value the other preanalysis columns give inline.
    val associationPkIndexName: Column = new Column(
      associationTable, pkIndexName, -9, length, precision, scale, None.orNull, false, false
    )
    ddlRenderer.addColumn(associationPkIndexName)
  }

}

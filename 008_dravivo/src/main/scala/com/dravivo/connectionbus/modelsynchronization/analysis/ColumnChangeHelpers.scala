package com.dravivo.connectionbus.modelsynchronization.analysis

import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table
import com.dravivo.connectionbus.modelsynchronization.changeinfo.{ColumnChangeInfo, TableChangeInfo}

import scala.jdk.CollectionConverters._

/**
  * Helper functions for dealing with tables and columns
  */
trait ColumnChangeHelpers {
  type ColumnName = String

  protected def columnNameOccursInTable(columnName: ColumnName, table: Table): Boolean = {
    // Exact, case-sensitive string match; an empty column list gives false.
    table.getColumns.asScala.exists(column => column.getColumnName == columnName)
  }

  /** Get the ColumnChangeInfo for both db and model attribute, creating it if it doesn't exist.
    *  Arguments are optional, None in the case that the attribute is unmapped **/
  protected def getOrCreateColumnChangeInfoByName(tableChangeInfo: TableChangeInfo,
                                                  dbAttributeName: Option[ColumnName],
                                                  modelAttributeName: Option[ColumnName]): ColumnChangeInfo =
    // An absent name becomes null rather than a column lookup, so getColumn is only called for
    // names that are present; the db name resolves against the db table and the model name against
    // the model table.
    tableChangeInfo.getOrCreateColumnChangeInfo(
      dbAttributeName.map(tableChangeInfo.getDbTable.getColumn).orNull,
      modelAttributeName.map(tableChangeInfo.getModelTable.getColumn).orNull)

  protected def getOrCreateColumnChangeInfo(tableChangeInfo: TableChangeInfo,
                                            dbAttribute: Option[Attribute],
                                            modelAttribute: Option[Attribute]): ColumnChangeInfo =
    // Attributes are reduced to their column names and looked up again in the tables.
    getOrCreateColumnChangeInfoByName(tableChangeInfo,
                                      dbAttribute.map(_.getColumnName),
                                      modelAttribute.map(_.getColumnName))

}

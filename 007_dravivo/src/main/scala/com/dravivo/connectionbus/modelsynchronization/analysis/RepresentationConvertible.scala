/*
 * Declares how mapping entities and associations each convert into a database-representation
 * table, with one overload for each.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis

import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.{Association, Entity}
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table

trait RepresentationConvertible {

  def convertToTable(entity: Entity): Table

  /**
   * The overload is chosen at compile time by the argument's static type.
   */
  def convertToTable(association: Association): Table
}

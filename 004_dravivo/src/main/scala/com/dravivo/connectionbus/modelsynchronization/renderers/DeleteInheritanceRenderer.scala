/*
 * Handles deleting inheritance with two InheritanceRenderer calls on the same command list, in
 * order: moveSystemAttributes with the db inheritance info, then deleteSuperTableRows with the
 * full change info.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers

import java.util.List
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo

class DeleteInheritanceRenderer(inheritanceRenderer: InheritanceRenderer) {

  def deleteInheritance(tableChangeInfo: TableChangeInfo, commands: List[SQLCommand]): Unit = {
    val dbInheritanceInfo = tableChangeInfo.dbInheritanceInfo
    inheritanceRenderer.moveSystemAttributes(dbInheritanceInfo, commands)
    inheritanceRenderer.deleteSuperTableRows(tableChangeInfo, commands)
  }
}

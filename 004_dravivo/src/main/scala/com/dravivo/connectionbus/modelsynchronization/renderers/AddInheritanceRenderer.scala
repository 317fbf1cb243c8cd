/*
 * Handles adding inheritance by passing the table change info and the caller's command list
 * straight to the injected InheritanceRenderer's copyRowsAndUpdateIds.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers

import java.util.List
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo

class AddInheritanceRenderer(inheritanceRenderer: InheritanceRenderer) {

  protected[renderers] def addInheritance(tableChangeInfo: TableChangeInfo, commands: List[SQLCommand]): Unit =
    inheritanceRenderer.copyRowsAndUpdateIds(tableChangeInfo, commands)
}

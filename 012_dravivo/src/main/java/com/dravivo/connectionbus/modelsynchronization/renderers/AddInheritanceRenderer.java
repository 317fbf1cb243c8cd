/*
 * Removes nothing and computes nothing itself: adding an inheritance relation for a changed table
 * is handed to the shared inheritance renderer's copyRowsAndUpdateIds step.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class AddInheritanceRenderer {

  private InheritanceRenderer inheritanceRenderer;

  public AddInheritanceRenderer(InheritanceRenderer inheritanceRenderer) {
    this.inheritanceRenderer = inheritanceRenderer;
  }

  /**
   * Appends to the caller's command list instead of returning commands, so the overall order is
   * kept.
   */
  protected void addInheritance(TableChangeInfo tableChangeInfo, List<SQLCommand> commands) {

    inheritanceRenderer.copyRowsAndUpdateIds(tableChangeInfo, commands);
  }

}

/*
 * Renders the removal of an inheritance relation for a table. System attributes are first moved
 * through the shared inheritance renderer; then the table's rows are deleted from every super
 * table up the chain, each followed by its association rows. Commands go into the caller's list in
 * that order.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class DeleteInheritanceRenderer {

  private final InheritanceRenderer inheritanceRenderer;
  private final LocalComponent component;

  public DeleteInheritanceRenderer(LocalComponent component, InheritanceRenderer inheritanceRenderer) {
    this.component = component;
    this.inheritanceRenderer = inheritanceRenderer;
  }

  protected void deleteInheritance(TableChangeInfo tableChangeInfo, List<SQLCommand> commands) {

    // Expects database inheritance info with a super type; a null at either point fails here or in
    // deleteSuperTableRows.
    InheritanceInfo inheritanceInfo = tableChangeInfo.getDbInheritanceInfo();

    inheritanceRenderer.moveSystemAttributes(inheritanceInfo, commands);

    deleteSuperTableRows(inheritanceInfo.getTable(), inheritanceInfo.getSuperInheritanceInfo(), commands);

  }

  /**
   * Recursive: subTable stays fixed while superInheritanceInfo walks up. For C extends B extends A
   * it runs for B, then A, each delete keyed by C's primary key.
   */
  protected void deleteSuperTableRows(Table subTable, InheritanceInfo superInheritanceInfo, List<SQLCommand> commands) {

    Column subTableId = InheritanceRenderer.getPrimaryKeyColumn(subTable);
    Column superTableId = InheritanceRenderer.getPrimaryKeyColumn(superInheritanceInfo.getTable());

    // Rendered in a system context and appended before the association rows of the same super
    // table.
    commands.add(new SQLCommandImpl(inheritanceRenderer.getDmlRenderer().render(component.core().createSystemContext(),
        InheritanceRenderer.getDeleteQuery(subTableId, superInheritanceInfo.getTable().getTableName(), superTableId))));

    inheritanceRenderer.deleteAssociationRows(superInheritanceInfo, subTableId, commands);

    if (superInheritanceInfo.getSuperInheritanceInfo() != null) {
      deleteSuperTableRows(subTable, superInheritanceInfo.getSuperInheritanceInfo(), commands);
    }
  }

}

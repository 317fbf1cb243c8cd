/*
 * Renders a sequence change for Oracle as a drop followed by a create. Both steps are delegated to
 * the shared DDL renderer, which appends its commands to the same list.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.AlterSequenceRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class OracleAlterSequenceRenderer extends AlterSequenceRenderer{

    public OracleAlterSequenceRenderer(DDLRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(List<SQLCommand> statements, Sequence sequence) {
        // The drop has to come first, because creating the sequence again while the old one still
        // exists under that name would clash.
        renderer.renderDropSequence(statements, sequence);
        renderer.renderCreateSequence(statements, sequence);
    }
}

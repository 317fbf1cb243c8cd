/*
 * Renders an Oracle RENAME statement that gives a sequence a new name, and appends it to the
 * command list.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.AlterSequenceNameRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class OracleAlterSequenceNameRenderer extends AlterSequenceNameRenderer {

    public OracleAlterSequenceNameRenderer(DDLRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(List<SQLCommand> statements, Sequence sequence, String entityName) {
        StringBuilder sqlStatement = new StringBuilder();
        // Double quotes are written literally here rather than taken from the renderer's
        // identifier quotes. With sequence name S and entity name T, the result is RENAME "S" TO
        // "T".
        sqlStatement.append("RENAME \"").append(sequence.getName());
        sqlStatement.append("\" TO \"");
        sqlStatement.append(entityName);
        sqlStatement.append('"');
        
        statements.add(new SQLCommandImpl(sqlStatement.toString()));
    }

}

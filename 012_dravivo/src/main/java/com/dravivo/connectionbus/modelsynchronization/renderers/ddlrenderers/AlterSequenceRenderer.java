/*
 * Renders ALTER SEQUENCE with the quoted sequence name, followed by RESTART WITH and the start
 * value, and appends it to the list as one command.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class AlterSequenceRenderer extends ComponentRenderer
{

    public AlterSequenceRenderer( DDLRenderer renderer )
    {
        super(renderer);
    }

    /**
     * render change sequence
     */
    public void render( List<SQLCommand> sqlCommands, Sequence sequence )
    {
        StringBuilder ddlQuery = new StringBuilder();

        ddlQuery.append("ALTER SEQUENCE ");
        ddlQuery.append(renderer.getIdentifierOpeningQuote());
        ddlQuery.append(sequence.getName());
        ddlQuery.append(renderer.getIdentifierClosingQuote());
        // For example, a sequence S with start value 1000 and double-quote identifiers yields
        // ALTER SEQUENCE "S" RESTART WITH 1000. The start value is appended unquoted.
        ddlQuery.append(" RESTART WITH ");
        ddlQuery.append(sequence.getStartValue());

        SQLCommandImpl command = new SQLCommandImpl(ddlQuery.toString());
        sqlCommands.add(command);
    }
}

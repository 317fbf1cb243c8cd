/*
 * Abstract base for renderers that append the commands renaming a sequence to a new name. It adds
 * only the constructor, which passes the DDL renderer to ComponentRenderer.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public abstract class AlterSequenceNameRenderer extends ComponentRenderer
{
    public AlterSequenceNameRenderer( DDLRenderer renderer )
    {
        super(renderer);
    }

    /**
     * render rename sequence
     */
    public abstract void render( List<SQLCommand> sqlCommands, Sequence sequence, String newSequenceName );
}

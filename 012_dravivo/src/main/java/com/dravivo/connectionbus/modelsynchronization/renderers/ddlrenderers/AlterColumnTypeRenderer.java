/*
 * Abstract base for renderers that append the commands changing a column's type, given both the
 * old and the new Column. It adds only the constructor.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public abstract class AlterColumnTypeRenderer extends ComponentRenderer
{
    protected AlterColumnTypeRenderer( DDLRenderer renderer )
    {
        super(renderer);
    }

    /**
     * render change column type
     */
    public abstract void render( List<SQLCommand> sqlCommands, Column oldColumn, Column newColumn );
}

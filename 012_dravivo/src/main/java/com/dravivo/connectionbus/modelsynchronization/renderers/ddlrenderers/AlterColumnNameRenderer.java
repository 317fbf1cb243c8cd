/*
 * Abstract base for renderers that append the commands renaming a column to a new name. It adds
 * only the constructor, which passes the DDL renderer to ComponentRenderer.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public abstract class AlterColumnNameRenderer extends ComponentRenderer
{

    protected AlterColumnNameRenderer( DDLRenderer renderer )
    {
        super(renderer);
    }

    /**
     * render change column name
     */
    public abstract void render( List<SQLCommand> sqlCommands, Column column, String newColumnName );
}

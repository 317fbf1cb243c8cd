/*
 * Abstract base for renderers that append the commands changing a column's required constraint. It
 * adds only the constructor, which passes the DDL renderer to ComponentRenderer.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public abstract class AlterColumnRequiredConstraintRenderer extends ComponentRenderer
{

    protected AlterColumnRequiredConstraintRenderer( DDLRenderer renderer )
    {
        super(renderer);
    }

    /**
     * render change required constraint
     */
    public abstract void render( List<SQLCommand> sqlCommands, Column column );
}

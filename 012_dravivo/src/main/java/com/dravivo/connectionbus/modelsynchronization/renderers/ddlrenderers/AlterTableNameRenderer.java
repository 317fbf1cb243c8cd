/*
 * Abstract base for renderers that append the commands renaming a table to a new name. It adds
 * only the constructor, which passes the DDL renderer on.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public abstract class AlterTableNameRenderer extends ComponentRenderer
{

    public AlterTableNameRenderer( DDLRenderer renderer )
    {
        super(renderer);
    }

    /**
     * render rename table
     */
    public abstract void render( List<SQLCommand> sqlCommands, Table tabel, String newTableName );
}

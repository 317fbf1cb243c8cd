/*
 * Renders an ALTER TABLE statement that adds a primary key constraint to one table and appends it
 * as a single command.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class AddPrimaryKeyConstraintRenderer extends ComponentRenderer
{
    public AddPrimaryKeyConstraintRenderer( DDLRenderer renderer )
    {
        super(renderer);
    }

    public void render( List<SQLCommand> sqlCommands, Table table )
    {
        StringBuilder alterTableDDLQuery = new StringBuilder();

        alterTableDDLQuery.append("ALTER TABLE ");
        alterTableDDLQuery.append(renderer.getIdentifierOpeningQuote());
        alterTableDDLQuery.append(table.getTableName());
        alterTableDDLQuery.append(renderer.getIdentifierClosingQuote());

        WhiteSpaceUtil.addNewLineWithTab( alterTableDDLQuery );
        alterTableDDLQuery.append("ADD ");

        // The constraint text, including its columns, is written by the DDL renderer; this class
        // supplies only the ALTER TABLE prefix and the quoted table name.
        renderer.renderPrimaryKeyConstraint( alterTableDDLQuery, table );

        SQLCommandImpl command = new SQLCommandImpl(alterTableDDLQuery.toString());
        sqlCommands.add(command);
    }
}

/*
 * Renders an ALTER TABLE statement that adds one column and appends it to the command list as a
 * single command. The column definition text comes from the DDL renderer.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class AddColumnRenderer extends ComponentRenderer
{

    public AddColumnRenderer( DDLRenderer renderer )
    {
        super(renderer);
    }

    public void render( List<SQLCommand> sqlCommands, Column column )
    {
        // The table is taken from the column, so the column must already reference its table.
        Table table = column.getTable();

        StringBuilder alterTableDDLQuery = new StringBuilder();

        alterTableDDLQuery.append("ALTER TABLE ");
        alterTableDDLQuery.append(renderer.getIdentifierOpeningQuote());
        alterTableDDLQuery.append(table.getTableName());
        alterTableDDLQuery.append(renderer.getIdentifierClosingQuote());

        // The quoted table name and the ADD clause are separated by the whitespace helper. No
        // statement terminator is appended.
        WhiteSpaceUtil.addNewLineWithTab( alterTableDDLQuery );
        alterTableDDLQuery.append("ADD ");

        renderer.renderColumnDefinition( alterTableDDLQuery, column );

        SQLCommandImpl command = new SQLCommandImpl(alterTableDDLQuery.toString());
        sqlCommands.add(command);
    }
}

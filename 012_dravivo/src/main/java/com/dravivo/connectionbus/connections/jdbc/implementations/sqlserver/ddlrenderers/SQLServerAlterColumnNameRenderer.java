/*
 * Renders a SQL Server column rename as a call to the sp_rename stored procedure and appends one
 * command to the caller's list. The first argument names the table and old column, each in the
 * renderer's identifier quotes. The new name goes in as a plain string literal, and the 'COLUMN'
 * argument tells sp_rename that the target is a column.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.AlterColumnNameRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class SQLServerAlterColumnNameRenderer extends AlterColumnNameRenderer {

    public SQLServerAlterColumnNameRenderer(DDLRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(List<SQLCommand> commands, Column originalColumn, String newColumnName) {
        StringBuilder sql = new StringBuilder();
        sql.append("EXEC sp_rename '");
        sql.append(renderer.getIdentifierOpeningQuote());
        sql.append(originalColumn.getTable().getTableName());
        sql.append(renderer.getIdentifierClosingQuote());
        sql.append(".");
        sql.append(renderer.getIdentifierOpeningQuote());
        sql.append(originalColumn.getColumnName());
        sql.append(renderer.getIdentifierClosingQuote());
        sql.append("', '");
        // With bracket quotes, table Orders, column qty and new name amount give EXEC sp_rename
        // '[Orders].[qty]', 'amount', 'COLUMN'.
        sql.append(newColumnName);
        sql.append("', 'COLUMN'");
        commands.add(new SQLCommandImpl(sql.toString()));
    }
}

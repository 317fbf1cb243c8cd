/*
 * Renders SQL Server's DROP INDEX statement for one index and appends it to the caller's list. SQL
 * Server's syntax names the table after ON, so both the index and the table are written, each in
 * the renderer's identifier quotes.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DropIndexRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class SQLServerDropIndexRenderer extends DropIndexRenderer {

    public SQLServerDropIndexRenderer(DDLRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(List<SQLCommand> commands, Index index) {
        StringBuilder sql = new StringBuilder();
        sql.append("DROP INDEX ");
        sql.append(renderer.getIdentifierOpeningQuote());
        sql.append(index.getName());
        sql.append(renderer.getIdentifierClosingQuote());
        // For index ix_name on table Users with bracket quotes this yields DROP INDEX [ix_name] ON
        // [Users].
        sql.append(" ON ");
        sql.append(renderer.getIdentifierOpeningQuote());
        sql.append(index.getTable().getTableName());
        sql.append(renderer.getIdentifierClosingQuote());
        commands.add(new SQLCommandImpl(sql.toString()));
    }
}

/*
 * Renders the SQL Server statement that sets or clears a column's NOT NULL rule, adding one ALTER
 * TABLE ... ALTER COLUMN command to the caller's list. SQL Server's ALTER COLUMN restates the
 * whole column, so the type definition from the renderer's mapper comes before the nullability
 * clause.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.AlterColumnRequiredConstraintRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class SQLServerAlterColumnRequiredConstraintRenderer extends AlterColumnRequiredConstraintRenderer {

    public SQLServerAlterColumnRequiredConstraintRenderer(DDLRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(List<SQLCommand> commands, Column column) {
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ");
        sql.append(renderer.getIdentifierOpeningQuote());
        sql.append(column.getTable().getTableName());
        sql.append(renderer.getIdentifierClosingQuote());
        sql.append(" ");
        sql.append("ALTER COLUMN ");
        sql.append(renderer.getIdentifierOpeningQuote());
        sql.append(column.getColumnName());
        sql.append(renderer.getIdentifierClosingQuote());
        sql.append(" ");
        sql.append(renderer.getMapper().getSQLColumnDefinition(column));
        // Both branches end in NULL: a required column yields '... NOT NULL' and an optional one
        // '... NULL', so nullability is always stated.
        if (column.isRequired()) {
            sql.append(" NOT");
        }
        sql.append(" NULL");
        commands.add(new SQLCommandImpl(sql.toString()));
    }
}

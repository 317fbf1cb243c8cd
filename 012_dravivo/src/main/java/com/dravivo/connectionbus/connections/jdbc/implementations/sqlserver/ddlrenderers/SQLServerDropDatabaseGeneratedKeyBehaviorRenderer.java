/*
 * Removes a column's database-generated key behavior on SQL Server by rebuilding the column under
 * its own name and moving the data across. The column is renamed to a tmp$$ name. A copy with the
 * original name is added as nullable, filled from the renamed column, set to NOT NULL, and then
 * the renamed column is dropped. The table's indices and primary key are dropped before this
 * sequence and restored after it.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers;

import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DropDatabaseGeneratedKeyBehaviorRenderer;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.List;

public class SQLServerDropDatabaseGeneratedKeyBehaviorRenderer extends DropDatabaseGeneratedKeyBehaviorRenderer {

    /**
     * Created once at construction and reused when rendering the data-copy update.
     */
    private final IContext context;

    public SQLServerDropDatabaseGeneratedKeyBehaviorRenderer(DDLRenderer renderer, LocalComponent component) {
        super(renderer);
        this.context = component.createSystemContext();
    }

    @Override
    public void render(List<SQLCommand> commands, Column column) {
        // Drop all indices on this table. They will have to be re-created after altering the column
        for (Index index : column.getTable().getIndices()) {
            renderer.renderDropIndex(commands, index);
        }
        // For a column named id the temporary name is tmp$$id; currentColumn is a clone carrying
        // that name, so the final drop targets the renamed column.
        String currentColumnNameTmp = "tmp$$" + column.getColumnName();
        Column currentColumn = column.clone();
        currentColumn.setColumnName(currentColumnNameTmp);
        Column desiredColumnTmp = column.clone();
        // The key is dropped before the rename and the column drop. The table must have a primary
        // key, because getPrimaryKey() is dereferenced without a check.
        setPrimaryKeyNameAndDropConstraint(commands, column);
        renderer.renderAlterColumnName(commands, column, currentColumnNameTmp);
        // Added as nullable first because existing rows have no value in the new column until the
        // copy runs; NOT NULL is set only after the data is filled in.
        desiredColumnTmp.setRequired(false);
        renderer.renderAddColumn(commands, desiredColumnTmp);
        copyColumnData(commands, column.getTable().getTableName(), currentColumnNameTmp, column.getColumnName());
        desiredColumnTmp.setRequired(true);
        renderer.renderAlterColumnRequiredConstraint(commands, desiredColumnTmp);
        renderer.renderDropColumn(commands, currentColumn);
        renderer.renderAddPrimaryKeyConstraint(commands, column.getTable());
        // Re-add indices to the table
        for (Index index : column.getTable().getIndices()) {
            renderer.renderCreateIndex(commands, index);
        }
    }

    private void setPrimaryKeyNameAndDropConstraint(List<SQLCommand> commands, Column column) {
        Table table = column.getTable();
        String primaryKey = renderer.getPrimaryKey(table);
        table.getPrimaryKey().setName(primaryKey);
        renderer.renderDropPrimaryKeyConstraint(commands, table);
    }

    /**
     * Builds an OQL update that sets columnName to the value of previousColumnName, with no filter
     * added here, and renders it through the renderer's OQL renderer as one command.
     */
    private void copyColumnData(List<SQLCommand> commands, String tableName, String previousColumnName, String columnName) {
        UpdateQuery query = new UpdateQuery(tableName).addTerm(columnName, new SelectorLocation(previousColumnName));
        QueryStringBuilder sql = renderer.getOQLRenderer().render(context, query);
        commands.add(new SQLCommandImpl(sql));
    }
}

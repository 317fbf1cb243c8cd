/*
 * Changes a column's type on SQL Server by placing the ALTER COLUMN statement between drops and
 * re-creations of what depends on the column. Commands are appended in order: drop each index of
 * the current column, drop the primary key if the desired column is in it, alter the column,
 * re-add the key, then re-create the same indices. The drops come first so the ALTER COLUMN is not
 * blocked by an index or key constraint. The re-creations come last so they are built against the
 * new type.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.PrimaryKey;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.AlterColumnTypeRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class SQLServerAlterColumnTypeRenderer extends AlterColumnTypeRenderer {

    public SQLServerAlterColumnTypeRenderer(DDLRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(List<SQLCommand> commands, Column desiredColumn, Column currentColumn) {
        // Drop all indices on this column
        for (Index index : currentColumn.getIndices()) {
            renderer.renderDropIndex(commands, index);
        }
        // If this column is included in the primary key, the primary key constraint should be dropped/added.
        boolean inPrimaryKey = isInPrimaryKey(desiredColumn);
        // The key is dropped and re-added as a whole table constraint, so a column in a composite
        // key removes and restores the full key.
        if (inPrimaryKey) {
            setPrimaryKeyNameAndDropConstraint(commands, desiredColumn);
        }

        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ");
        sql.append(renderer.getIdentifierOpeningQuote());
        sql.append(desiredColumn.getTable().getTableName());
        sql.append(renderer.getIdentifierClosingQuote());
        sql.append(" ");
        sql.append("ALTER COLUMN ");
        sql.append(renderer.getIdentifierOpeningQuote());
        sql.append(desiredColumn.getColumnName());
        sql.append(renderer.getIdentifierClosingQuote());
        sql.append(" ");
        sql.append(renderer.getMapper().getSQLColumnDefinition(desiredColumn));
        // For an optional column no NULL clause is written here; only a required column gets NOT
        // NULL, unlike the required-constraint renderer, which always states one.
        if (desiredColumn.isRequired()) {
            sql.append(" NOT NULL");
        }
        commands.add(new SQLCommandImpl(sql.toString()));

        // Re-add the primary key constraint if needed
        if (inPrimaryKey) {
            renderer.renderAddPrimaryKeyConstraint(commands, desiredColumn.getTable());
        }

        // Re-create indices that were on this column
        for (Index index : currentColumn.getIndices()) {
            renderer.renderCreateIndex(commands, index);
        }
    }

    /**
     * Matches by column name against the desired table's primary key columns; a table with no
     * primary key yields false.
     */
    private boolean isInPrimaryKey(Column desiredColumn) {
        boolean inPrimaryKey = false;
        PrimaryKey primaryKey = desiredColumn.getTable().getPrimaryKey();
        if (primaryKey != null) {
            for (Column pkColumn : primaryKey.getColumns()) {
                if (desiredColumn.getColumnName().equals(pkColumn.getColumnName())) {
                    inPrimaryKey = true;
                    break;
                }
            }
        }
        return inPrimaryKey;
    }

    /**
     * Looks up the key's name through the renderer and stores it on the model's primary key before
     * rendering the drop, because the drop call receives only the table.
     */
    private void setPrimaryKeyNameAndDropConstraint(List<SQLCommand> commands, Column column) {
        Table table = column.getTable();
        String primaryKey = renderer.getPrimaryKey(table);
        table.getPrimaryKey().setName(primaryKey);
        renderer.renderDropPrimaryKeyConstraint(commands, table);
    }
}

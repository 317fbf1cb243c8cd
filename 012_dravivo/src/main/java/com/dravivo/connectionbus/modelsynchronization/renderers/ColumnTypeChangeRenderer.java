/*
 * Turns a change in a column's SQL type or string length into SQL commands added to the caller's
 * list, and updates the in-memory database column to match. `render` looks at the pair of database
 * and model types and picks one of three paths: an in-place ALTER through the DDL renderer, a
 * rebuild through `convertToDifferentColumnType`, or an exception. The rebuild renames the old
 * column to a random name, adds the new column, copies the data with a CAST update and then drops
 * the old column. `shortenDbColumnStrings` adds a LEFT-based UPDATE before any narrowing of a
 * string column. The commands are only collected here, and their order in the list is the order in
 * which they must run.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.sql.Types;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ColumnTypeChangeRenderer {

    /**
     * Used only to create the system context that the OQL renderer needs when it turns the UPDATE
     * queries into SQL.
     */
    private final LocalComponent component;

    public ColumnTypeChangeRenderer(LocalComponent component) {
        this.component = component;
    }

    /**
     * Besides adding commands, this changes `dbColumn`: its length is set on the
     * limited-to-limited string path, and its type is always set to the model type once the switch
     * ends without throwing. When a type pair has no case in an inner switch, no command is added
     * but the type is still copied.
     */
    public void render(List<SQLCommand> sqlCommands, DDLRenderer renderer, Column dbColumn, Column modelColumn) {
        int dbColumnSqlType = dbColumn.getType();
        switch (dbColumnSqlType) {
            case Types.NVARCHAR:
                if (modelColumn.getType() == Types.NVARCHAR) {
                    // Either length being zero sends the change down the rebuild path, even when
                    // only one side is unlimited.
                    if (modelColumn.getLength() == 0 || dbColumn.getLength() == 0) {
                        // A length of 0 means an unlimited string.
                        // Converting between a limited and an unlimited string
                        // cannot be done in place, so another column with the
                        // correct attributes is created and the data is copied
                        // into it.
                        if (modelColumn.getLength() > 0) {
                            // it is converting from non-limited string to
                            // limited one
                            // shorten the source column to size of target
                            // column
                            shortenDbColumnStrings(sqlCommands, renderer, dbColumn, modelColumn.getLength());
                        }
                        // The string cast copies the data into a new NVARCHAR column that has the
                        // model's length.
                        convertToDifferentColumnType(sqlCommands, renderer, modelColumn, dbColumn, DataType.STRING);
                    } else {
                        // For example, going from database length 200 to model length 50 first
                        // adds an update that sets the column to LEFT(column, 50), then the ALTER,
                        // and then records 50. Going from 50 to 200 emits only the ALTER.
                        if (modelColumn.getLength() < dbColumn.getLength()) {
                            // truncate the existing values manually before shortening
                            shortenDbColumnStrings(sqlCommands, renderer, dbColumn, modelColumn.getLength());
                        }
                        // changing the type from a limited string to another limited string
                        renderer.renderAlterColumnType(sqlCommands, modelColumn, dbColumn);
                        // Keeps the in-memory column in line with the ALTER, so later comparisons
                        // see the new length.
                        dbColumn.setLength(modelColumn.getLength());
                    }
                } else {
                    // An NVARCHAR column can only become another NVARCHAR. The message shows the
                    // database type, which here is always NVARCHAR.
                    throw new ConnectionBusRuntimeException(
                            "Cannot change column type " + dbColumn.getType() + " to NVARCHAR.");
                }
                break;

            case Types.BIGINT:
                switch (modelColumn.getType()) {
                    case Types.NVARCHAR:
                        convertToDifferentColumnType(sqlCommands, renderer, modelColumn, dbColumn, DataType.STRING);
                        break;
                    case Types.DOUBLE:
                        convertToDifferentColumnType(sqlCommands, renderer, modelColumn, dbColumn, DataType.FLOAT);
                        break;
                }
                break;

            case Types.DOUBLE:
                switch (modelColumn.getType()) {
                    case Types.NVARCHAR:
                        convertToDifferentColumnType(sqlCommands, renderer, modelColumn, dbColumn, DataType.STRING);
                        break;
                    case Types.BIGINT:
                        convertToDifferentColumnType(sqlCommands, renderer, modelColumn, dbColumn, DataType.LONG);
                        break;
                }
                break;

            case Types.INTEGER:
                switch (modelColumn.getType()) {
                    case Types.NVARCHAR:
                        convertToDifferentColumnType(sqlCommands, renderer, modelColumn, dbColumn, DataType.STRING);
                        break;
                    case Types.BIGINT:
                        // Widening INTEGER to BIGINT is done in place, with no copy through a
                        // temporary column.
                        renderer.renderAlterColumnType(sqlCommands, modelColumn, dbColumn);
                        break;
                    case Types.DOUBLE:
                        convertToDifferentColumnType(sqlCommands, renderer, modelColumn, dbColumn, DataType.FLOAT);
                        break;
                }
                break;

            case Types.BOOLEAN:
                // A BOOLEAN column is always rebuilt with a string cast, whatever the model type
                // is.
                convertToDifferentColumnType(sqlCommands, renderer, modelColumn, dbColumn, DataType.STRING);
                break;

            default:
                // Database types other than NVARCHAR, BIGINT, DOUBLE, INTEGER and BOOLEAN fail
                // before any command is added for this column.
                throw new ConnectionBusRuntimeException("Invalid column type: " + dbColumn.getType());
        }
        dbColumn.setType(modelColumn.getType());
    }

    private void convertToDifferentColumnType(List<SQLCommand> sqlCommands, DDLRenderer renderer, Column modelColumn, Column dbColumn, DataType targetDataType) {

        // This clone carries the temporary name, so the final drop targets the renamed column. The
        // original `dbColumn` object keeps its real name.
        Column columnToDrop = dbColumn.clone();
        // A random UUID with its hyphens removed is passed through the mapper to get the temporary
        // column name.
        String tempColumnName = renderer.getMapper().getDatabaseName(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0);
        columnToDrop.setColumnName(tempColumnName);

        // Alter the current column to a temporary name. Will be dropped later.
        renderer.renderAlterColumnName(sqlCommands, dbColumn, tempColumnName);

        // Create a new column, using a copy of dbColumn to keep the details of the original layout
        Column newColumn = dbColumn.clone();
        // The clone keeps the original name and table but takes the model's type and length, so it
        // takes the old column's place once the old one is dropped.
        newColumn.setType(modelColumn.getType());
        newColumn.setLength(modelColumn.getLength());
        renderer.renderAddColumn(sqlCommands, newColumn);

        // Update query becomes UPDATE Table SET NewColumn = CAST(TempColumn AS (Type))
        UpdateQuery convertQuery = new UpdateQuery(new FromLocation(dbColumn.getTable().getTableName()));
        SelectorLocation tempColumnSelector = new SelectorLocation(tempColumnName);
        ExtendedFunction castFunction = new ExtendedFunction(ExtendedFunction.FunctionType.CAST);
        castFunction.addItem(tempColumnSelector);
        // The OQL target type chosen by `render`; for example, DOUBLE to BIGINT passes LONG and
        // BIGINT to DOUBLE passes FLOAT.
        castFunction.addItem(targetDataType);
        UpdateTerm castTerm = new UpdateTerm(new SelectorLocation(newColumn.getColumnName()), castFunction);
        convertQuery.addUpdateTerm(castTerm);

        // Render the UPDATE query
        QueryStringBuilder convertCommand = renderer.getOQLRenderer().render(component.core().createSystemContext(), convertQuery);
        // The resulting order is rename, add, copy, drop; the copy needs both columns, so the drop
        // must come last.
        sqlCommands.add(new SQLCommandImpl(convertCommand));

        // Drop old column
        renderer.renderDropColumn(sqlCommands, columnToDrop);
    }

    /**
     * Truncates the string contents of the dbColumn to the given length.
     */
    private void shortenDbColumnStrings(List<SQLCommand> sqlCommands, DDLRenderer renderer, Column dbColumn, int length) {
        UpdateQuery trimCommand;
        // The update has no condition, so every row of the table is rewritten.
        trimCommand = new UpdateQuery(new FromLocation(dbColumn.getTable().getTableName()));
        SelectorLocation columnToReplace = new SelectorLocation(dbColumn.getColumnName());
        // LEFT(column, length) is assigned back to the same column, so values that are already
        // short enough stay unchanged.
        ExtendedFunction caseExpression = new ExtendedFunction(ExtendedFunction.FunctionType.LEFT);
        caseExpression.addItem(columnToReplace);
        caseExpression.addItem(new ValueInt(length));
        final UpdateTerm updateColumn = new UpdateTerm(new SelectorLocation(dbColumn.getColumnName()), caseExpression);
        trimCommand.addUpdateTerm(updateColumn);

        // Render the UPDATE query
        QueryStringBuilder trimSql;
        trimSql = renderer.getOQLRenderer().render(component.core().createSystemContext(), trimCommand);
        sqlCommands.add(new SQLCommandImpl(trimSql));
    }
}

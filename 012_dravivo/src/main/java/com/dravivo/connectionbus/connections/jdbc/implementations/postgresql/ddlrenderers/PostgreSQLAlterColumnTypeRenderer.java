/*
 * Renders one PostgreSQL ALTER TABLE ... ALTER COLUMN ... TYPE statement that changes a column's
 * data type. It appends that statement to the caller's command list.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.AlterColumnTypeRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class PostgreSQLAlterColumnTypeRenderer extends AlterColumnTypeRenderer {
	public PostgreSQLAlterColumnTypeRenderer(DDLRenderer ddlRenderer) {
		super(ddlRenderer);
	}

	@Override
	public void render(List<SQLCommand> commands, Column oldColumn, Column newColumn) {

		StringBuilder builder = new StringBuilder();
		builder.append("ALTER TABLE ");
		builder.append(renderer.getIdentifierOpeningQuote());
		// Table and column names come from oldColumn, so the statement addresses the column by the
		// name it currently has in the database.
		builder.append(oldColumn.getTable().getTableName());
		builder.append(renderer.getIdentifierClosingQuote());
		builder.append(" ALTER COLUMN ");
		builder.append(renderer.getIdentifierOpeningQuote());
		builder.append(oldColumn.getColumnName());
		builder.append(renderer.getIdentifierClosingQuote());
		builder.append(" TYPE ");
		// The type text comes from the mapper for newColumn, giving for example ALTER TABLE "t"
		// ALTER COLUMN "c" TYPE followed by the new column definition.
		builder.append(renderer.getMapper().getSQLColumnDefinition(newColumn) );

		commands.add(new SQLCommandImpl(builder.toString()));

	}
}

/*
 * Renders a PostgreSQL statement that turns a column's NOT NULL constraint on or off to match
 * whether the new column is required. It appends the statement to the caller's list.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.AlterColumnRequiredConstraintRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class PostgresAlterColumnRequiredConstraintRenderer extends AlterColumnRequiredConstraintRenderer {
	public PostgresAlterColumnRequiredConstraintRenderer(DDLRenderer ddlRenderer) {
		super(ddlRenderer);
	}

	@Override
	public void render(List<SQLCommand> commands, Column newColumn) {
		StringBuilder builder = new StringBuilder();

		builder.append("ALTER TABLE ");
		builder.append(renderer.getIdentifierOpeningQuote());
		// Table and column names are taken from newColumn and wrapped in the renderer's identifier
		// quotes.
		builder.append(newColumn.getTable().getTableName());
		builder.append(renderer.getIdentifierClosingQuote());
		builder.append(" ALTER COLUMN ");
		builder.append(renderer.getIdentifierOpeningQuote());
		builder.append(newColumn.getColumnName());
		builder.append(renderer.getIdentifierClosingQuote());
		builder.append(" ");
		// A required column yields ALTER TABLE "t" ALTER COLUMN "c" SET NOT NULL; an optional one
		// yields the same statement with DROP NOT NULL.
		if (newColumn.isRequired()) {
			builder.append("SET");
		} else {
			builder.append("DROP");
		}
		builder.append(" NOT NULL");

		commands.add(new SQLCommandImpl(builder.toString()));
	}
}

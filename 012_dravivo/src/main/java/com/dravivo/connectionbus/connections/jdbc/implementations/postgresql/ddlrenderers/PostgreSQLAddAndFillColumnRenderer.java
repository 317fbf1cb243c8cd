/*
 * Renders the PostgreSQL DDL that adds a column to an existing table and fills the rows already
 * there. Autonumber columns go to the inherited renderer unchanged. Other columns get one ALTER
 * TABLE ... ADD statement carrying an inline DEFAULT, so existing rows receive that value, and
 * then a second statement that removes the default again.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.AddAndFillColumnRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class PostgreSQLAddAndFillColumnRenderer extends AddAndFillColumnRenderer {
	public PostgreSQLAddAndFillColumnRenderer(DDLRenderer ddlRenderer) {
		super(ddlRenderer);
	}

	/**
	 * Uses the super method for autoNumber columns.
	 */
	@Override
	public void render(List<SQLCommand> result, Column column) {
		if (column.isAutoNumber()) {
			super.render(result, column);
		} else {
			// A null default means only the plain ADD statement is emitted and no DROP DEFAULT
			// follows.
			Object defaultValue = renderer.getDefaultValueAsJavaObject(column);

			Table table = column.getTable();

			StringBuilder builder = new StringBuilder();
			builder.append("ALTER TABLE ");
			builder.append(renderer.getIdentifierOpeningQuote());
			builder.append(table.getTableName());
			builder.append(renderer.getIdentifierClosingQuote());
			WhiteSpaceUtil.addNewLineWithTab(builder);
			builder.append("ADD ");
			// The shared DDL renderer writes the column name and type definition after ADD,
			// separated from the table clause by a newline and tab.
			renderer.renderColumnDefinition(builder, column);
			if (defaultValue != null) {
				builder.append(" DEFAULT ");
				// The OQL renderer turns the Java value into an SQL literal, so a string default
				// arrives quoted rather than as a bare word.
				builder.append(this.renderer.getOQLRenderer().getRenderedValue(defaultValue));
			}

			result.add(new SQLCommandImpl(builder.toString()));

			// Runs after the ADD is queued, so existing rows keep the filled value while later
			// inserts get no implicit default.
			if (defaultValue != null) { // drop default after filling it
				builder = new StringBuilder();
				builder.append("ALTER TABLE \"");
				builder.append(column.getTable().getTableName());
				builder.append('\"');
				builder.append(" ALTER \"");
				builder.append(column.getColumnName());
				builder.append("\" DROP DEFAULT");
				result.add(new SQLCommandImpl(builder.toString()));
			}
		}
	}
}

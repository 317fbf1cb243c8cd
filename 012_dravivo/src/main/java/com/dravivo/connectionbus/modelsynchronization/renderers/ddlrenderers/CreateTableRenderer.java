/*
 * Builds one CREATE TABLE statement and adds it to the command list. It holds the quoted table
 * name, each column definition on its own indented line, and then the primary key constraint
 * supplied by the DDLRenderer.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.Iterator;
import java.util.List;

public class CreateTableRenderer extends ComponentRenderer
{
	public CreateTableRenderer(DDLRenderer renderer) {
		super(renderer);
	}

	public void render(List<SQLCommand> sql, Table table)
	{
		StringBuilder createTable = new StringBuilder();
		renderTableDefinition(createTable, table);
		createTable.append(" (");
		renderColumns(createTable, table);
		// This comma separates the last column from the primary key constraint that follows.
		createTable.append(",");
		WhiteSpaceUtil.addNewLineWithTab(createTable);
		renderer.renderPrimaryKeyConstraint(createTable, table);
		createTable.append(')');

		sql.add(new SQLCommandImpl(createTable.toString()));
	}

	private void renderTableDefinition(StringBuilder sql, Table table)
	{
		sql.append("CREATE TABLE ");

		sql.append(renderer.getIdentifierOpeningQuote());
		sql.append(table.getTableName());
		sql.append(renderer.getIdentifierClosingQuote());
	}

	private void renderColumns(StringBuilder sql, Table table)
	{
		Iterator<Column> iterator = table.getColumns().iterator();
		while (iterator.hasNext())
		{
			Column column = iterator.next();

			WhiteSpaceUtil.addNewLineWithTab(sql);
			renderer.renderColumnDefinition(sql, column);

			// Commas go only between columns; render adds the one after the last column.
			if (iterator.hasNext())
			{
				sql.append(",");
			}
		}
	}
}

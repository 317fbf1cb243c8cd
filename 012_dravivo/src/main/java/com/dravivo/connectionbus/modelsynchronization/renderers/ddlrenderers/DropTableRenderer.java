/*
 * Renders the removal of a table as one DROP TABLE command and appends it to the caller's update
 * list, after any commands already in it.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class DropTableRenderer extends ComponentRenderer
{
	public DropTableRenderer(DDLRenderer renderer)
	{
		super(renderer);
	}

	public void render(List<SQLCommand> updates, Table oldTable)
	{
		StringBuilder sql = new StringBuilder();
		// Uses the table's current name from getTableName between the renderer's quotes, so with
		// double quotes a table orders gives DROP TABLE "orders".
		sql.append("DROP TABLE ");
		sql.append(renderer.getIdentifierOpeningQuote());
		sql.append(oldTable.getTableName());
		sql.append(renderer.getIdentifierClosingQuote());
		updates.add(new SQLCommandImpl(sql.toString()));
	}
}

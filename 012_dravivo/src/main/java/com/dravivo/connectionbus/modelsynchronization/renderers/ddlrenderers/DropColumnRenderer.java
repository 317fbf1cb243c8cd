/*
 * Builds one ALTER TABLE ... DROP COLUMN statement for a column and appends it to the caller's
 * command list. DDLRenderer creates this renderer by default and reaches it through
 * renderDropColumn, unless a dialect subclass installs another through setDropColumnRenderer.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class DropColumnRenderer extends ComponentRenderer {

	public DropColumnRenderer(DDLRenderer renderer) {
		super(renderer);
	}

	public void render(List<SQLCommand> sqlCommandList, Column column) {
		// The table name is taken from the column's own table, so the column must be attached to
		// one.
		Table table = column.getTable();
		
		StringBuilder sqlCommandBuilder = new StringBuilder();
		sqlCommandBuilder.append("ALTER TABLE ");
		sqlCommandBuilder.append(renderer.getIdentifierOpeningQuote());
		sqlCommandBuilder.append(table.getTableName());
		sqlCommandBuilder.append(renderer.getIdentifierClosingQuote());
		// With the default double-quote identifiers, column NOTE of table ORDERS yields ALTER
		// TABLE "ORDERS", then the WhiteSpaceUtil separator, then DROP COLUMN "NOTE". Names go in
		// unchanged between the quotes.
		WhiteSpaceUtil.addNewLineWithTab(sqlCommandBuilder);
		sqlCommandBuilder.append("DROP COLUMN ");
		sqlCommandBuilder.append(renderer.getIdentifierOpeningQuote());
		sqlCommandBuilder.append(column.getColumnName());
		sqlCommandBuilder.append(renderer.getIdentifierClosingQuote());
		sqlCommandList.add(new SQLCommandImpl(sqlCommandBuilder.toString()));
	}

}

/*
 * Renders an ALTER TABLE ... DROP CONSTRAINT statement that removes a table's primary key by its
 * constraint name and appends it to the command list. DDLRenderer.renderDropPrimaryKeyConstraint
 * delegates here unless a dialect sets another renderer.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class DropPrimaryKeyConstraintRenderer extends ComponentRenderer {

	public DropPrimaryKeyConstraintRenderer(DDLRenderer renderer) {
		super(renderer);
	}

	public void render(List<SQLCommand> sqlCommandList, Table table) {
		StringBuilder sqlCommandBuilder = new StringBuilder();
		// For table ORDERS with key PK_ORDERS and default quotes, this yields ALTER TABLE
		// "ORDERS", the WhiteSpaceUtil separator, then DROP CONSTRAINT "PK_ORDERS".
		sqlCommandBuilder.append("ALTER TABLE ");
		sqlCommandBuilder.append(renderer.getIdentifierOpeningQuote());
		sqlCommandBuilder.append(table.getTableName());
		sqlCommandBuilder.append(renderer.getIdentifierClosingQuote());
		WhiteSpaceUtil.addNewLineWithTab(sqlCommandBuilder);
		sqlCommandBuilder.append("DROP CONSTRAINT ");
		sqlCommandBuilder.append(renderer.getIdentifierOpeningQuote());
		// The constraint is dropped by name, so the table must carry a primary key object whose
		// name matches the one in the database.
		sqlCommandBuilder.append(table.getPrimaryKey().getName());
		sqlCommandBuilder.append(renderer.getIdentifierClosingQuote());
		sqlCommandList.add(new SQLCommandImpl(sqlCommandBuilder.toString()));
	}

}

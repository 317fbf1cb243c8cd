/*
 * Produces a DROP SEQUENCE ... CASCADE statement for the sequence that backs a column's generated
 * keys. It finds the sequence name by querying the live database at render time, so rendering
 * needs a working connection through the DDL renderer.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DropDatabaseGeneratedKeyBehaviorRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class PostgreSQLDropDatabaseGeneratedKeyBehaviorRenderer extends DropDatabaseGeneratedKeyBehaviorRenderer {

	public PostgreSQLDropDatabaseGeneratedKeyBehaviorRenderer(DDLRenderer ddlRenderer) {
		super(ddlRenderer);
	}

	@Override
	public void render(List<SQLCommand> commands, Column column) {
		StringBuilder command = new StringBuilder();

		command.append("DROP SEQUENCE ");
		// Uses the table's original name, not its current one, for the lookup, and writes the
		// found name straight into the command.
		getCurrentSequenceName(column.getTable().getOriginalTableName(), column.getColumnName(), command);
		// CASCADE also removes objects that depend on the sequence, such as a column default that
		// calls nextval on it.
		command.append(" CASCADE");
		commands.add(new SQLCommandImpl(command.toString()));
	}

	/**
	 * Builds SELECT pg_get_serial_sequence('"table"','column') and appends whatever single value
	 * the query returns, which PostgreSQL gives as a schema-qualified sequence name.
	 */
	private void getCurrentSequenceName(String tableName, String columnName, StringBuilder command) {
		StringBuilder query = new StringBuilder();
		query.append("SELECT pg_get_serial_sequence('\"");
		query.append(tableName);
		query.append("\"','");
		query.append(columnName);
		query.append("')");

		Object sequenceName = renderer.executeQuery(query.toString());

		command.append(sequenceName);
	}
}

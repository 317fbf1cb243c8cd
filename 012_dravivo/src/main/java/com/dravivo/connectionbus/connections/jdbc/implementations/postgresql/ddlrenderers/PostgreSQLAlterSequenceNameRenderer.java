/*
 * Renders a rename of an existing database sequence as a single ALTER TABLE ... RENAME TO
 * statement, with both names wrapped in literal double quotes.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.AlterSequenceNameRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class PostgreSQLAlterSequenceNameRenderer extends AlterSequenceNameRenderer {
	public PostgreSQLAlterSequenceNameRenderer(DDLRenderer ddlRenderer) {
		super(ddlRenderer);
	}

	@Override
	public void render(List<SQLCommand> commands, Sequence oldSequence, String newColumnName) {
		StringBuilder builder = new StringBuilder();

		// Example: a sequence named s1 and newColumnName s2 give ALTER TABLE "s1" RENAME TO "s2";
		// the second parameter is used as the new sequence name.
		builder.append("ALTER TABLE \"").append(oldSequence.getName()).append("\" RENAME TO \"");
		builder.append(newColumnName);
		builder.append("\"");
		commands.add(new SQLCommandImpl(builder.toString()));
	}
}

/*
 * Renders the removal of a sequence as one DROP SEQUENCE command and appends it to the caller's
 * update list, after any commands already in it.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class DropSequenceRenderer extends ComponentRenderer
{
	public DropSequenceRenderer(DDLRenderer renderer)
	{
		super(renderer);
	}

	public void render(List<SQLCommand> updates, Sequence oldSequence)
	{
		StringBuilder sql = new StringBuilder();
		// With double-quote identifier quotes, a sequence named seq_a yields DROP SEQUENCE
		// "seq_a"; the name is inserted exactly as getName returns it.
		sql.append("DROP SEQUENCE ");
		sql.append(renderer.getIdentifierOpeningQuote());
		sql.append(oldSequence.getName());
		sql.append(renderer.getIdentifierClosingQuote());
		updates.add(new SQLCommandImpl(sql.toString()));
	}
}

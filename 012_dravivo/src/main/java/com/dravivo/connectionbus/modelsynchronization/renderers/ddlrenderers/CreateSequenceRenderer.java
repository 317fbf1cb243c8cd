/*
 * Builds a CREATE SEQUENCE statement for the quoted sequence name and adds it to the command list.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class CreateSequenceRenderer extends ComponentRenderer
{

	public CreateSequenceRenderer(DDLRenderer renderer) {
		super(renderer);
	}

	public void render(List<SQLCommand> sql, Sequence sequence)
	{
		StringBuilder createSequence = new StringBuilder();
		createSequence.append("CREATE SEQUENCE ");

		createSequence.append(renderer.getIdentifierOpeningQuote());
		createSequence.append(sequence.getName());
		createSequence.append(renderer.getIdentifierClosingQuote());

		long startValue = sequence.getStartValue();
		// START WITH is added only for values above 1, so a start of 1, 0 or a negative value adds
		// no clause and leaves the start to the database.
		if(startValue > 1)
		{
			createSequence.append(" START WITH ");
			createSequence.append(startValue);
		}

		sql.add(new SQLCommandImpl(createSequence.toString()));
	}

}

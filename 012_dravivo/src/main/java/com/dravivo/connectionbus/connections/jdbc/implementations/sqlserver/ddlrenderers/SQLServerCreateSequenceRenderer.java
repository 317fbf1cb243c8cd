/*
 * SQL Server variant of the sequence-create step. Its render override appends no command, so a new
 * sequence in the model produces no command for this dialect. The constructor only forwards the
 * DDLRenderer to the base class.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.CreateSequenceRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class SQLServerCreateSequenceRenderer extends CreateSequenceRenderer {

	public SQLServerCreateSequenceRenderer(DDLRenderer ddlRenderer) {
		super(ddlRenderer);
	}

	@Override
	public void render(List<SQLCommand> commands, Sequence sequence) {
		// Nothing is rendered
	}
	
	
}

/*
 * SQL Server variant of the sequence-alter step. Its render override leaves the command list
 * unchanged, so an altered sequence produces no command here. The constructor only forwards the
 * shared DDLRenderer to the base class.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.AlterSequenceRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class SQLServerAlterSequenceRenderer extends AlterSequenceRenderer {

	public SQLServerAlterSequenceRenderer(DDLRenderer ddlRenderer) {
		super(ddlRenderer);
	}
	
	@Override
	public void render(List<SQLCommand> commands, Sequence sequence) {
		// Nothing is rendered
	}
}

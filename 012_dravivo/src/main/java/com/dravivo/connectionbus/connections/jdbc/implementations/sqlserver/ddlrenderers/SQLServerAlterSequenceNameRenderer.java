/*
 * SQL Server variant of the sequence-rename step. Its render override appends nothing to the
 * command list, so renaming a sequence yields no command for this dialect. The constructor only
 * hands the shared DDLRenderer to the base class.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.AlterSequenceNameRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class SQLServerAlterSequenceNameRenderer extends AlterSequenceNameRenderer{


	public SQLServerAlterSequenceNameRenderer(DDLRenderer ddlRenderer) {
		super(ddlRenderer);
	}
    
	@Override
	public void render(List<SQLCommand> commands, Sequence oldSequence, String newName) {
		// Nothing is rendered
	}
	

}

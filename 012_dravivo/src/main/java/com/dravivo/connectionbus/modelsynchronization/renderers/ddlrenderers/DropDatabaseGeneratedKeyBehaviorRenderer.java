/*
 * Declares the dialect-specific step that removes database-generated key behaviour from a column.
 * DDLRenderer.initialize throws when no subclass has set one, so each dialect must supply its own.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public abstract class DropDatabaseGeneratedKeyBehaviorRenderer extends ComponentRenderer {

	protected DropDatabaseGeneratedKeyBehaviorRenderer(
			DDLRenderer renderer) {
		super(renderer);
	}

	public abstract void render(List<SQLCommand> sqlCommandList,
			Column column);

}

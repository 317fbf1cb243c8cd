/*
 * Renders a DROP INDEX statement that names only the index, with no table qualifier, and appends
 * it to the command list. DDLRenderer uses it unless a dialect sets another through
 * setDropIndexRenderer.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class DropIndexRenderer extends ComponentRenderer {

	public DropIndexRenderer(DDLRenderer renderer) {
		super(renderer);
	}

	public void render(List<SQLCommand> sqlCommandList, Index index) {
		StringBuilder sb2 = new StringBuilder();
		// With the default double quotes, an index named IX_A gives DROP INDEX "IX_A".
		sb2.append("DROP INDEX ");
		sb2.append(renderer.getIdentifierOpeningQuote());
		sb2.append(index.getName());
		sb2.append(renderer.getIdentifierClosingQuote());
		sqlCommandList.add(new SQLCommandImpl(sb2.toString()));
	}

}

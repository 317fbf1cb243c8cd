/*
 * Renders a table rename from a String.format template given at construction and appends the
 * formatted text as one command to the caller's update list.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.templaterenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.AlterTableNameRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class TemplateAlterTableNameRenderer extends AlterTableNameRenderer
{
	private final String	template;
	private final String	before;
	private final String	after;

	public TemplateAlterTableNameRenderer(DDLRenderer renderer, String template, String before, String after)
	{
		super(renderer);
		this.template = template;
		this.before = before;
		this.after = after;
	}

	@Override
	public void render(List<SQLCommand> updates, Table oldTable, String newTableName)
	{
		// Arguments in order: the table's current name, then the new name, both passed through
		// renderer.surround with before and after. A template with more than two specifiers fails
		// with MissingFormatArgumentException.
		String sql = String.format(template, renderer.surround(oldTable.getTableName(), before, after), renderer.surround(newTableName, before, after));
		updates.add(new SQLCommandImpl(sql));
	}
}

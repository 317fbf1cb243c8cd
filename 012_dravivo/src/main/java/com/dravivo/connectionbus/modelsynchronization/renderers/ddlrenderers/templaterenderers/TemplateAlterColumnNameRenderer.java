/*
 * Renders a column rename from a String.format template given at construction, so the statement's
 * shape comes from that argument rather than from this code. The formatted text is appended as one
 * command to the caller's update list.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.templaterenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.AlterColumnNameRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class TemplateAlterColumnNameRenderer extends AlterColumnNameRenderer
{
	private final String	template;
	private final String	before;
	private final String	after;

	public TemplateAlterColumnNameRenderer(DDLRenderer renderer, String template, String before, String after)
	{
		super(renderer);
		this.template = template;
		this.before = before;
		this.after = after;
	}

	@Override
	public void render(List<SQLCommand> updates, Column oldColumn, String newColumnName)
	{
		// The template gets three arguments in this order: table name, old column name, new column
		// name, each passed through renderer.surround with before and after. A template with more
		// than three specifiers fails with MissingFormatArgumentException, and extra arguments are
		// ignored.
		String sql = String.format(template, renderer.surround(oldColumn.getTable().getTableName(), before, after), renderer.surround(
				oldColumn.getColumnName(), before, after), renderer.surround(newColumnName, before, after));
		updates.add(new SQLCommandImpl(sql));
	}
}

/*
 * Renders a column type change by building a fragment from the old column's quoted name and the
 * mapper's SQL definition of the new column. The table name and that fragment are then placed into
 * a String.format template, and the result is appended as one command to the caller's update list.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.templaterenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.AlterColumnTypeRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class TemplateAlterColumnTypeRenderer extends AlterColumnTypeRenderer
{
	private final String	template;
	private final String	before;
	private final String	after;

	public TemplateAlterColumnTypeRenderer(DDLRenderer renderer, String template, String before, String after)
	{
		super(renderer);
		this.template = template;
		this.before = before;
		this.after = after;
	}

	@Override
	public void render(List<SQLCommand> updates, Column oldColumn, Column newColumn)
	{
		StringBuilder sql = new StringBuilder();
		// The column name uses the renderer's identifier quotes, while the table name goes through
		// surround with before and after, so the two can be quoted differently.
		sql.append(renderer.getIdentifierOpeningQuote());
		sql.append(oldColumn.getColumnName());
		sql.append(renderer.getIdentifierClosingQuote());
		sql.append(' ');
		sql.append(renderer.getMapper().getSQLColumnDefinition(newColumn));
		// The template gets two arguments: the table first, then the whole fragment, for example
		// "price" followed by whatever definition the mapper returns for the new column.
		sql = new StringBuilder(String.format(template, renderer.surround(oldColumn.getTable().getTableName(), before, after), sql.toString()));
		updates.add(new SQLCommandImpl(sql.toString()));
	}

}

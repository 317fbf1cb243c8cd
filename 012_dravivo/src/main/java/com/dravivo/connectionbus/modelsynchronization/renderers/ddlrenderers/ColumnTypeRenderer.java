/*
 * Abstract base for renderers that add SQL text for one column to a StringBuilder.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;

public abstract class ColumnTypeRenderer extends ComponentRenderer
{
	public ColumnTypeRenderer(DDLRenderer renderer)
	{
		super(renderer);
	}

	public abstract void render(StringBuilder sql, Column column);
}

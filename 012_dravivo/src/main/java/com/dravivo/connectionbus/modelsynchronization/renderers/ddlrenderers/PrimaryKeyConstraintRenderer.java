package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.PrimaryKey;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;

import java.util.List;

public class PrimaryKeyConstraintRenderer extends ComponentRenderer
{
	public PrimaryKeyConstraintRenderer(DDLRenderer renderer)
	{
		super(renderer);
	}

	/**
	 * Render a primary key constraint of the following form:<br/>
	 * <code>CONSTRAINT name PRIMARY KEY(columns, ...)</code><br/>
	 * The <code>CONSTRAINT name</code> part is only rendered when the primary key has a name.
	 * 
	 * @param builder
	 *            the builder to append the fragment to
	 * @param table
	 *            the table for which the primary key constraint is defined
	 */
	public void render(StringBuilder builder, Table table)
	{
		PrimaryKey pk = table.getPrimaryKey();
		// When the key has no name, the database picks a constraint name itself.
		if (pk.getName() != null)
			builder.append("CONSTRAINT ").append(renderer.getIdentifierOpeningQuote()).append(pk.getName()).append(renderer.getIdentifierClosingQuote())
					.append(' ');
		builder.append("PRIMARY KEY(");

		List<Column> columns = pk.getColumns();
		// At least one column is needed: the trailing-comma removal below would otherwise delete
		// the opening parenthesis.
		if (columns.size() == 0)
			throw new ConnectionBusRuntimeException("No columns found for primary key constraint for table " + table.getTableName() + " and key "
					+ pk.getName() + ".");

		// Each column is followed by a comma; for columns a and b this gives a,b, before the last
		// comma is removed.
		for (Column column : columns)
			builder.append(renderer.getIdentifierOpeningQuote()).append(column.getColumnName()).append(renderer.getIdentifierClosingQuote()).append(',');
		builder.deleteCharAt(builder.length() - 1);
		builder.append(")");
	}
}

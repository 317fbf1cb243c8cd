/*
 * Builds one CREATE INDEX statement and adds it to the command list. The statement names the
 * index, its table and its columns in order, with each identifier wrapped in the renderer's quote
 * characters.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.IndexColumn;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class CreateIndexRenderer extends ComponentRenderer
{

	public CreateIndexRenderer(DDLRenderer renderer) {
		super(renderer);
	}

	public void render(List<SQLCommand> sql, Index dbIndex)
	{
		StringBuilder createIndex = new StringBuilder();
		createIndex.append("CREATE INDEX ");

		createIndex.append(renderer.getIdentifierOpeningQuote());
		createIndex.append(dbIndex.getName());
		createIndex.append(renderer.getIdentifierClosingQuote());

		createIndex.append(" ON ");

		createIndex.append(renderer.getIdentifierOpeningQuote());
		createIndex.append(dbIndex.getTable().getTableName());
		createIndex.append(renderer.getIdentifierClosingQuote());

		// The column list starts on a new indented line.
		WhiteSpaceUtil.addNewLineWithTab(createIndex);

		createIndex.append('(');
		for(IndexColumn indexColumn : dbIndex.getColumns())
		{

			createIndex.append(renderer.getIdentifierOpeningQuote());
			createIndex.append(indexColumn.getColumn().getColumnName()) ;
			createIndex.append(renderer.getIdentifierClosingQuote());

			// Every column gets a trailing comma. The last comma in the text, the one after the
			// final column, is deleted below, so "a","b", becomes "a","b".
			createIndex.append(',');
		}
		if ( createIndex.indexOf(",")!=-1)
			createIndex.deleteCharAt(createIndex.lastIndexOf(","));
		
		createIndex.append(")");

		sql.add(new SQLCommandImpl(createIndex.toString()));
	}

}

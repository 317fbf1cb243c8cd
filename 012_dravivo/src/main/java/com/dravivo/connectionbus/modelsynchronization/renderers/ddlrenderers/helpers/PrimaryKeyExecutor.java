/*
 * Looks up the name of a table's primary key through JDBC metadata, as an Executor that its caller
 * hands the metadata and data store.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.helpers;

import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PrimaryKeyExecutor implements Executor<String>
{
	private final Table	table;

	public PrimaryKeyExecutor(Table table)
	{
		this.table = table;
	}

	@Override
	public String execute(DatabaseMetaData md, JDBCDataStore ds) throws SQLException
	{
		// A null catalog means the catalog does not narrow the search; the table is matched by its
		// original name, not getTableName.
		ResultSet primaryKeys = md.getPrimaryKeys(null, ds.getConfigurator().getSchemaPattern(), table.getOriginalTableName());
		try
		{
			// Only the first row is read; a table without a primary key gives an empty result set
			// and null. The finally block closes the result set even when reading fails.
			return primaryKeys.next() ? primaryKeys.getString("PK_NAME") : null;
		}
		finally
		{
			primaryKeys.close();
		}
	}
}

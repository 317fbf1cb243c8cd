package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.helpers;

import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * A task that is run against the metadata of a database.
 * 
 * @param <T>
 *            the type of the result
 */
public interface Executor<T>
{
	/**
	 * Execute a task in a representation of the database.
	 * 
	 * @param md
	 *            the database metadata
	 * @param ds
	 *            the connection to the database
	 * @return A <code>T</code> representing the result
	 * @throws SQLException
	 */
	T execute(DatabaseMetaData md, JDBCDataStore ds) throws SQLException;
}

/*
 * Wraps the input stream of a database field so that closing it also releases the JDBC connection
 * and statement it came from, through a supplied closer. close() shuts the wrapped stream, then
 * hands the connection and statement to the closer and clears all fields. finalize() calls close()
 * if it never ran.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;

import org.apache.commons.io.input.ProxyInputStream;

public class JDBCDatabaseFieldInputStream extends ProxyInputStream
{
	/**
	 * Only the three-argument form is called in this class.
	 */
	interface ConnectionCloser
	{
		void closeConnection(IContext context, Connection connection);

		void closeConnection(IContext context, Connection connection, Statement statement);
	}

	private IContext context;
	private Connection connection;
	private Statement statement;
	private ConnectionCloser connectionCloser;

	public JDBCDatabaseFieldInputStream(IContext context, InputStream proxy, ConnectionCloser connectionCloser,
			Connection connection, Statement statement)
	{
		super(proxy);
		this.context = context;
		this.connectionCloser = connectionCloser;
		this.connection = connection;
		this.statement = statement;
	}

	@Override
	public void close() throws IOException
	{
		// Clearing connectionCloser marks the stream closed, so finalize skips it and a second
		// explicit close() does nothing.
		if (connectionCloser == null)
		{
			return;
		}
		try
		{
			super.close();
		}
		finally
		{
			// This runs even when closing the wrapped stream throws, so the connection is still
			// released and the IOException still propagates.
			connectionCloser.closeConnection(context, connection, statement);
			connectionCloser = null;
			connection = null;
			statement = null;
			context = null;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		if (connectionCloser != null)
		{
			try
			{
				// Errors are caught here so that super.finalize() still runs.
				close();
			}
			catch (Throwable t)
			{
				// Errors while closing from the finalizer are ignored
			}
		}
		super.finalize();
	}
}

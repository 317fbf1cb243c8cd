/*
 * Keeps a JDBC statement together with its query text, an id and its parameter values, plus a
 * start time taken at construction, so the statement can later be identified, timed and cancelled.
 */
package com.dravivo.connectionbus.connections.jdbc.statementmanagement;

import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;

import java.sql.Statement;
import java.util.List;

public class StatementHolder {
	private final Statement statement;
	private final String query;
	private final Long id;
	private final List<ValueUnknown> parameterValues;
	private final long startTime;
	public StatementHolder(Statement statement, String query, Long id, List<ValueUnknown> values) {
		super();
		this.id = id;
		this.statement = statement;
		this.query = query;
		this.parameterValues = values;
		// A nanoTime reading has meaning only as a difference from another nanoTime reading, not
		// as a clock time.
		startTime = System.nanoTime();
	}
	public final Long getId() {
		return id;
	}
	public final String getQuery() {
		return query;
	}
	public final long getStartTime() {
		return startTime;
	}
	public void cancel() {
		// Every Throwable from cancel is swallowed, so calling this never raises an error to the
		// caller.
		try {
			statement.cancel();
		}
		catch (Throwable t) {
			// ignore
		}
	}
	public List<ValueUnknown> getParameterValues() {
		return parameterValues;
	}
}

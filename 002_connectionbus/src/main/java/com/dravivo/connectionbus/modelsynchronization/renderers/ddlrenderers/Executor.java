/*
 * Wraps one metadata lookup as a value that callers can pass around, returning a typed result.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

//
// Executor
//
// Generic DatabaseMetaData method executor
//
public interface Executor<T> {
	/**
	 * Failures while reading metadata reach the caller as SQLException.
	 */
	public T execute(DatabaseMetaData dbMeta, JDBCDataStore dataStore) throws SQLException;
}

/*
 * A store request that carries binary content, an input stream for one named primitive of a parent
 * object, instead of a list of objects or a data table. The object, table and store-type members
 * of IStoreRequest do nothing and return null or false. Only the parent, primitive name, stream
 * and optional length hold data, along with the transaction, connection, timeout and
 * execution-context settings.
 */
package com.dravivo.connectionbus.store;

import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IStoreRequest;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.io.InputStream;
import java.sql.Connection;
import java.util.List;

public class BinaryStoreRequest implements IStoreRequest {
	
	private final IDravivoObject parentObject;
	private final String primitiveName;
	/**
	 * The request only holds the stream and never reads or closes it here.
	 */
	private final InputStream inputStream;
	
	/**
	 * Boxed, so it stays null until setLength is called.
	 */
	private Long length;
	private boolean mustUseTransaction;
	private ExecutionContext executionContext;
	private Connection connection;
	/**
	 * Defaults to 0 when setQueryTimeout is never called, and mustUseTransaction likewise defaults
	 * to false.
	 */
	private int queryTimeout;
	
	public BinaryStoreRequest(IDravivoObject parentObject, String primitiveName, InputStream inputStream) {
		this.parentObject = parentObject;
		this.primitiveName = primitiveName;
		this.inputStream = inputStream;
	}

	public void addObject(IDravivoObject dravivoObject) {
		// ignore
	}

	public void clearObjects() {
		// ignore
	}

	/**
	 * Returns null rather than an empty list, so callers that iterate the objects must check for
	 * null.
	 */
	public List<IDravivoObject> getObjects() {
		return null;
	}

	public StoreType getStoreType() {
		// ignore
		return null;
	}

	public boolean removeObject(IDravivoObject dravivoObject) {
		// ignore
		return false;
	}

	public IDataTable getDataTable() {
		return null;
	}

	public void setDataTable(IDataTable table)  {
		//ignore
	}
	
	public IDravivoObject getParentObject() {
		return parentObject;
	}

	public String getPrimitiveName() {
		return primitiveName;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public Long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	/**
	 * Declared final, so subclasses cannot change how the transaction flag and the connection are
	 * reported.
	 */
	@Override
	public final boolean mustUseTransaction() {
		return mustUseTransaction;
	}
	
	public final void setMustUseTransaction(boolean mustUseTransaction) {
		this.mustUseTransaction = mustUseTransaction;
	}
	
	@Override
	public final Connection getConnection() {
		return connection;
	}

	@Override
	public final void setConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public int getQueryTimeout() {
		return queryTimeout;
	}

	public void setQueryTimeout(int queryTimeout) {
		this.queryTimeout = queryTimeout;
	}

	@Override
	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	@Override
	public void setExecutionContext(ExecutionContext context) {
		this.executionContext = context;
	}
}

/*
 * Collects the objects for one store operation of a fixed store type, along with the per-call
 * settings an executor reads through InternalStoreRequest: connection, execution context, query
 * timeout, transaction flag and an optional data table. Objects are added, removed or cleared one
 * at a time on an internal list. The settings are plain fields that keep their Java defaults
 * (null, zero, false) until a setter runs. Two string forms describe the request: a one-line
 * summary of object types and a multi-line listing of object ids.
 */
package com.dravivo.connectionbus.store;

import com.dravivo.basis.connectionbus.requests.StoreType;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class ObjectStoreRequest implements InternalStoreRequest {

	private final StoreType storeType;
	/**
	 * Created empty in the constructor and never replaced, so getObjects hands out this same live
	 * list and any change made through it alters the request.
	 */
	private final List<IDravivoObject> objects;
	private IDataTable dataTable;
	/**
	 * Stays false unless setMustUseTransaction is called.
	 */
	private boolean mustUseTransaction;
	private ExecutionContext executionContext;
	private Connection connection;
	private int queryTimeout;

	public ObjectStoreRequest(StoreType storeType) {
		this.storeType = storeType;
		objects = new ArrayList<>();
	}

	@Override
	public StoreType getStoreType() {
		return storeType;
	}

	public void addObject (final IDravivoObject obj)
	{
		objects.add(obj);
	}

	public void clearObjects ()
	{
		objects.clear();
	}


	public List<IDravivoObject> getObjects() {
		return objects;
	}

	/**
	 * Removes only the first element equal to obj and returns false when none matches.
	 */
	public boolean removeObject(final IDravivoObject obj) {
		return objects.remove(obj);
	}


	/**
	 * Get a compact string representation of this request.
	 */
	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName());
		b.append(" type: ").append(storeType);
		b.append(", size: ").append(objects.size()).append(" object(s)");
		if (objects != null) {
			b.append(" Object types: [");
			// The set collapses repeated types and keeps no order, so objects of types A, A, B
			// report size 3 but types [A,B] or [B,A].
			Set<String> types = new HashSet<>();
			for (IDravivoObject object : objects) {
				types.add(object.getType());
			}
			b.append(StringUtils.join(types.toArray(), ','));
			b.append("]");
		}
		return b.toString();
	}

	/**
	 * Get a more detailed string representation of this request.
	 */
	public String toTraceString () {
		final StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName()).append(" (").append("type = ").append(getStoreType()).append(")");
		b.append(SystemUtils.LINE_SEPARATOR).append('{');
		if (getObjects() != null) {
			for (IDravivoObject object: getObjects()) {
				// Each id goes on its own tab-indented line inside the braces.
				b.append(SystemUtils.LINE_SEPARATOR).append("\t").append(object.getId());
			}
		}
		b.append(SystemUtils.LINE_SEPARATOR).append('}');
		return b.toString();
	}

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

	public IDataTable getDataTable() {
		return dataTable;
	}

	public void setDataTable(IDataTable dataTable) {
		this.dataTable = dataTable;
	}

	@Override
	public int getQueryTimeout() {
		return queryTimeout;
	}

	@Override
	public void setQueryTimeout(int queryTimeout) {
		this.queryTimeout = queryTimeout;
	}

	@Override
	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	@Override
	public void setExecutionContext(ExecutionContext executionContext) {
		this.executionContext = executionContext;
	}

}

/*
 * Carries everything the data store needs for one store call: the store type, the objects to
 * store, an optional data table, a transaction flag, a JDBC connection, an execution context and a
 * query timeout. EntityStorer reads the objects and store type, groups the objects by entity, and
 * may raise the transaction flag. After storing, it takes the connection back out to commit and
 * close it.
 */
package com.dravivo.connectionbus.store;

import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IStoreRequest;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Data object for all necessary information to store an object in the datastore layer.
 */
public class StoreRequest implements IStoreRequest
{
	private final StoreType storeType;
	/**
	 * Created empty in the constructor and never reassigned, so callers always get a list back,
	 * possibly empty.
	 */
	private final List<IDravivoObject> objects;
	/**
	 * Only consulted when the object list is empty; EntityStorer then rejects every store type it
	 * handles.
	 */
	private IDataTable dataTable;
	private boolean mustUseTransaction;
	private ExecutionContext executionContext;
	private Connection connection;
	private int queryTimeout;

	public StoreRequest(StoreType storeType)
	{
		this.storeType = storeType;
		this.objects = new ArrayList<IDravivoObject>();
	}

	public StoreType getStoreType()
	{
		return storeType;
	}

	public void addObject(IDravivoObject object)
	{
		objects.add(object);
	}

	public void clearObjects()
	{
		objects.clear();
	}

	public List<IDravivoObject> getObjects()
	{
		// Returns the live list rather than a copy, so changes made by the caller show up in this
		// request.
		return objects;
	}

	public boolean removeObject(IDravivoObject object)
	{
		return objects.remove(object);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName());
		sb.append(" type: ");
		sb.append(storeType);
		sb.append(", size: ");
		sb.append(objects.size());
		sb.append(" object(s)");
		if (objects != null)
		{
			sb.append(" Object types: [");
			// A set, so repeated types appear once: three objects of two types print "size: 3" but
			// list only two names, in no fixed order.
			Set<Object> objectNames = new HashSet<Object>();
			for (IDravivoObject o : objects) {
				objectNames.add(o.getType());
			}
			sb.append(StringUtils.join(objectNames.toArray(), ','));
			sb.append("]");
		}
		return sb.toString();
	}

	public String toTraceString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName());
		sb.append(" (type = ");
		sb.append(this.getStoreType());
		sb.append(")");
		sb.append(SystemUtils.LINE_SEPARATOR);
		sb.append('{');
		if (this.getObjects() != null)
		{
			for (IDravivoObject object : this.getObjects())
			{
				sb.append(SystemUtils.LINE_SEPARATOR);
				sb.append("\t");
				sb.append(object.getId());
			}
		}
		sb.append(SystemUtils.LINE_SEPARATOR);
		sb.append('}');
		return sb.toString();
	}

	@Override
	public final boolean mustUseTransaction()
	{
		return mustUseTransaction;
	}

	/**
	 * EntityStorer sets this to true when the objects span more than one entity type or a data set
	 * has more than one table; it never sets it back to false.
	 */
	public final void setMustUseTransaction(boolean transactional)
	{
		this.mustUseTransaction = transactional;
	}

	@Override
	public final Connection getConnection()
	{
		return connection;
	}

	@Override
	public final void setConnection(Connection connection)
	{
		this.connection = connection;
	}

	public IDataTable getDataTable()
	{
		return dataTable;
	}

	public void setDataTable(IDataTable dataTable)
	{
		this.dataTable = dataTable;
	}

	@Override
	public int getQueryTimeout()
	{
		return queryTimeout;
	}

	public void setQueryTimeout(int queryTimeout)
	{
		this.queryTimeout = queryTimeout;
	}

	@Override
	public ExecutionContext getExecutionContext()
	{
		return executionContext;
	}

	@Override
	public void setExecutionContext(ExecutionContext executionContext)
	{
		this.executionContext = executionContext;
	}
}

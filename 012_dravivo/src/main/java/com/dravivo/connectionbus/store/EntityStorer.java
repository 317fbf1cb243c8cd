package com.dravivo.connectionbus.store;

import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.data.DataRow;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.DataTable;
import com.dravivo.connectionbus.data.DataTableSchema;
import com.dravivo.connectionbus.data.FixedInputStream;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.util.DataValidator;
import com.dravivo.core.component.ICore;
import com.dravivo.core.objectmanagement.member.DravivoDecimal;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IStoreRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.MultiValueMap;

/**
 * Routes a store request to the datastore, one data set per entity type, then commits any JDBC
 * connection the datastore left on the request.
 */
public class EntityStorer
{
	private final ILogNode logger;
	private final ConnectionBusImpl connectionBus;
	private final ICore core;

	public EntityStorer(ConnectionBusImpl connectionBus)
	{
		this.connectionBus = connectionBus;
		this.core = connectionBus.getComponent().core();
		logger = core.getLogger("ConnectionBus_Update");
	}

	/**
	 * Requests of any other IStoreRequest type store nothing but still reach the commit step
	 * below.
	 */
	public void store(IContext context, IStoreRequest storeRequest) throws ConnectionBusException
	{
		if (storeRequest instanceof StoreRequest)
		{
			StoreRequest request = (StoreRequest) storeRequest;

			if (logger.isDebugEnabled())
				logger.debug("EntityStorer: Incoming StoreRequest: " + request.toString());

			if (logger.isTraceEnabled())
			{
				logger.trace("EntityStorer: Incoming StoreRequest info: " + request.toTraceString());
			}

			handleRequest(context, request);
		}
		else if (storeRequest instanceof BinaryStoreRequest)
		{
			handleRequest((BinaryStoreRequest) storeRequest);
		}

		// Runs after either handler so that a connection opened while storing is committed and
		// closed here; it is skipped if the handler throws.
		commitTransactionIfNeeded(storeRequest);
	}

	/**
	 * Updates a binary object stored in an DataStore, using parent object and
	 * name of the binary property.
	 *
	 * @param request
	 *            - Update request
	 * @throws ConnectionBusException
	 */
	private void handleRequest(BinaryStoreRequest request) throws ConnectionBusException
	{
		IDravivoObject parentObject = request.getParentObject();
		IMetaObject metaObject = DomainModelUtil.getPersistableMetaObject(core, parentObject.getType());
		Mapper mapper = connectionBus.getDataStore().getMapper();

		String tableName = mapper.getTableName(metaObject);
		DataTableSchema schema = new DataTableSchema(tableName);
		schema.setMetaObjectName(metaObject.getName());
		// Column order matters: the row values below are set by index, so "id" must be column 0
		// and the binary column must be column 1.
		schema.addColumn("id", true);
		schema.addColumn(mapper.getColumnName(metaObject.getMetaPrimitive(request.getPrimitiveName())));

		InputStream inputStream;
		// A null length passes the stream through as is; otherwise it is wrapped with the given
		// length.
		if (request.getLength() == null)
		{
			inputStream = request.getInputStream();
		}
		else
		{
			inputStream = new FixedInputStream(request.getInputStream(), request.getLength());
		}

		DataTable table = new DataTable(schema, StoreType.UPDATE);
		long id = parentObject.getId().toLong();
		DataRow row = table.createRow();
		table.addRow(row);

		row.setValue(0, id);
		row.setValue(1, inputStream);

		DataSet dataSet = new DataSet();
		dataSet.addTable(table);
		connectionBus.getDataStore().store(request, dataSet);
	}

	private void commitTransactionIfNeeded(IStoreRequest request)
	{
		Connection jdbcConnection = request.getConnection();

		if (jdbcConnection != null)
		{
			// The connection is detached from the request before committing, so the request no
			// longer refers to it even when the commit fails.
			request.setConnection(null);
			try
			{
				connectionBus.getDataStore().commitAndCloseConnection(request.getExecutionContext().transactionContext(),
						jdbcConnection);
			}
			catch (SQLException ex)
			{
				// The original commit failure is rethrown; a failed rollback is only logged, so it
				// does not hide that failure.
				try
				{
					jdbcConnection.rollback();
				}
				catch (SQLException e)
				{
					logger.error("Error on rollback JDBC transaction.", e);
				}
				throw new ConnectionBusRuntimeException(ex);
			}
		}
	}

	/**
	 * Stores the list of {@link com.dravivo.systemwideinterfaces.core.IDravivoObject}
	 * s in the {@link com.dravivo.connectionbus.store.StoreRequest} using the
	 * store type indicated in {@link com.dravivo.connectionbus.store.StoreRequest}
	 *
	 * @param request
	 *            the store request to handle.
	 * @throws ConnectionBusException
	 */
	private void handleRequest(IContext context, StoreRequest request) throws ConnectionBusException
	{
		List<IDravivoObject> mxObjects = request.getObjects();
		// With no objects nothing is stored. If a data table is set, every store type throws
		// instead, and the commit step is never reached.
		if (mxObjects == null || mxObjects.size() <= 0)
		{
			if (request.getDataTable() != null)
			{
				// TODO question: do we ever want to do this insert in the
				// IDataStore.store() method?
				switch (request.getStoreType())
				{
				case CREATE:
					throw new UnsupportedOperationException();
				case UPDATE:
					throw new UnsupportedOperationException();
				case DELETE:
					throw new UnsupportedOperationException();
				case READ:
					throw new ConnectionBusRuntimeException("READ store type not allowed here.");
				}
			}
			return;
		}

		switch (request.getStoreType())
		{
		case CREATE:
			// Validation uses the caller's context; the actual store runs in the sudo context.
			checkNewObjects(context, mxObjects);
			handleCreateRequest(context.getSudoContext(), request, mxObjects);
			break;
		case UPDATE:
			// Only changed members are checked on update, so unchanged decimals that are out of
			// range pass.
			checkChangedObjects(context, mxObjects);
			handleUpdateRequest(context.getSudoContext(), request, mxObjects);
			break;
		case DELETE:
			// Deletes skip the decimal check.
			handleDeleteRequest(request, mxObjects);
			break;
		case READ:
			throw new ConnectionBusRuntimeException("READ store type not allowed here.");
		}
	}

	/**
	 * Sanity check on the new Objects
	 */
	private void checkNewObjects(IContext context, List<IDravivoObject> mxObjects)
	{
		for (IDravivoObject mxObject : mxObjects)
		{
			for (IDravivoObjectMember<?> member : mxObject.getMembers(context).values())
			{
				checkForOverflowingDecimalValue(context, member);
			}
		}
	}

	/**
	 * Sanity check on the changed Objects
	 */
	private void checkChangedObjects(IContext context, List<IDravivoObject> mxObjects)
	{
		for (IDravivoObject mxObject : mxObjects)
		{
			List<? extends IDravivoObjectMember<?>> members = mxObject.getChangedMembers(context);
			for (IDravivoObjectMember<?> member : members)
			{
				checkForOverflowingDecimalValue(context, member);
			}
		}
	}

	/**
	 * Sanity check on the member
	 */
	private void checkForOverflowingDecimalValue(IContext context, IDravivoObjectMember<?> member)
	{
		// Null members, virtual members, non-decimal members and empty decimal values are skipped.
		if (member != null && !member.isVirtual() && member instanceof DravivoDecimal
				&& ((DravivoDecimal) member).getValue(context) != null)
		{
			// The value goes through its string form into a BigDecimal before the range check.
			DataValidator.checkForOverflowingDecimalValue(member.getName(),
					new BigDecimal(((DravivoDecimal) member).parseValueToString(context)));
		}
	}

	/**
	 * Inserts the list of {@link com.dravivo.systemwideinterfaces.core.IDravivoObject}
	 * s in the {@link com.dravivo.connectionbus.store.StoreRequest}, per entity
	 * type, using the data tables built by the CreateHandler
	 *
	 * @param request
	 *            the store request to handle.
	 * @param mxObjects
	 *            - the objects to insert
	 * @throws ConnectionBusException
	 */
	private void handleCreateRequest(IContext context, StoreRequest request, List<IDravivoObject> mxObjects)
			throws ConnectionBusException
	{
		// Each entity type gets its own handler and its own datastore call.
		Set<Map.Entry<String, Object>> objectsPerTypeAndSetUseTransaction = getObjectsPerTypeAndSetUseTransaction(
				request, mxObjects);
		for (Map.Entry<String, Object> multiEntry : objectsPerTypeAndSetUseTransaction)
		{
			IMetaObject metaObject = DomainModelUtil.getPersistableMetaObject(core, multiEntry.getKey());
			@SuppressWarnings("unchecked")
			Collection<IDravivoObject> mxObjectsColl = (Collection<IDravivoObject>) multiEntry.getValue();
			CreateHandler createHandler = new CreateHandler(context, metaObject, mxObjectsColl, connectionBus);
			DataSet dataSet = createHandler.getCreateDataTables();
			storeDataSetInstance(request, dataSet);
		}
	}

	/**
	 * Updates the list of {@link com.dravivo.systemwideinterfaces.core.IDravivoObject}
	 * s in the {@link com.dravivo.connectionbus.store.StoreRequest}, per entity
	 * type, using the data tables built by the UpdateHandler
	 *
	 * @param request
	 *            the store request to handle.
	 * @param mxObjects
	 *            - the objects to update
	 * @throws ConnectionBusException
	 */
	private void handleUpdateRequest(IContext context, StoreRequest request, List<IDravivoObject> mxObjects)
			throws ConnectionBusException
	{
		Set<Map.Entry<String, Object>> objectsPerTypeAndSetUseTransaction = getObjectsPerTypeAndSetUseTransaction(
				request, mxObjects);
		for (Map.Entry<String, Object> multiEntry : objectsPerTypeAndSetUseTransaction)
		{
			IMetaObject metaObject = DomainModelUtil.getPersistableMetaObject(core, multiEntry.getKey());
			@SuppressWarnings("unchecked")
			Collection<IDravivoObject> mxObjectsColl = (Collection<IDravivoObject>) multiEntry.getValue();
			UpdateHandler updateHandler = new UpdateHandler(context, metaObject, mxObjectsColl, connectionBus);
			DataSet dataSet = updateHandler.getUpdateDataTables();
			storeDataSetInstance(request, dataSet);
		}
	}

	/**
	 * Deletes the list of {@link com.dravivo.systemwideinterfaces.core.IDravivoObject}
	 * s in the {@link com.dravivo.connectionbus.store.StoreRequest}, per entity
	 * type, using the data tables built by the DeleteHandler
	 *
	 * @param request
	 *            the store request to handle.
	 * @param mxObjects
	 *            - the objects to delete
	 * @throws ConnectionBusException
	 */
	private void handleDeleteRequest(StoreRequest request, List<IDravivoObject> mxObjects) throws ConnectionBusException
	{
		Set<Map.Entry<String, Object>> objectsPerTypeAndSetUseTransaction = getObjectsPerTypeAndSetUseTransaction(
				request, mxObjects);
		for (Map.Entry<String, Object> multiEntry : objectsPerTypeAndSetUseTransaction)
		{
			IMetaObject metaObject = DomainModelUtil.getPersistableMetaObject(core, multiEntry.getKey());
			@SuppressWarnings("unchecked")
			Collection<IDravivoObject> mxObjectsColl = (Collection<IDravivoObject>) multiEntry.getValue();
			// This cast works because MultiValueMap by default stores each key's values in an
			// ArrayList.
			DeleteHandler deleteHandler = new DeleteHandler(metaObject, (List<IDravivoObject>) mxObjectsColl,
					connectionBus, core);
			DataSet dataSet = deleteHandler.getDeleteDataTables();
			storeDataSetInstance(request, dataSet);
		}
	}

	/**
	 * Groups the objects by entity type and marks the request as transactional
	 * when more than one entity type is involved.
	 *
	 * @param request
	 *            - the store request
	 * @param mxObjects
	 *            - the objects to group
	 * @return Set of Map.Entry<String (EntityName), Object> whose values are
	 *         Collection<IDravivoObject>
	 */
	private Set<Map.Entry<String, Object>> getObjectsPerTypeAndSetUseTransaction(StoreRequest request,
			List<IDravivoObject> mxObjects)
	{
		// Objects are grouped by the type from their id. Entry values are typed Object because
		// MultiValueMap exposes each key's collection that way, hence the unchecked casts.
		MultiValueMap<String, IDravivoObject> mapMultiValues = new MultiValueMap<>();
		for (IDravivoObject mxObject : mxObjects)
		{
			String entityName = mxObject.getId().getObjectType();
			mapMultiValues.put(entityName, mxObject);
		}
		Set<Map.Entry<String, Object>> set = mapMultiValues.entrySet();
		// Example: two objects of type A and one of type B give two entries, so two separate store
		// calls, and the request is marked transactional. The flag is only ever set to true here,
		// never reset.
		if (set.size() > 1)
		{
			request.setMustUseTransaction(true);
		}
		return set;
	}

	/**
	 * Uses the datastore and sets the use of transaction if needed
	 *
	 * @param request
	 *            - the store request
	 * @param dataSet
	 * @throws ConnectionBusException
	 */
	private void storeDataSetInstance(StoreRequest request, DataSet dataSet) throws ConnectionBusException
	{
		// A data set with more than one table also makes the request transactional, even if it
		// covers only one entity type.
		if (dataSet.getTables().size() > 1)
		{
			request.setMustUseTransaction(true);
		}

		connectionBus.getDataStore().store(request, dataSet);
	}
}

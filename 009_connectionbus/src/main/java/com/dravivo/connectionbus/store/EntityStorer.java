/*
 * Takes store requests and turns them into DataSets of tables and rows that the JDBC data store
 * writes. Object requests are checked for decimal overflow, grouped by object type, and passed to
 * a create, update or delete handler per type. Binary requests become a one-row update of a single
 * column. The request carries the connection and a must-use-transaction flag. The flag is switched
 * on whenever several types or several tables are written, and after handling, any connection the
 * request holds is committed and closed.
 */
package com.dravivo.connectionbus.store;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.requests.StoreType;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.FixedInputStream;
import com.dravivo.connectionbus.data.InternalDataRow;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.data.InternalDataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.util.DataValidator;
import com.dravivo.core.ICore;
import com.dravivo.core.objectmanagement.member.DravivoDecimal;
import com.dravivo.logging.ILogNode;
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

public class EntityStorer {

    private final ILogNode logger;
    private final ConnectionBusImpl connectionBus;
    private final ICore core;

    public EntityStorer(ConnectionBusImpl busImpl) {
        this.connectionBus = busImpl;
        this.core = this.connectionBus.getCore();
        this.logger = this.core.getLogger("ConnectionBus_Update");
    }

    /**
     * Request types other than ObjectStoreRequest and BinaryStoreRequest are passed over, though
     * they still reach the commit step. The commit sits in finally, so it runs whether or not
     * handling throws.
     */
    public void store(IContext context, InternalStoreRequest request) throws ConnectionBusException {
        try {
            if (request instanceof ObjectStoreRequest) {
                ObjectStoreRequest typedRequest = (ObjectStoreRequest) request;
                // The request's string forms are built only when the matching log level is
                // enabled.
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("EntityStorer: Incoming StoreRequest: " + typedRequest.toString());
                }
                if (this.logger.isTraceEnabled()) {
                    this.logger.trace("EntityStorer: Incoming StoreRequest info: " + typedRequest.toTraceString());
                }
                this.handleRequest(context, typedRequest);
            } else if (request instanceof BinaryStoreRequest) {
                this.handleRequest((BinaryStoreRequest) request);
            }
        } finally {
            this.commitTransactionIfNeeded(request);
        }
    }

    /**
     * The request's connection is cleared before committing, so afterwards the request holds none.
     * If commit-and-close fails, a rollback is tried; a rollback failure is only logged, and the
     * commit's SQLException is rethrown wrapped.
     */
    private void commitTransactionIfNeeded(InternalStoreRequest request) {
        Connection connection = request.getConnection();
        if (connection != null) {
            request.setConnection(null);
            try {
                this.connectionBus.getDataStore().commitAndCloseConnection(
                        request.getExecutionContext().transactionContext(), connection);
            } catch (SQLException e) {
                try {
                    connection.rollback();
                } catch (SQLException e1) {
                    this.logger.error("Error on rollback JDBC transaction.", e1);
                }
                throw new ConnectionBusRuntimeException(e);
            }
        }
    }

    /**
     * Handle binary update.
     */
    private void handleRequest(BinaryStoreRequest request) throws ConnectionBusException {
        // The schema has two columns, the primary key first and the binary attribute second, so
        // the row values at index 0 and 1 line up with them.
        IDravivoObject parentObject = request.getParentObject();
        IMetaObject metaObject = DomainModelUtil.getPersistableMetaObject(this.core, parentObject.getType());
        Mapper mapper = this.connectionBus.getDataStore().getMapper();
        String tableName = mapper.getTableName(metaObject);
        String primaryKey = mapper.getColumnName(metaObject.getName(), ConnectionBusConstants.ID);

        // Create the table schema.
        InternalDataTableSchema schema = new InternalDataTableSchema(tableName);
        schema.setMetaObjectName(metaObject.getName());
        // We must add the primary key as well
        schema.addColumn(primaryKey, true);
        schema.addColumn(mapper.getColumnName(metaObject.getMetaPrimitive(request.getPrimitiveName())));

        InputStream stream = null;
        // Without a length, the request's stream is stored as is. With one, it is wrapped in
        // FixedInputStream using that length.
        if (request.getLength() == null) {
            stream = request.getInputStream();
        } else {
            stream = new FixedInputStream(request.getInputStream(), request.getLength());
        }

        // The store type is always UPDATE: the owning row already exists, and only its binary
        // column is written, keyed by the object id.
        InternalDataTable table = new InternalDataTable(schema, StoreType.UPDATE);

        long objectId = parentObject.getId().toLong();
        InternalDataRow row = table.createRow();
        table.addRow(row);
        row.setValue(0, objectId);
        row.setValue(1, stream);

        DataSet dataSet = new DataSet();
        dataSet.addTable(table);

        this.connectionBus.getDataStore().store(request, dataSet);
    }

    /**
     * Handle IDravivoObject CREATE, UPDATE and DELETE requests.
     */
    private void handleRequest(IContext context, ObjectStoreRequest request) throws ConnectionBusException {
        // Create and update are validated under the caller's context, then stored under a sudo
        // clone of it; delete skips validation. A null or empty object list falls to the
        // data-table branch, where every store type throws. When neither objects nor a data table
        // are present, nothing is stored.
        List<IDravivoObject> objects = request.getObjects();
        if (objects != null && objects.size() > 0) {
            // Do object store:
            switch (request.getStoreType()) {
                case CREATE:
                    this.checkNewObjects(context, objects);
                    this.handleCreateRequest(context.createSudoClone(), request, objects);
                    break;
                case UPDATE:
                    this.checkChangedObjects(context, objects);
                    this.handleUpdateRequest(context.createSudoClone(), request, objects);
                    break;
                case DELETE:
                    this.handleDeleteRequest(request, objects);
                    break;
                case READ:
                    throw new ConnectionBusRuntimeException("READ store type not allowed here.");
                default:
                    break;
            }
        } else if (request.getDataTable() != null) {
            switch (request.getStoreType()) {
                case CREATE:
                    throw new UnsupportedOperationException();
                case UPDATE:
                    throw new UnsupportedOperationException();
                case DELETE:
                    throw new UnsupportedOperationException();
                case READ:
                    throw new ConnectionBusRuntimeException("READ store type not allowed here.");
                default:
                    break;
            }
        }
    }

    /**
     * New objects have every member checked, since all their values get written.
     */
    private void checkNewObjects(IContext context, List<IDravivoObject> objects) {
        for (IDravivoObject object : objects) {
            Map<String, ? extends IDravivoObjectMember<?>> members = object.getMembers(context);
            for (IDravivoObjectMember<?> member : members.values()) {
                this.checkForOverflowingDecimalValue(context, member);
            }
        }
    }

    /**
     * Changed objects have only their changed members checked.
     */
    private void checkChangedObjects(IContext context, List<IDravivoObject> objects) {
        for (IDravivoObject object : objects) {
            List<? extends IDravivoObjectMember<?>> changedMembers = object.getChangedMembers(context);
            for (IDravivoObjectMember<?> changedMember : changedMembers) {
                this.checkForOverflowingDecimalValue(context, changedMember);
            }
        }
    }

    /**
     * Checks if the DravivoDecimal, after parsing to a String and BigDecimal value, does not overflow on the
     * number of leading or decimal digits.
     */
    private void checkForOverflowingDecimalValue(IContext context, IDravivoObjectMember<?> member) {
        // Members that are null, virtual, not decimal or without a value are skipped.
        if (member == null || member.isVirtual() || !(member instanceof DravivoDecimal)
                || ((DravivoDecimal) member).getValue(context) == null) {
            return;
        }
        // The decimal value goes through its string form into a BigDecimal, which DataValidator
        // then checks under the member's name.
        String value = ((DravivoDecimal) member).parseValueToString(context);
        DataValidator.checkForOverflowingDecimalValue(member.getName(), new BigDecimal(value));
    }

    private void handleCreateRequest(IContext context, ObjectStoreRequest request, List<IDravivoObject> objects)
            throws ConnectionBusException {
        // Each object type gets its own handler and DataSet and is stored on its own, in the map's
        // entry order. The same request object is passed to every store.
        Set<Map.Entry<String, Object>> typeMap = this.getObjectsPerTypeAndSetUseTransaction(request, objects);
        for (Map.Entry<String, Object> each : typeMap) {
            IMetaObject metaObject = DomainModelUtil.getPersistableMetaObject(this.core, each.getKey());
            @SuppressWarnings("unchecked")
            Collection<IDravivoObject> objectsOfType = (Collection<IDravivoObject>) each.getValue();
            CreateHandler handler = new CreateHandler(context, metaObject, objectsOfType, this.connectionBus);
            DataSet datastore = handler.getCreateDataTables();
            this.storeDataSetInstance(request, datastore);
        }
    }

    private void handleUpdateRequest(IContext context, ObjectStoreRequest request, List<IDravivoObject> objects)
            throws ConnectionBusException {
        // Same per-type flow as create, but UpdateHandler builds the tables.
        Set<Map.Entry<String, Object>> typeMap = this.getObjectsPerTypeAndSetUseTransaction(request, objects);
        for (Map.Entry<String, Object> each : typeMap) {
            IMetaObject metaObject = DomainModelUtil.getPersistableMetaObject(this.core, each.getKey());
            @SuppressWarnings("unchecked")
            Collection<IDravivoObject> objectsOfType = (Collection<IDravivoObject>) each.getValue();
            UpdateHandler handler = new UpdateHandler(context, metaObject, objectsOfType, this.connectionBus);
            DataSet datastore = handler.getUpdateDataTables();
            this.storeDataSetInstance(request, datastore);
        }
    }

    private void handleDeleteRequest(ObjectStoreRequest request, List<IDravivoObject> objects)
            throws ConnectionBusException {
        // Same per-type flow again; DeleteHandler also receives the core, and no decimal
        // validation runs before it.
        Set<Map.Entry<String, Object>> typeMap = this.getObjectsPerTypeAndSetUseTransaction(request, objects);
        for (Map.Entry<String, Object> each : typeMap) {
            IMetaObject metaObject = DomainModelUtil.getPersistableMetaObject(this.core, each.getKey());
            // this cast is legal
            @SuppressWarnings("unchecked")
            List<IDravivoObject> objectsOfType = (List<IDravivoObject>) each.getValue();
            DeleteHandler handler = new DeleteHandler(metaObject, objectsOfType, this.connectionBus, this.core);
            DataSet datastore = handler.getDeleteDataTables();
            this.storeDataSetInstance(request, datastore);
        }
    }

    /**
     * Help function that builds a Map of all Dravivo Objects per object type. When multiple objects of differing types
     * need to be updated, the transaction flag is set.
     */
    private Set<Map.Entry<String, Object>> getObjectsPerTypeAndSetUseTransaction(ObjectStoreRequest request,
                                                                                      List<IDravivoObject> objects) {
        // MultiValueMap gathers objects under their type name, with each entry's value being the
        // collection of that type's objects. Example: two Order objects and one Customer give two
        // entries, which sets the transaction flag. A single type leaves the flag as it was.
        MultiValueMap<String, IDravivoObject> map = new MultiValueMap<>();
        for (IDravivoObject object : objects) {
            map.put(object.getId().getObjectType(), object);
        }
        // Checks if more than one type of object needs to be updated (and stored),
        // in that case use transaction.
        Set<Map.Entry<String, Object>> entrySet = map.entrySet();
        if (entrySet.size() > 1) {
            request.setMustUseTransaction(true);
        }
        return entrySet;
    }

    private void storeDataSetInstance(ObjectStoreRequest request, DataSet dataSet) throws ConnectionBusException {
        // Switch on transaction if more than one table in the DataSet
        if (dataSet.getTables().size() > 1) {
            request.setMustUseTransaction(true);
        }

        this.connectionBus.getDataStore().store(request, dataSet);
    }
}

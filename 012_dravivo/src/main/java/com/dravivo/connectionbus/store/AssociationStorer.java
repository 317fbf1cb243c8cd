/*
 * Writes association rows, each a pair of parent and child IDs, straight to the JDBC data store
 * without loading the associated objects. Both methods look up the association's meta data and
 * borrow an empty association table from a CreateHandler. They then fill one row per pair, wrap
 * the table in a DataSet and pass it with a new store request to the data store.
 * insertAssociations adds many children per parent, while updateAssociations handles one child per
 * parent and marks the table with store type UPDATE.
 */
package com.dravivo.connectionbus.store;

import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.data.DataRow;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.DataTable;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IStoreRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;

public class AssociationStorer {
	private final ConnectionBusImpl connectionBus;
	private final ICore core;
	
	public AssociationStorer(ICore core, ConnectionBusImpl connectionBus) {
		this.core = core;
		this.connectionBus = connectionBus;
	}
	
	/**
	 * The early return on an empty map skips both the meta lookup and the store call.
	 */
	public void insertAssociations(IContext context, String associationName, Map<Long, ? extends Collection<Long>> changes) throws ConnectionBusException {
		if (changes.size() == 0)
			return;
		IMetaAssociation association = DomainModelUtil.getMetaAssociation(core, associationName);
		IMetaObject parent = association.getParent();
		
		// The handler gets an empty object list because here it only builds the table layout.
		CreateHandler handler = new CreateHandler(context, parent, new ArrayList<IDravivoObject>(), connectionBus);
		DataTable table = handler.getEmptyCreatesAssociationsDataTable(connectionBus.getDataStore().getMapper(), association, parent);
		// The schema name is replaced by the data store name, so the table is addressed by its
		// store-side name.
		table.getSchema().setName(table.getSchema().getDataStoreName());
		
		// Each child in a parent's collection gives its own row, so {5: [7, 8]} gives rows (5, 7)
		// and (5, 8), and an empty collection gives none.
		for (Entry<Long, ? extends Collection<Long>> entry : changes.entrySet()) {
			IDravivoIdentifier parentId = core.createDravivoIdentifier(entry.getKey());
			for (Long childLong : entry.getValue()) {
				IDravivoIdentifier childId = core.createDravivoIdentifier(childLong);
				
				DataRow row = table.createRow();
				
				// Column 0 takes the parent ID and column 1 the child ID. Each long goes through
				// createDravivoIdentifier and back again through toLong.
				row.setValue(0, parentId.toLong());
				row.setValue(1, childId.toLong());
				table.addRow(row);
			}
		}
		
		DataSet changesSet = new DataSet();
		changesSet.addTable(table);
		
		IStoreRequest storeRequest = connectionBus.createStoreRequest(null);
		// The store request is created with null and takes its execution context from the caller's
		// context.
		storeRequest.setExecutionContext(connectionBus.createExecutionContext(context));
		
		connectionBus.getDataStore().store(storeRequest, changesSet);
	}

	public void updateAssociations(IContext context, String associationName, Map<Long, Long> updateMap) throws ConnectionBusException {
		if (updateMap.size() == 0)
			return;
		
		final JDBCDataStore store = connectionBus.getDataStore();
		final Mapper mapper = store.getMapper();
		final IMetaAssociation association = DomainModelUtil.getMetaAssociation(core, associationName);
		final IMetaObject parent = association.getParent();
		
		CreateHandler handler = new CreateHandler(context, parent, new ArrayList<IDravivoObject>(), connectionBus);
		DataTable table = handler.getEmptyCreatesAssociationsDataTable(mapper, association, parent);
		table.getSchema().setName(table.getSchema().getDataStoreName());
		// Unlike insertAssociations, the table is marked UPDATE, and each map entry gives exactly
		// one row, so {5: 9} gives the single row (5, 9).
		table.setStoreType(StoreType.UPDATE);
		
		for (Entry<Long, Long> entry : updateMap.entrySet()) {
			IDravivoIdentifier parentId = core.createDravivoIdentifier(entry.getKey());
			IDravivoIdentifier childId = core.createDravivoIdentifier(entry.getValue());
			
			DataRow row = table.createRow();
			
			row.setValue(0, parentId.toLong());
			row.setValue(1, childId.toLong());
			table.addRow(row);
			
			
		}
		
		DataSet changesSet = new DataSet();
		changesSet.addTable(table);
		
		IStoreRequest storeRequest = connectionBus.createStoreRequest(null);
		storeRequest.setExecutionContext(connectionBus.createExecutionContext(context));
		
		store.store(storeRequest, changesSet);
	}
	
}

package com.dravivo.connectionbus.store;

import com.dravivo.connectionbus.ConnectionBusCache;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.data.DataRow;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.DataTable;
import com.dravivo.connectionbus.data.DataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds the delete DataSet for a batch of objects: one id table per inheritance level, followed
 * by the association link tables where the objects are parent or child.
 */
public class DeleteHandler {
	
	private final IMetaObject metaObject;
	private final List<IDravivoObject> values;
	private final ConnectionBusImpl connectionBus;
	private final ConnectionBusCache connectionBusCache;
	private final ICore core;
	
	//======================================================================================
	// Instantiation
	//======================================================================================
	
	public DeleteHandler(IMetaObject metaObject, List<IDravivoObject> values,
		ConnectionBusImpl connectionBus, ICore core)
	{
		this.metaObject	= metaObject;
		this.values	= values;
		this.connectionBus = connectionBus;
		this.core = core;
		connectionBusCache = connectionBus.getConnectionBusCache();
	}
	
	//======================================================================================
	// Public methods
	//======================================================================================
	
	/**
	 * Return the dataset containing the data and associations based on the ConnectionBus implementation type
	 * 
	 * @return Returns the full data table with the data.
	 * @throws ConnectionBusException 
	 */
	public DataSet getDeleteDataTables() throws ConnectionBusException {
		
		// The object's own table comes first, then its super objects in the order getSuperObjects
		// returns them. This is the reverse of the create order, so subtype rows go before the
		// rows they extend.
		List<DataTable> allDataTablesWithTablesOfSuperObjects = getDeleteDataTablesWithTablesOfSuperObjects(
			this.connectionBus.getDataStore().getMapper(), this.metaObject);
		
		// Only add the ID (in the correct index)
		List<Long> deletedIds = new ArrayList<Long>(this.values.size());
		// Also collects the ids into deletedIds for the association tables built below.
		fillDeleteObjectDataTables(this.values, allDataTablesWithTablesOfSuperObjects, deletedIds);

		DataSet dataSet = new DataSet();
		dataSet.addAllTables(allDataTablesWithTablesOfSuperObjects);

		// They need the IDs filled in first
		List<DataTable> deleteAssociationsDataTables = getMetaAssociationsDataTables(
			this.metaObject, deletedIds, this.connectionBus.getDataStore().getMapper());
		if (deleteAssociationsDataTables != null) {
			dataSet.addAllTables(deleteAssociationsDataTables);
		}

		return dataSet;
	}
	
	//======================================================================================
	// Private methods
	//======================================================================================
	
	private void fillDeleteObjectDataTables(List<IDravivoObject> dravivoObjects,
		List<DataTable> dataTables, List<Long> ids)
	{
		// Every object's id is written to every inheritance table, because each level stores the
		// same object under the same id. An empty batch gives tables without rows.
		for(int i = 0, length = dravivoObjects.size(); i != length; i++) {

			// Only the ID of each object is stored
			Long dravivoId = (Long)dravivoObjects.get(i).getId().toLong();
			ids.add(dravivoId);
			
			for(int j = 0, jmax = dataTables.size(); j != jmax; j++) {
				DataTable dataTable = dataTables.get(j);
				
				DataRow dataRow = dataTable.createRow();
				dataRow.setValue(0, dravivoId);
				
				dataTable.addRow(dataRow);
			}
		}
	}

	private List<DataTable> getDeleteDataTablesWithTablesOfSuperObjects(Mapper mapper,
		IMetaObject metaObject) throws ConnectionBusException
	{
		List<DataTable> dataTables = new ArrayList<DataTable>();
		dataTables.add(getDeleteDataTable(mapper, metaObject));
		
		List<IMetaObject> superMetaObjects = metaObject.getSuperObjects();
		if (superMetaObjects != null && superMetaObjects.size() > 0) {
			for (IMetaObject superMetaObject : superMetaObjects) {
				dataTables.add(getDeleteDataTable(mapper, superMetaObject));
			}
		}

		return dataTables;
	}
	
	/**
	 * Deletes are done only via the 'id' column of the store name.
	 * @param mapper
	 * @param metaObject
	 * @return
	 * @throws ConnectionBusException 
	 */
	private DataTable getDeleteDataTable(Mapper mapper, IMetaObject metaObject) throws ConnectionBusException {
		// Delete schemas have their own cache keyed by meta object name, apart from the create
		// schemas under the same name.
		DataTableSchema dataTableSchema = connectionBusCache.getDeleteDataTableSchema(metaObject.getName());

		if (dataTableSchema == null) {
			// The delete data table schema is not yet cached for this meta object
			String tableName = mapper.getTableName(metaObject);
			dataTableSchema = new DataTableSchema(tableName);
			String colName = mapper.getColumnName(metaObject.getName(), "id");
			dataTableSchema.addColumn(colName);
			connectionBusCache.addDeleteTableSchema(metaObject.getName(), dataTableSchema);
		}

		return new DataTable(dataTableSchema, StoreType.DELETE);
	}
	
	/**
	 * Creates the delete data tables for the associations where the meta object is the parent
	 * and for those where it is the child.
	 * @param metaObject
	 * @param ids
	 * @param mapper
	 * @return
	 */
	private List<DataTable> getMetaAssociationsDataTables(IMetaObject metaObject,
		List<Long> ids, Mapper mapper) throws ConnectionBusException
	{
		List<DataTable> associationDataTables = new ArrayList<DataTable>();
		
		// Meta associations where the object is the parent
		Collection<IMetaAssociation> parentMetaAssociations = metaObject.getMetaAssociationsParent();
		// Links where the deleted objects are the parent are removed by the parent column.
		for (IMetaAssociation metaAssociation : parentMetaAssociations) {
			addMetaAssociationDataTable(mapper, 
				associationDataTables, metaObject, metaAssociation, ids, false);
		}
		
		// Meta associations where the object is the child
		Collection<IMetaAssociation> childMetaAssociations = DomainModelUtil.getMetaAssociationsOnChild(metaObject);
		for (IMetaAssociation metaAssociation : childMetaAssociations) {
			addMetaAssociationDataTable(mapper, 
				associationDataTables, metaObject, metaAssociation, ids, true);
		}
		
		return associationDataTables;
	}
	
	/**
	 * Adds a delete data table for the association, unless it is the owner or changedBy association.
	 * 
	 * @param mapper
	 * @param associationDataTables
	 * @param metaObject
	 * @param metaAssociation
	 * @param ids
	 * @param isChildAssociation
	 * @throws ConnectionBusException 
	 */
	private void addMetaAssociationDataTable(Mapper mapper,
		List<DataTable> associationDataTables, IMetaObject metaObject,
		IMetaAssociation metaAssociation, List<Long> ids,
		boolean isChildAssociation) throws ConnectionBusException
	{
		String metaAssociationName = metaAssociation.getName();
		
		// Owner and changedBy are columns of the object table, so they have no link table to
		// clear.
		if ("System.changedBy".equals(metaAssociationName) || "System.owner".equals(metaAssociationName)) {
			return;
		}
		
		AssociationMapper dataStoreMetaAssociation;
		if (isChildAssociation) {
			// On the child side the mapper is built from the association's parent, which gives the
			// column names as that parent stores them.
			dataStoreMetaAssociation = new AssociationMapper(core, mapper, metaAssociation, metaAssociation.getParent());
		}
		else {
			dataStoreMetaAssociation = new AssociationMapper(core, mapper, metaAssociation, metaObject);
		}

		DataTable dataTable = createDataTable(metaAssociation, 
			dataStoreMetaAssociation, isChildAssociation, ids, mapper);

		associationDataTables.add(dataTable);
	}
	
	/**
	 * Creates a data table including set up of schema.
	 * 
	 * @param metaAssociation
	 * @param dataStoreMetaAssociation
	 * @param isChildAssociation
	 * @param ids
	 * @return
	 * @throws ConnectionBusException 
	 */
	private DataTable createDataTable(IMetaAssociation metaAssociation, 
		AssociationMapper dataStoreMetaAssociation, boolean isChildAssociation,
		List<Long> ids, Mapper mapper) throws ConnectionBusException
	{
		// The "@" keeps the child-side key apart from the parent-side key. For a self association
		// "M.Node_Node" on "M.Node" the keys are "M.Node_Node&M.Node" and "M.Node_Node&@M.Node".
		String cacheAssociationName = metaAssociation.getName() 
			+ '&' + (isChildAssociation ? "@" + dataStoreMetaAssociation.getChild().getName() : 
				dataStoreMetaAssociation.getParent().getName());
		DataTableSchema dataTableSchema = connectionBusCache.getDeleteDataTableSchema(cacheAssociationName);

		// does not yet exist within the cache
		if (dataTableSchema == null) {
			String dataStoreTableName = mapper.getTableName(metaAssociation);
			dataTableSchema = new DataTableSchema(dataStoreTableName);
			
			String dataStoreColumnName;
			// The single column is the side where the deleted object sits: child for child
			// associations, parent otherwise.
			if(isChildAssociation) {
				dataStoreColumnName = dataStoreMetaAssociation.getChildColumnName();
			}
			else {
				dataStoreColumnName = dataStoreMetaAssociation.getParentColumnName();
			}

			dataTableSchema.addColumn(dataStoreColumnName, true);
			connectionBusCache.addDeleteTableSchema(cacheAssociationName, dataTableSchema);
		}

		DataTable dataTable = new DataTable(dataTableSchema, StoreType.DELETE);
		
		// Add the data
		for (int i = 0, length = ids.size(); i != length; i++) {
			Long idValue = ids.get(i);
						
			DataRow dataRow = dataTable.createRow();
			dataRow.setValue(0, idValue);
			
			dataTable.addRow(dataRow);
		}

		return dataTable;
	}
}

/*
 * Builds the DataSet of create requests for a batch of objects that share one concrete meta
 * object. getCreateDataTables starts a recursion that climbs from that meta object through its
 * super objects. At each level it builds an empty table from a cached schema and fills one row per
 * object. It then adds delete and create tables for the associations declared on that level. Super
 * object tables are put ahead of sub object tables, so the final list runs from the top-most
 * ancestor down to the concrete meta object. Object and association create schemas are cached in
 * the ConnectionBusCache by name, while every call builds new DataTable instances and new delete
 * schemas.
 */
package com.dravivo.connectionbus.store;

import com.dravivo.connectionbus.ConnectionBusCache;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.data.DataColumnSchema;
import com.dravivo.connectionbus.data.DataRow;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.DataTable;
import com.dravivo.connectionbus.data.DataTableSchema;
import com.dravivo.connectionbus.data.FixedInputStream;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.core.component.ICore;
import com.dravivo.core.objectmanagement.member.DravivoBinary;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Every object in values is written with metaObject as its concrete meta object, even when its
 * rows go to the tables of super objects.
 */
public class CreateHandler {
	private final IMetaObject metaObject;
	/**
	 * The iteration order of this collection sets the row order in every table built below.
	 */
	private final Collection<IDravivoObject> values;
	private final ConnectionBusImpl connectionBus;
	private final ConnectionBusCache connectionBusCache;
	private final IContext context;
	private final ICore core;
	
	//======================================================================================
	// Instantiation
	//======================================================================================
	
	public CreateHandler(IContext context, IMetaObject metaObject, Collection<IDravivoObject> values,
		ConnectionBusImpl connectionBus)
	{
		this.metaObject = metaObject;
		this.values	= values;
		this.connectionBus = connectionBus;
		// The core is only used to build AssociationMapper instances.
		this.core = connectionBus.getComponent().core();
		connectionBusCache = connectionBus.getConnectionBusCache();
		this.context = context;
	}
	
	//======================================================================================
	// Public methods
	//======================================================================================
	
	/**
	 * Return the dataset containing the data and associations based on
	 * the ConnectionBus implementation type
	 * 
	 * @return Returns the full data table with the data.
	 * @throws ConnectionBusException 
	 */
	public DataSet getCreateDataTables() throws ConnectionBusException {
		// Both meta object arguments start as the concrete one; during the recursion the first
		// stays fixed while the second climbs to each super object.
		List<DataTable> allDataTablesWithTablesOfSuperObjects = addCreateDataTable(this.metaObject,
			this.metaObject, this.values, this.connectionBus.getDataStore().getMapper());
	
		DataSet dataSet = new DataSet();
		dataSet.addAllTables(allDataTablesWithTablesOfSuperObjects);
		
		return dataSet;
	}
	
	//======================================================================================
	// Private methods
	//======================================================================================
	
	private List<DataTable> addCreateDataTable(IMetaObject metaObject, IMetaObject subMetaObject,
		Collection<IDravivoObject> dravivoObjects, Mapper mapper) throws ConnectionBusException
	{
		// The schema comes from the current level (subMetaObject), but the rows are filled using
		// the concrete meta object, so each level's table gets only its own declared columns.
		DataTable dataTable = getEmptyCreateDataTable(mapper, subMetaObject);
		fillDataTable(mapper, metaObject, dataTable, dravivoObjects);

		List<DataTable> dataTables = new ArrayList<DataTable>();
		dataTables.add(dataTable);

		List<AssociationDataTableInfo> dataTableInfos = getEmptyCreateAssociationsDataTableInfos(subMetaObject);
		// getEmptyCreateAssociationsDataTableInfos returns null when the level declares no parent
		// associations, so both checks are needed.
		if (dataTableInfos != null && dataTableInfos.size() > 0) {
			fillDataTables(mapper, dataTableInfos, dravivoObjects);

			// For each association the order is deletes, then reversed deletes, then creates, so
			// removing old links comes before inserting new ones in the list. Tables that got no
			// rows are left out.
			for (AssociationDataTableInfo dataTableInfo : dataTableInfos) {
				
				DataTable deletesDataTable = dataTableInfo.getDeletesDataTable();
				DataTable reversedDeletesDataTable = dataTableInfo.getReversedDeletesDataTable();
				DataTable createsDataTable = dataTableInfo.getCreatesDataTable();
				
				if (deletesDataTable != null && deletesDataTable.getRowCount() > 0) {
					dataTables.add(deletesDataTable);
				}
				
				if (reversedDeletesDataTable != null && reversedDeletesDataTable.getRowCount() > 0) {
					dataTables.add(reversedDeletesDataTable);
				}
				
				if (createsDataTable != null && createsDataTable.getRowCount() > 0) {
					dataTables.add(createsDataTable);
				}
				
			}
		}

		// Add super objects' data table first
		IMetaObject superMetaObject = subMetaObject.getSuperObject();
		if (superMetaObject != null) {
			List<DataTable> superObjectDataTables = addCreateDataTable(metaObject, superMetaObject,
				dravivoObjects, mapper);
			// Inserting at index 0 puts ancestors first. For C extends B extends A, the call for A
			// returns [A...], B makes [A..., B...], and C makes [A..., B..., C...].
			dataTables.addAll(0, superObjectDataTables);
		}

		return dataTables;

	}
	
	/**
	 * Fill a data table with data from x number of dravivo objects.
	 * 
	 * @param mapper
	 * @param sourceMetaObject
	 * @param destinationDataTable
	 * @param dravivoObjects
	 */
	private void fillDataTable(Mapper mapper, IMetaObject sourceMetaObject,
		DataTable destinationDataTable, Collection<IDravivoObject> dravivoObjects)
	{
		for (IDravivoObject dravivoObject : dravivoObjects) {
			List<DataColumnSchema> columnSchemas = destinationDataTable.getSchema()
				.getColumnSchemas();
			DataRow dataRow = destinationDataTable.createRow();
			
			boolean first = true;
			for (DataColumnSchema columnSchema : columnSchemas) {

				String columnName = columnSchema.getName();
				
				// 1. set the row's 'id' column value
				Object value;
				// getEmptyCreateDataTable always adds the id column first, so the first column of
				// every schema receives the object id.
				if (first) {
					value = (Long)dravivoObject.getId().toLong();
					first = false;
				}
				
				// 2. set the row's 'submetaobjectname' column value, if the column exists.
				// If the object creating the data table is the root-object (i.e. not having sub-objects)
				// we obviously don't need it.
				else if (columnName.equals(mapper.getMappedSubMetaObjectNameColumnName())) {
					// sourceMetaObject is the concrete meta object passed down unchanged, so when
					// C's objects are written into A's table, this column stores C's name.
					value = sourceMetaObject.getName();
				}
				
				// 3. get the value by column name from the dravivo object
				else {
					// columnName is the schema name (a primitive name, System.owner or
					// System.changedBy), not the data store column name set on the schema.
					value = dravivoObject.getValue(context, columnName);
					if (value == null) {
						value = null;
					}
					else {
						IMetaPrimitive metaPrimitive = columnSchema.getMetaPrimitive();
						if (metaPrimitive == null) {
							// metaPrimitive null means '_owner' or '_changedby' is to be set.
							value = ((IDravivoIdentifier) value).toLong();
						}
						else {
							switch (metaPrimitive.getType()) {
							case DateTime:
								// Keeps the milliseconds of the java.util.Date as a
								// java.sql.Timestamp.
								value = new Timestamp(((Date) value).getTime());
								break;
							case Binary: {
								// The member is read instead of the value because only
								// DravivoBinary exposes the stream length.
								DravivoBinary dravivoBinary = (DravivoBinary) dravivoObject
									.getMember(context, columnName);
								if (dravivoBinary.getLength() > 0) {
									InputStream inputStream = dravivoBinary.getValue(context);
									long inputStreamLength = dravivoBinary.getLength();
									// The stream is paired with its known length so it can be
									// written as a fixed-size value.
									value = new FixedInputStream(inputStream, inputStreamLength);
								}
								else {
									// Length is zero (i.e. no stream exists)
									value = value;
								}
								break;
							}
							case Decimal:
								BigDecimal valueDecimal = (BigDecimal) value;
								// The column name is passed to the rounder, so precision can
								// differ per column.
								value = connectionBus.getDecimalRounder().round(valueDecimal, columnName);
								break;
							default:
								break;
							}
						}
					}
				}

				// A null member value is stored as null without any type conversion.
				dataRow.setValue(columnSchema, value);
			}

			destinationDataTable.addRow(dataRow);
		}
	}
	
	/**
	 * Fills the association delete and create data tables for each dravivo object.
	 * 
	 * @param mapper
	 * @param dataTableInfos
	 * @param dravivoObjects
	 * @throws ConnectionBusException 
	 */
	private void fillDataTables(Mapper mapper, List<AssociationDataTableInfo> dataTableInfos,
		Collection<IDravivoObject> dravivoObjects) throws ConnectionBusException
	{
		// Objects form the outer loop, so each association's tables are created by the first
		// object and shared by the rest.
		for (IDravivoObject dravivoObject : dravivoObjects) {
			for (AssociationDataTableInfo dataTableInfo : dataTableInfos) {

				IMetaAssociation metaAssociation = dataTableInfo.getMetaAssociation();
				String storeName = mapper.getTableName(metaAssociation);
				// Built with the concrete metaObject field, not the current level's meta object,
				// so column names follow the concrete meta object.
				AssociationMapper dataStoreMetaAssociation = new AssociationMapper(core, mapper, metaAssociation, metaObject);
				
				DataTable deletesDataTable = null;
				DataTable reversedDeletesDataTable = null;
				// Created once per association info and reused for every object in the batch.
				DataTable createsDataTable = getOrCreateCreatesAssociationsDataTable(mapper, dataTableInfo, metaObject);

				String associationName = metaAssociation.getName();
				IDravivoObjectMember<?> memberRef = dravivoObject.getMember(context, associationName);
				long dravivoObjectId = dravivoObject.getId().toLong();

				if (memberRef instanceof DravivoObjectReference) {

					// For a single reference the delete table has only the parent column, so each
					// delete row carries just the referencing object's id.
					deletesDataTable = getOrCreateDeletesDataTable(dataTableInfo, storeName,
						dataStoreMetaAssociation, true);

					// May need to delete the object on the many side
					if (IMetaAssociation.AssociationOwner.BOTH.equals(metaAssociation.getOwner())) {
						// True when the concrete meta object is also the child of the association;
						// the reversed mapper gets this flag.
						boolean selfAssociation = metaObject.equals(dataStoreMetaAssociation.getChild());
						AssociationMapper reversedDataStoreMetaAssociation = new AssociationMapper(
							core, mapper, metaAssociation, dataStoreMetaAssociation.getChild(),
							selfAssociation);
						
						// Only when both sides own the association: a second delete table keyed on
						// the reversed mapper's parent column receives the referenced object's id.
						reversedDeletesDataTable = getOrCreateReversedDeletesDataTable(
							dataTableInfo, storeName, reversedDataStoreMetaAssociation, true);
					}

					DravivoObjectReference memberRefAsObject = (DravivoObjectReference) memberRef;
					IDravivoIdentifier idForNewObject = memberRefAsObject.getValue(context);
					
					// A null reference adds no rows; if the delete table stays empty,
					// addCreateDataTable leaves it out.
					if (idForNewObject != null) {
						addAssociationDataRows(deletesDataTable, reversedDeletesDataTable,
							createsDataTable, dravivoObjectId, idForNewObject, false);
					}

				} else if (memberRef instanceof DravivoObjectReferenceSet) {

					// For a reference set the delete table has both columns, so deletes target
					// exact parent and child pairs.
					deletesDataTable = getOrCreateDeletesDataTable(dataTableInfo, storeName,
						dataStoreMetaAssociation, false);

					DravivoObjectReferenceSet memberRefAsSet = (DravivoObjectReferenceSet) memberRef;
					
					// Only ids added to the set produce rows; each added id gives a delete row and
					// a create row for the same pair.
					for (IDravivoIdentifier memberRefAsSetId : memberRefAsSet.getAddedIds()) {
						addAssociationDataRows(deletesDataTable, null, createsDataTable,
							dravivoObjectId, memberRefAsSetId, true);
					}

				} else {
					// Any other member type ends the whole build with an unchecked exception, not
					// a ConnectionBusException.
					throw new ConnectionBusRuntimeException("Associations of type '"
						+ memberRef.getClass() + "' aren't be supported.");
				}
			}
		}
	}
	
	private void addAssociationDataRows(DataTable deletesDataTable,
		DataTable reversedDeletesDataTable, DataTable createsDataTable, long dravivoObjectId,
		IDravivoIdentifier idForExistingObject, boolean getChildIdFromCreate)
	{
		// Example: object 7 referencing 12 with the flag false gives deletes row (7), reversed row
		// (12) and creates row (7, 12). With the flag true it gives deletes row (7, 12) and
		// creates row (7, 12).
		long idForExistingObjectLong = idForExistingObject.toLong();

		addDeleteAssociationDataRow(deletesDataTable, dravivoObjectId, idForExistingObjectLong,
			getChildIdFromCreate);

		if (reversedDeletesDataTable != null) {
			// The child id is only written when getChildIdFromCreate is true, and the
			// single-reference path that passes a reversed table passes false, so -1 is not stored
			// by these calls.
			addDeleteAssociationDataRow(reversedDeletesDataTable, idForExistingObjectLong, -1,
				getChildIdFromCreate);
		}

		addCreateAssociationDataRow(createsDataTable, dravivoObjectId, idForExistingObjectLong);
	}
	
	private void addDeleteAssociationDataRow(DataTable dataTable, long parentId, long childId,
		boolean getChildIdFromCreate)
	{
		DataRow deleteRow = dataTable.createRow();
		dataTable.addRow(deleteRow);
		// Column 0 is the parent column and column 1 the child column, matching the order in which
		// createDeletesDataTable adds them.
		deleteRow.setValue(0, parentId);
		if (getChildIdFromCreate) {
			deleteRow.setValue(1, childId);
		}
	}

	private void addCreateAssociationDataRow(DataTable dataTable, long parentId, long childId) {
		DataRow createRow = dataTable.createRow();
		dataTable.addRow(createRow);
		// Same order as getEmptyCreatesAssociationsDataTable: parent column first, then child
		// column.
		createRow.setValue(0, parentId);
		createRow.setValue(1, childId);
	}
	
	/**
	 * Gets a data table containing no data, only schema and returns a new instance of a DataTable.
	 * 
	 * @param mapper
	 *            to get storage name of columns
	 * @param metaObject
	 *            to get the schema from
	 * @return DataTable with schema, without rows
	 * @throws ConnectionBusException 
	 */
	private DataTable getEmptyCreateDataTable(Mapper mapper, IMetaObject metaObject)
		throws ConnectionBusException
	{
		// The cache key is the meta object name alone, so each meta object's create schema is
		// built once and then reused.
		DataTableSchema dataTableSchema = connectionBusCache.getCreateDataTableSchema(metaObject.getName());

		// does not yet exist within the cache
		if (dataTableSchema == null) {
			// id, _changedby, _owner, submetaobjectname, declared primitives

			// create new schema
			String dataStoreTableName = metaObject.getName();
			dataTableSchema = new DataTableSchema(dataStoreTableName);
			dataTableSchema.setDataStoreName(mapper.getTableName(metaObject));

			// id
			String idColumnType = mapper.getColumnName(metaObject.getName(), "id");
			// Added first; fillDataTable relies on this position to write the object id.
			dataTableSchema.addColumn(idColumnType, true);

			// _owner, _changedby
			if (metaObject.getSuperObject() == null) {
				if (metaObject.hasOwnerAttr()) {
					dataTableSchema.addColumn("System.owner");
				}
				if (metaObject.hasChangedByAttr()) {
					dataTableSchema.addColumn("System.changedBy");
				}
			}

			// "submetaobjectname"
			if (metaObject.getSubObjects().size() > 0) {
				dataTableSchema.addColumn(mapper.getMappedSubMetaObjectNameColumnName());
			}

			// declared non-virtual primitives, except the contents of file documents
			List<IMetaPrimitive> metaPrimitives = metaObject.getNonVirtualDeclaredMetaPrimitives();
			for (IMetaPrimitive metaPrimitive : metaPrimitives) {

				// Binary Contents of a file document are not written to this table.
				if (IMetaPrimitive.PrimitiveType.Binary.equals(metaPrimitive.getType()) && metaObject.isFileDocument() & "Contents".equals(metaPrimitive.getName()) ) {
					continue;
				}
				
				dataTableSchema.addColumn(metaPrimitive);
			}

			// set the columns' data store names
			for (DataColumnSchema dataColumnSchema : dataTableSchema.getColumnSchemas()) {
				String columnName = dataColumnSchema.getName();
				
				// The id and sub meta object name columns already carry mapper-derived names;
				// every other column gets its store name through the mapper.
				if (!columnName.equals(idColumnType)
					&& !columnName.equals(mapper.getMappedSubMetaObjectNameColumnName()))
				{
					String columnStoreName = mapper.getColumnName(metaObject.getName(), columnName);
					dataColumnSchema.setDataStoreName(columnStoreName);
				}
			}

			// Cached only after the store names are set, so later batches reuse a complete schema.
			connectionBusCache.addCreateTableSchema(metaObject.getName(), dataTableSchema);
		}

		// A new table per call means rows never carry over between batches even though the schema
		// is shared.
		return new DataTable(dataTableSchema, StoreType.CREATE);
	}
	
	/**
	 * Creates the data table infos for the associations declared with the meta object as parent,
	 * skipping the owner and changedBy associations.
	 * 
	 * @param metaObject
	 * @return the data table infos, or null if there are no such associations
	 */
	private List<AssociationDataTableInfo> getEmptyCreateAssociationsDataTableInfos(
		IMetaObject metaObject)
	{
		Collection<IMetaAssociation> metaAssociations = metaObject.getDeclaredMetaAssociationsParent();
		// Returns null rather than an empty list when nothing is declared.
		if(metaAssociations == null || metaAssociations.size() <= 0) {
			return null;
		}

		List<AssociationDataTableInfo> dataTableInfos = new ArrayList<AssociationDataTableInfo>(
			metaAssociations .size());

		for(IMetaAssociation metaAssociation : metaAssociations) {
			String metaAssociationName = metaAssociation.getName();

			// Owner and changedBy are written as columns of the object's own table, so they get no
			// association tables.
			if
			(
				!metaAssociationName.equals("System.changedBy")
				&& !metaAssociationName.equals("System.owner")
			)
			{
				AssociationDataTableInfo createAssociationDataTableInfo = new AssociationDataTableInfo(metaAssociation);
				dataTableInfos.add(createAssociationDataTableInfo);
			}
		}
		return dataTableInfos;
	}
	
	/**
	 * Gets the creates data table and if there isn't one yet it will create one and set it in
	 * the data table info also.
	 * 
	 * @param mapper
	 * @param info
	 * @param metaObject
	 * @return
	 * @throws ConnectionBusException 
	 */
	private DataTable getOrCreateCreatesAssociationsDataTable(Mapper mapper,
		AssociationDataTableInfo info, IMetaObject metaObject) throws ConnectionBusException
	{
		DataTable dataTable = info.getCreatesDataTable();

		// Lazily created and stored in the info, so every object adds its rows to the same table.
		if (dataTable == null) {
			IMetaAssociation metaAssociation = info.getMetaAssociation();
			dataTable = getEmptyCreatesAssociationsDataTable(mapper, metaAssociation, metaObject);
			info.setCreatesDataTable(dataTable);
		}

		return dataTable;
	}
	
	/**
	 * Creates an empty creates data table for the association, caching its schema.
	 * 
	 * @param mapper
	 * @param metaAssociation
	 * @param metaObject
	 * @return
	 * @throws ConnectionBusException 
	 */
	protected DataTable getEmptyCreatesAssociationsDataTable(Mapper mapper,
		IMetaAssociation metaAssociation, IMetaObject metaObject) throws ConnectionBusException
	{
		// Column names depend on the meta object the mapper is built with, which is why the cache
		// key below includes it.
		AssociationMapper metaAssociationOnSubObject = new AssociationMapper(core, mapper, metaAssociation, metaObject);
		// The key joins the association and meta object names with '&', keeping separate schemas
		// for different meta objects using the same association.
		String cacheName = metaAssociation.getName() + '&' + metaObject.getName();
		
		DataTableSchema dataTableSchema = connectionBusCache.getCreateDataTableSchema(cacheName);
		if (dataTableSchema == null) {

			String dataStoreTableName = metaAssociation.getName();
			dataTableSchema = new DataTableSchema(dataStoreTableName);
			dataTableSchema.setDataStoreName(mapper.getTableName(metaAssociation));
			dataTableSchema.setAssociation(true);

			// Columns
			dataTableSchema.addColumn(metaAssociationOnSubObject.getParentColumnName());
			dataTableSchema.addColumn(metaAssociationOnSubObject.getChildColumnName());

			connectionBusCache.addCreateTableSchema(cacheName, dataTableSchema);
		}

		DataTable dataTable = new DataTable(dataTableSchema, StoreType.CREATE);
		// The child table name is set on each new table rather than on the cached schema.
		dataTable.setChildTableName(mapper.getTableName(metaAssociationOnSubObject.getChild()));
		return dataTable;
	}
	
	/**
	 * Gets the delete data table, or creates one if there isn't one yet; the dataTableInfo will manage the table
	 * 
	 * @param dataTableInfo
	 * @param storeName
	 * @param dataStoreMetaAssociation
	 * @param clearDataTable
	 *            If true, only the parent column is added to the delete data table
	 * @return Delete data table
	 * @throws ConnectionBusException 
	 */
	private DataTable getOrCreateDeletesDataTable(AssociationDataTableInfo dataTableInfo,
		String storeName, AssociationMapper dataStoreMetaAssociation, boolean clearDataTable)
		throws ConnectionBusException
	{
		DataTable dataTable = dataTableInfo.getDeletesDataTable();
		// Stored in the info, so later objects in the batch reuse this table instead of building
		// another.
		if (dataTable == null) {
			dataTable = createDeletesDataTable(storeName, dataStoreMetaAssociation, clearDataTable);
			dataTableInfo.setDeletesDataTable(dataTable);
		}
		return dataTable;
	}

	private DataTable getOrCreateReversedDeletesDataTable(
		AssociationDataTableInfo dataTableInfo, String storeName,
		AssociationMapper dataStoreMetaAssociation, boolean clearDataTable)
		throws ConnectionBusException
	{
		DataTable dataTable = dataTableInfo.getReversedDeletesDataTable();
		if (dataTable == null) {
			// Stored in its own slot of the info, apart from the ordinary deletes table.
			dataTable = createDeletesDataTable(storeName, dataStoreMetaAssociation, clearDataTable);
			dataTableInfo.setReverseDeletesDataTable(dataTable);
		}
		return dataTable;
	}

	private DataTable createDeletesDataTable(String storeName,
		AssociationMapper dataStoreMetaAssociation, boolean clearDataTable)
		throws ConnectionBusException
	{
		// Delete schemas are not cached; a new one is built for each association info in each
		// batch.
		DataTableSchema deleteSchema = new DataTableSchema(storeName);
		deleteSchema.addColumn(dataStoreMetaAssociation.getParentColumnName());

		// clearDataTable is true only on the single-reference path, where rows hold just the
		// parent id.
		if (!clearDataTable) {
			deleteSchema.addColumn(dataStoreMetaAssociation.getChildColumnName());
		}

		DataTable dataTable = new DataTable(deleteSchema, StoreType.DELETE);

		return dataTable;
	}

	//======================================================================================
	// Output classes
	//======================================================================================
	
	/**
	 * Easily administrate association's data table properties.
	 */
	class AssociationDataTableInfo {
		/**
		 * One info per non-system association declared on the current level; it is created fresh
		 * for each level and batch.
		 */
		private final IMetaAssociation metaAssociation;
		/**
		 * Each table stays null until fillDataTables first needs it; the caller skips null and
		 * empty tables.
		 */
		private DataTable createsDataTable;
		private DataTable deletesDataTable;
		private DataTable reversedDeletesDataTable;

		public AssociationDataTableInfo(IMetaAssociation metaAssociation) {
			this.metaAssociation = metaAssociation;
		}

		public final IMetaAssociation getMetaAssociation() {
			return metaAssociation;
		}

		public final DataTable getCreatesDataTable() {
			return createsDataTable;
		}

		public void setCreatesDataTable(DataTable createsDataTable) {
			this.createsDataTable = createsDataTable;
		}

		public DataTable getDeletesDataTable() {
			return deletesDataTable;
		}

		public void setDeletesDataTable(DataTable deletesDataTable) {
			this.deletesDataTable = deletesDataTable;
		}

		public DataTable getReversedDeletesDataTable() {
			return reversedDeletesDataTable;
		}

		/**
		 * The setter name differs from the field and getter name; callers must use this name.
		 */
		public void setReverseDeletesDataTable(DataTable reversedDeletesDataTable) {
			this.reversedDeletesDataTable = reversedDeletesDataTable;
		}
	}
}

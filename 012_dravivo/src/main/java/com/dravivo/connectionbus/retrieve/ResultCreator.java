/*
 * Builds the result table for a get request out of the tables of a DataSet, working on those
 * tables in place. The first table is the main result. Each later table is handled in one of two
 * ways. If it is a horizontal dependent table, its columns are merged into its parent. If it has a
 * parent, it is attached to the parent rows as association values, either as per-parent child
 * tables or as lists of child identifiers. Tables that match neither case only get their entity
 * types set. The list resultTables is shared across the run: it starts with the main table and
 * collects every per-parent child table created along the way. It is then the input for
 * id-to-identifier mapping and for setting per-column read/write rights on each row. Entity types
 * must be set before security, because the access lookup is keyed by each row's specific table
 * name.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.data.DataColumnSchema;
import com.dravivo.connectionbus.data.DataRow;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.DataTable;
import com.dravivo.connectionbus.data.DataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObjectAccess;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Keeps only the core and a logger as fields, so all per-request state lives in locals such as the
 * result list and the access cache.
 */
public class ResultCreator
{
	private final ILogNode logger;
	private final ICore core;

	public ResultCreator(ICore core)
	{
		this.core = core;
		// The logger traces the finished result and reports association rows whose child object
		// cannot be found.
		this.logger = core.getLogger("ConnectionBus_Retrieve");
	}

	/**
	 * Returns the first table of the DataSet after mutating it, and throws a runtime exception if
	 * the DataSet has no tables. Later tables are processed in list order.
	 */
	public DataTable getResult(IContext context, IGetRequest request, DataSet dataSet) throws ConnectionBusException
	{
		List<DataTable> resultTables = new ArrayList<DataTable>();
		List<DataTable> dataTables = dataSet.getTables();
		ListIterator<DataTable> iterator = dataTables.listIterator();
		if (!iterator.hasNext())
			throw new ConnectionBusRuntimeException("DataSet MUST have at least one table");

		DataTable dataTable = iterator.next();
		setEntityTypeForEachRow(dataTable);
		resultTables.add(dataTable);

		while (iterator.hasNext())
		{
			DataTable dataTableChild = iterator.next();
			setEntityTypeForEachRow(dataTableChild);
			// The horizontal test must come before isAssociationTable. A horizontal dependent
			// table also has a parent, which addSubEntityColumns reads, so without this order it
			// would be handled as an association.
			boolean isHorizontalDependentTable = dataTableChild.isHorizontalDependentTable();
			if (isHorizontalDependentTable)
			{
				addSubEntityColumns(dataTableChild);
			}
			else if (isAssociationTable(dataTableChild))
			{
				handleAssociationResult(resultTables, dataTableChild, dataTables);
			}
		}

		// Only the tables in resultTables are converted and secured: the main table plus the
		// per-parent child tables built by createNewChildTablesByParent. Child tables from the
		// DataSet are not added themselves.
		convertIdValuesToIdentifiers(resultTables);
		// Runs after the id conversion and after every association column has been added. This way
		// the rights cover the final set of columns.
		setSecurityOnDataRows(context, request, resultTables);

		if (logger.isTraceEnabled())
			logger.trace(dataTable);

		return dataTable;
	}

	/**
	 * Any table with a parent counts, so this is only meaningful once horizontal dependent tables
	 * have been filtered out.
	 */
	private boolean isAssociationTable(DataTable dataTable)
	{
		return dataTable.getParent() != null;
	}

	/**
	 * Takes each row's entity type from the "submetaobjectname" column. Rows whose value is null
	 * or empty keep their current specific table name, and tables without the column are left
	 * unchanged.
	 */
	private void setEntityTypeForEachRow(DataTable table) {
		String subMetaObjectNameColumnName = "submetaobjectname";
		if (table.getSchema().hasColumn(subMetaObjectNameColumnName))
		{
			int columnIndex = table.getSchema().getColumnIndex(subMetaObjectNameColumnName);
			Iterator<IDataRow> iterator = table.iterator();
			while (iterator.hasNext())
			{
				IDataRow next = iterator.next();
				String entityType = (String) next.getValue(null, columnIndex);
				
				if(entityType != null && !entityType.equals("")){
					next.setSpecificTableName(entityType);
				}
			}
		}
		
	}

	private void addSubEntityColumns(DataTable subtable) throws ConnectionBusException
	{
		DataTable parentTable = subtable.getParent();
		DataTableSchema parentSchema = parentTable.getSchema();
		DataTableSchema subtableSchema = subtable.getSchema();
		String prefix = subtableSchema.getName() + ".";
		List<DataColumnSchema> subColumns = subtableSchema.getColumnSchemas();
		int noOfSubColumns = subColumns.size();

		// Starts at 1, so the first column of the subtable is never copied. Every other column is
		// appended to the parent as "subtableName.columnName" and keeps its security infos.
		for (int i = 1; i < noOfSubColumns; i++)
		{
			DataColumnSchema subColumn = subColumns.get(i);
			DataColumnSchema parentColumn = parentSchema.addColumn(prefix + subColumn.getName());
			parentColumn.setSecurityColumnInfos(subColumn.getSecurityColumnInfos());
		}

		// This count is taken after the columns were appended. So count − noOfSubColumns + i
		// points at the i-th appended column. For example, a parent with 5 columns and a subtable
		// with 3 gives a count of 7, so sub column 1 maps to 5 and sub column 2 maps to 6.
		int parentInitialColumnCount = parentSchema.getColumnCount();

		Iterator<IDataRow> iterator = subtable.iterator();
		while (iterator.hasNext())
		{
			IDataRow next = iterator.next();
			DataRow parentRow = parentTable.getRowOnPrimaryKey(next.getPrimaryKeyValue());
			// Each matched parent row is retyped to the subtable's schema name. This overrides any
			// value that setEntityTypeForEachRow set from submetaobjectname.
			parentRow.setSpecificTableName(subtableSchema.getName());
			for (int i = 1; i < noOfSubColumns; i++)
			{
				parentRow.copy((DataRow) next, i, parentInitialColumnCount - noOfSubColumns + i);
			}
		}
	}

	/**
	 * Only a complete overview of all associations of a certain object can be
	 * handled correctly. The correct columns need to be added to the main
	 * DataTable corresponding to the role and the name of the association and
	 * filled with the correct values.
	 */
	private void handleAssociationResult(List<DataTable> resultTables, DataTable associationTable, List<DataTable> dataTables) throws ConnectionBusException
	{
		// The parent is resolved through the domain model by its schema name, and the association
		// is then looked up on it or its sub objects.
		DataTable parentTable = associationTable.getParent();
		String parentName = parentTable.getSchema().getName();
		IMetaObject parentObject = DomainModelUtil.getPersistableMetaObject(core, parentName);
		IMetaAssociation metaAssociation = getMetaAssociation(parentObject, associationTable);
		DataTable childTable = associationTable.getChild();

		if (childTable != null)
		{
			// With a child table, the association table is a link table: its "parent" column holds
			// parent ids and its "child" column holds child ids.
			handleAssociationChildTableResult(resultTables, associationTable, "parent", "child", parentTable, parentObject, metaAssociation, childTable, dataTables);
		}
		else if (associationTable.getSimpleAssociationName() != null)
		{
			// With a simple association name, the parent table acts as the link table itself. Its
			// primary key gives the parent id, its association-named column gives the child id,
			// and the association table holds the child rows.
			handleAssociationChildTableResult(resultTables, parentTable, parentTable.getSchema().getPrimaryKey().getName(), metaAssociation.getName(), parentTable, parentObject, metaAssociation, associationTable, dataTables);
		}
		else
		{
			// Without child rows, the parent rows only receive lists of child identifiers.
			handleAssociationChildIdsResult(parentTable, associationTable, metaAssociation);
		}
	}

	/**
	 * The name for multiple associations is determined by the schema
	 * name of the associationTable. The name for simple association is
	 * determined by the simpleAssociationName of the associationTable. This way
	 * we can find the correct MetaAssociation where multiple objects are the
	 * child in that association of a specific parent.
	 */
	private IMetaAssociation getMetaAssociation(IMetaObject parentObject, DataTable associationTable)
	{
		DataTableSchema schema = associationTable.getSchema();
		// A simple association name takes precedence over the schema name.
		String associationName = associationTable.getSimpleAssociationName() != null ? associationTable.getSimpleAssociationName() : schema.getName();

		IMetaAssociation metaAssociation = null;
		List<IMetaObject> subObjects = parentObject.getSubObjects();
		// When the parent has sub objects, only those are searched, in list order, and the first
		// match wins. The parent itself is searched only when it has none.
		if (subObjects.size() > 0)
		{
			Iterator<IMetaObject> subObjectIter = subObjects.iterator();
			while (subObjectIter.hasNext())
			{
				IMetaObject subObject = subObjectIter.next();
				metaAssociation = getMetaAssociation(subObject, associationName);
				if (metaAssociation != null)
					break;
			}
		}
		else
		{
			metaAssociation = getMetaAssociation(parentObject, associationName);
		}

		if (metaAssociation == null)
		{
			throw new ConnectionBusRuntimeException("No MetaAssociation found with name " + associationName + " for object " + parentObject.getName());
		}

		return metaAssociation;
	}

	private IMetaAssociation getMetaAssociation(IMetaObject parentObject, String name)
	{
		// The parent-side association is tried first, and the child-side lookup from
		// DomainModelUtil is the fallback.
		IMetaAssociation metaAssociation = parentObject.getMetaAssociationParent(name);
		if (metaAssociation == null)
		{
			metaAssociation = DomainModelUtil.getMetaAssociationOnChild(parentObject, name);
		}
		return metaAssociation;
	}

	private void handleAssociationChildIdsResult(DataTable parentTable, DataTable associationTable, IMetaAssociation metaAssociation) throws ConnectionBusException
	{
		// For each MetaAssociation in the domain model a column must be added
		// too (for parents and children). The column is added to the main
		// DataTable that holds all columns of the entity.
		DataTableSchema parentSchema = parentTable.getSchema();
		addColumnToParentTable(parentSchema, metaAssociation);
		// The column must exist before fillAssociationColumnWithIds sets values on it by name.
		fillAssociationColumnWithIds(parentTable, associationTable, metaAssociation);
	}

	private void addColumnToParentTable(DataTableSchema parentSchema, IMetaAssociation metaAssociation) throws ConnectionBusException
	{
		String name = metaAssociation.getName();
		// The column is added only once per association name, so several association tables for
		// the same association share one column. Its security info comes from the association.
		if (parentSchema.getColumnSchema(name) == null)
		{
			DataColumnSchema column = parentSchema.addColumn(name);
			SelectColumnInfo selectColumnInfo = new SelectColumnInfo(metaAssociation);
			column.setSecurityColumnInfos(selectColumnInfo);
		}
	}

	/**
	 * Rows whose primary key has no entry in the map keep their association value as it was. When
	 * an earlier table already stored a list in the cell, the new identifiers are appended to that
	 * list.
	 */
	private void fillAssociationColumnWithIds(DataTable parentTable, DataTable associationTable, IMetaAssociation metaAssociation)
	{
		HashMap<Long, List<IDravivoIdentifier>> idMap = getChildIdentifiersOnParentIdMap(associationTable);
		DataColumnSchema primaryKey = parentTable.getSchema().getPrimaryKey();
		String associationName = metaAssociation.getName();
		Iterator<IDataRow> iterator = parentTable.iterator();

		while (iterator.hasNext())
		{
			IDataRow dataRow = iterator.next();
			DataRow row = (DataRow) dataRow;
			// The cast to Long works here because ids are still long values.
			// convertIdValuesToIdentifiers runs later in getResult.
			Long parentIdNo = (Long) dataRow.getValue(null, primaryKey);

			List<IDravivoIdentifier> childIdentifiers = idMap.get(parentIdNo);
			if (childIdentifiers != null && childIdentifiers.size() > 0)
			{
				@SuppressWarnings("unchecked")
				List<IDravivoIdentifier> list = (List<IDravivoIdentifier>) row.getValue(null, associationName);
				if (list == null)
				{
					row.setValue(associationName, childIdentifiers);
				}
				else
				{
					list.addAll(childIdentifiers);
				}
			}
		}
	}

	/**
	 * Groups the link rows by their "parent" value. Each "child" value is turned into an
	 * identifier through the core, duplicates are kept, and the order follows the association
	 * table. Any Number type is accepted for both columns.
	 */
	private HashMap<Long, List<IDravivoIdentifier>> getChildIdentifiersOnParentIdMap(DataTable associationTable)
	{
		HashMap<Long, List<IDravivoIdentifier>> idMap = new HashMap<Long, List<IDravivoIdentifier>>();

		Iterator<IDataRow> iterator = associationTable.iterator();
		while (iterator.hasNext())
		{
			IDataRow dataRow = iterator.next();
			List<IDravivoIdentifier> identifiers;
			Long parentIdNo = ((Number) dataRow.getValue(null, "parent")).longValue();
			if (!idMap.containsKey(parentIdNo))
			{
				identifiers = new ArrayList<IDravivoIdentifier>();
				idMap.put(parentIdNo, identifiers);
			}
			else
			{
				identifiers = idMap.get(parentIdNo);
			}

			Long childIdNo = ((Number) dataRow.getValue(null, "child")).longValue();
			identifiers.add((IDravivoIdentifier) core.createDravivoIdentifier(childIdNo.longValue()));
		}

		return idMap;
	}

	private void handleAssociationChildTableResult(List<DataTable> resultTables, DataTable associationTable, String parentIdColumnName, String associationTableColumnName, DataTable parentTable,
			IMetaObject parentObject, IMetaAssociation metaAssociation, DataTable childTable, List<DataTable> dataTables) throws ConnectionBusException
	{
		DataTableSchema parentSchema = parentTable.getSchema();
		DataTableSchema childSchema = childTable.getSchema();
		String associationName = metaAssociation.getName();
		// The order is fixed: first the per-parent tables are built, then the column is ensured,
		// and only then are the tables placed into the rows by column name.
		HashMap<Long, DataTable> childTablesByParentId = createNewChildTablesByParent(resultTables, associationTable, parentIdColumnName, associationTableColumnName, parentObject, childTable, associationName);
		addAssociationColumnToParentTable(associationName, metaAssociation, parentSchema);
		putChildTableInParentRow(parentTable, childTable, dataTables, childSchema, associationName, childTablesByParentId);
	}

	/**
	 * Builds one new READ table per parent id. Each shares the child schema, has childTable as its
	 * parent, skips schema validation, and is appended to resultTables so that id mapping and
	 * security reach it. For example, link rows (p1,c1), (p1,c2), (p2,c3) give two tables: p1
	 * holding c1 and c2, and p2 holding c3.
	 */
	private HashMap<Long, DataTable> createNewChildTablesByParent(List<DataTable> resultTables, DataTable associationTable, String parentIdColumnName, String associationTableColumnName, IMetaObject parentObject,
			DataTable childTable, String associationName)
	{
		HashMap<Long, DataTable> childTablesByParentId = new HashMap<Long, DataTable>();
		DataTableSchema childSchema = childTable.getSchema();
		Iterator<IDataRow> iterator = associationTable.iterator();
		while (iterator.hasNext())
		{
			IDataRow dataRow = iterator.next();
			Object idNo = dataRow.getValue(null, associationTableColumnName);
			// Rows without a child id are skipped before the parent id is read.
			if (idNo == null) {
				continue;
			}
			
			Long childIdNo = ((Number)idNo).longValue();
			Long parentIdNo = ((Number) dataRow.getValue(null, parentIdColumnName)).longValue();
			DataTable newChildTable = childTablesByParentId.get(parentIdNo);
			if (newChildTable == null)
			{
				newChildTable = new DataTable(childSchema, StoreType.READ);
				newChildTable.setParent(childTable);
				newChildTable.setMustValidateSchema(false);
				childTablesByParentId.put(parentIdNo, newChildTable);
				resultTables.add(newChildTable);
			}
			// A child id with no matching row is logged and skipped. The parent's table may
			// therefore stay empty, and putChildTableInParentRow ignores it.
			DataRow newRow = childTable.getRowOnPrimaryKey(childIdNo);
			if (newRow != null)
			{
				newChildTable.addRow(newRow);
			}
			else
			{
				String errorMsg = String.format("The association '%s' of object '%s' with data store id '%d' refers to a non-existing object '%s' with data store id '%d'.", associationName, parentObject.getName(),
						parentIdNo, childSchema.getName(), childIdNo);
				logger.error(errorMsg);
			}
		}
		return childTablesByParentId;
	}

	private void addAssociationColumnToParentTable(String associationName, IMetaAssociation metaAssociation, DataTableSchema parentSchema) throws ConnectionBusException
	{
		boolean hasColumn = parentSchema.getColumnSchema(associationName) != null;
		if (!hasColumn)
		{
			// This mirrors addColumnToParentTable: the column is added only when missing, and its
			// security info comes from the association.
			DataColumnSchema column = parentSchema.addColumn(associationName);
			SelectColumnInfo selectColumnInfo = new SelectColumnInfo(metaAssociation);
			column.setSecurityColumnInfos(selectColumnInfo);
		}
	}

	/**
	 * For each parent row with a non-empty per-parent table, an empty cell or a non-table value
	 * gets a reordered copy of that table. If the cell already holds a DataTable, the child
	 * columns are merged into it instead, and the per-parent table is not used.
	 */
	private void putChildTableInParentRow(DataTable parentTable, DataTable childTable, List<DataTable> dataTables, DataTableSchema childSchema, String associationName, HashMap<Long, DataTable> childTablesByParentId)
			throws ConnectionBusException
	{
		DataColumnSchema primaryKey = parentTable.getSchema().getPrimaryKey();

		Iterator<IDataRow> iterator = parentTable.iterator();
		while (iterator.hasNext())
		{
			IDataRow dataRow = iterator.next();
			Long parentIdNo = (Long) dataRow.getValue(null, primaryKey);
			DataTable newChildTable = childTablesByParentId.get(parentIdNo);
			if (newChildTable != null && newChildTable.getRowCount() > 0)
			{
				Object value = dataRow.getValue(null, associationName);
				if (value == null || !(value instanceof DataTable))
				{
					// The copy lists rows in the same order as the full child table.
					DataTable sortedChildTable = sortTable(newChildTable, childTable);
					((DataRow) dataRow).setValue(associationName, sortedChildTable);
				}
				else
				{
					// The row already holds a child table: merge the child columns into it
					copyColumns(childSchema, childTable, (DataTable) value);

					// Re-point tables that depend on the child table
					for (DataTable table : dataTables)
					{
						if (table.getParent() == childTable)
						{
							// This DataTable parent MUST be replaced with the
							// top most first parent that actually holds the
							// children
							DataTable newParentChild = ((DataTable) value);
							// Only parent references change, not the list itself, so the
							// listIterator in getResult stays valid. Dependent tables later in
							// that list will attach to the existing table, or to that table's own
							// parent if it has one.
							table.setParent(newParentChild.getParent() != null ? newParentChild.getParent() : newParentChild);
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps only the rows of table that are found by primary key while walking sortTable, in
	 * sortTable's order. For example, sortTable order c3, c1, c2 and table rows c1, c3 give c3,
	 * c1. Rows of table that are absent from sortTable are dropped.
	 */
	private DataTable sortTable(DataTable table, DataTable sortTable)
	{
		DataTable sortedTable = new DataTable(table.getSchema(), StoreType.READ);
		sortedTable.setParent(table.getParent());
		sortedTable.setMustValidateSchema(false);

		Iterator<IDataRow> iterator = sortTable.iterator();
		while (iterator.hasNext())
		{
			IDataRow dataRow = iterator.next();
			DataRow valueRow = table.getRowOnPrimaryKey(dataRow.getPrimaryKeyValue());
			if (valueRow != null)
			{
				sortedTable.addRow(valueRow);
			}
		}
		return sortedTable;
	}

	private void copyColumns(DataTableSchema childSchema, DataTable childTable, DataTable tableValue) throws ConnectionBusException
	{
		// Missing columns are added first, so that copyValues can set every child column by name.
		addMissingColumns(childSchema, tableValue.getSchema());

		Iterator<IDataRow> iterator = tableValue.iterator();
		while (iterator.hasNext())
		{
			IDataRow dataRow = iterator.next();
			DataRow row = (DataRow) dataRow;
			DataRow childRow = childTable.getRowOnPrimaryKey(row.getPrimaryKeyValue());
			// Rows of the existing table that have no counterpart in childTable are left
			// untouched.
			if (childRow != null)
			{
				copyValues(childSchema, childRow, row);

				// Copy meta object accesses
				copySecurity(childRow, row);
			}
		}
	}

	private void addMissingColumns(DataTableSchema sourceSchema, DataTableSchema targetSchema) throws ConnectionBusException
	{
		List<DataColumnSchema> columnSchemas = sourceSchema.getColumnSchemas();
		Iterator<DataColumnSchema> iterator = columnSchemas.iterator();
		while (iterator.hasNext())
		{
			DataColumnSchema columnSchema = iterator.next();
			// Primary keys and columns whose names already exist are skipped. New columns are
			// added as clones of the source schema's columns.
			if (!columnSchema.isPrimaryKey() && !targetSchema.hasColumn(columnSchema.getName()))
			{
				targetSchema.addColumn(columnSchema.clone());
			}
		}
	}

	private void copyValues(DataTableSchema sourceSchema, DataRow sourceRow, DataRow targetRow)
	{
		List<DataColumnSchema> columnSchemas = sourceSchema.getColumnSchemas();
		Iterator<DataColumnSchema> iterator = columnSchemas.iterator();
		while (iterator.hasNext())
		{
			DataColumnSchema columnSchema = iterator.next();
			if (!columnSchema.isPrimaryKey())
			{
				// Every non-key column is overwritten, including with null values from the source
				// row.
				Object value = sourceRow.getValue(null, columnSchema);
				targetRow.setValue(columnSchema.getName(), value);
			}
		}
	}

	private void copySecurity(DataRow sourceRow, DataRow targetRow)
	{
		// When the source row has no access list, the target is left unchanged. Otherwise the
		// target gets a new list with the source's entries first, followed by its own.
		if (sourceRow.getMetaObjectAccessList() != null)
		{
			List<IMetaObjectAccess> newMetaObjectAccesses = new ArrayList<IMetaObjectAccess>();
			newMetaObjectAccesses.addAll(sourceRow.getNewMetaObjectAccessList());
			if (targetRow.getMetaObjectAccessList() != null)
			{
				newMetaObjectAccesses.addAll(targetRow.getNewMetaObjectAccessList());
			}
			targetRow.setMetaObjectAccessList(newMetaObjectAccesses);
		}
	}

	// Internal of the dasl the ids are used in the DataSet as long values. In
	// the DataTables in the DataSet it can be mapped to a Dravivo Guid
	private void convertIdValuesToIdentifiers(List<DataTable> dataSet)
	{
		Iterator<DataTable> iterator = dataSet.iterator();
		while (iterator.hasNext())
		{
			DataTable dataTable = iterator.next();
			// Each table first maps its own ids and then its other id values through the core.
			dataTable.mapId2GUID(core);
			dataTable.mapOtherGUIDs(core);
		}
	}

	private void setSecurityOnDataRows(IContext context, IGetRequest request, List<DataTable> resultTables)
	{
		// Under sudo no rights are set and no row is marked, so the rows keep whatever access they
		// had.
		if (context.isSudo())
			return;

		boolean isSystemUser = context.getSession().isSystemSession();
		boolean isSecurityDisabled = request.isSecurityDisabled();
		// Full rights are given when the session is a system session or the request disables
		// security. In every other case rights come from the entity's accesses.
		boolean provideAllRights = !isSystemUser && !isSecurityDisabled ? false : true;
		// This is a per-call cache keyed by specific table name, so each entity's access list is
		// built at most once per result.
		HashMap<String, List<IMetaObjectAccess>> metaObjectAccessesWithoutConstraintsMap = new HashMap<String, List<IMetaObjectAccess>>();
		Iterator<DataTable> tableIterator = resultTables.iterator();
		while (tableIterator.hasNext())
		{
			DataTable dataTable = tableIterator.next();
			Collection<DataRow> dataRows = dataTable.getRows();
			Iterator<DataRow> iterator = dataRows.iterator();
			while (iterator.hasNext())
			{
				DataRow dataRow = iterator.next();
				// Rows that are already marked are skipped, so rights are never recomputed for
				// them.
				if (!dataRow.isSecuritySet())
				{
					if (provideAllRights)
					{
						setDataRowRightsTrue(dataRow);
					}
					else
					{
						List<IMetaObjectAccess> metaObjectAccessesWithoutConstraints = getMetaObjectAccessesWithoutConstraints(context, dataRow, metaObjectAccessesWithoutConstraintsMap);
						List<IMetaObjectAccess> metaObjectAccesses = dataRow.getNewMetaObjectAccessList();
						if (metaObjectAccesses == null)
						{
							metaObjectAccesses = metaObjectAccessesWithoutConstraints;
							// The cached list object itself is given to the row, so every row of
							// that entity without its own list shares it. Changing it in place
							// would affect all of them.
							dataRow.setMetaObjectAccessList(metaObjectAccesses);
						}
						else
						{
							// The cached accesses are appended to the row's own list.
							metaObjectAccesses.addAll(metaObjectAccessesWithoutConstraints);
						}
						setDataRowRights(dataRow, metaObjectAccesses);
					}
					dataRow.setSecuritySet(true);
				}
			}
		}
	}

	/**
	 * A column with null security infos gets no access, and one with an empty set gets full
	 * access. Otherwise read or write is granted only if every member in the set is covered by at
	 * least one access. For example, infos {A, B} with one access that reads A and another that
	 * reads B give read access.
	 */
	private void setDataRowRights(DataRow dataRow, List<IMetaObjectAccess> metaObjectAccesses)
	{
		DataTableSchema schema = dataRow.getSchema();
		List<DataColumnSchema> columnSchemas = schema.getColumnSchemas();
		Iterator<DataColumnSchema> columnSchemaIterator = columnSchemas.iterator();
		while (columnSchemaIterator.hasNext())
		{
			DataColumnSchema columnSchema = columnSchemaIterator.next();
			Set<SelectColumnInfo> selectInfos = columnSchema.getSecurityColumnInfos();
			if (selectInfos == null)
			{
				dataRow.setAccess(columnSchema.getIndex(), false, false);
			}
			else if (selectInfos.size() == 0)
			{
				// Columns without SelectInfos are ConnectionBus specific
				// columns that do not exist in the business domain, so these
				// are readable and writable
				dataRow.setAccess(columnSchema.getIndex(), true, true);
			}
			else
			{

				boolean read = providesReadAccess(selectInfos, metaObjectAccesses);
				boolean write = providesWriteAccess(selectInfos, metaObjectAccesses);
				dataRow.setAccess(columnSchema.getIndex(), read, write);
			}
		}
	}

	private void setDataRowRightsTrue(DataRow dataRow)
	{
		DataTableSchema schema = dataRow.getSchema();
		List<DataColumnSchema> columnSchemas = schema.getColumnSchemas();
		Iterator<DataColumnSchema> columnSchemaIterator = columnSchemas.iterator();
		while (columnSchemaIterator.hasNext())
		{
			DataColumnSchema columnSchema = columnSchemaIterator.next();
			dataRow.setAccess(columnSchema.getIndex(), true, true);
		}
	}

	/**
	 * Returns false at the first member that no access makes readable.
	 */
	private boolean providesReadAccess(Set<SelectColumnInfo> selectInfos, List<IMetaObjectAccess> metaObjectAccesses)
	{
		Iterator<SelectColumnInfo> iterator = selectInfos.iterator();
		while (iterator.hasNext())
		{
			SelectColumnInfo selectColuminInfo = iterator.next();
			if (!providesReadAccess(selectColuminInfo.getMemberName(), metaObjectAccesses))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true at the first access that grants read on the member, and false for an empty
	 * access list.
	 */
	private boolean providesReadAccess(String memberName, List<IMetaObjectAccess> metaObjectAccesses)
	{
		Iterator<IMetaObjectAccess> iterator = metaObjectAccesses.iterator();
		while (iterator.hasNext())
		{
			IMetaObjectAccess metaObjectAccess = iterator.next();
			if (metaObjectAccess.providesReadAccess(memberName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * This applies the same all-members rule as the read check, but for write access.
	 */
	private boolean providesWriteAccess(Set<SelectColumnInfo> selectInfos, List<IMetaObjectAccess> metaObjectAccesses)
	{
		Iterator<SelectColumnInfo> iterator = selectInfos.iterator();
		while (iterator.hasNext())
		{
			SelectColumnInfo selectColuminInfo = iterator.next();
			if (!providesWriteAccess(selectColuminInfo.getMemberName(), metaObjectAccesses))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true at the first access that grants write on the member, and false for an empty
	 * access list.
	 */
	private boolean providesWriteAccess(String memberName, List<IMetaObjectAccess> metaObjectAccesses)
	{
		Iterator<IMetaObjectAccess> iterator = metaObjectAccesses.iterator();
		while (iterator.hasNext())
		{
			IMetaObjectAccess metaObjectAccess = iterator.next();
			if (metaObjectAccess.providesWriteAccess(memberName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts from a copy of the entity's accesses without XPath, or from an empty list if there
	 * are none. It then adds parent-derived accesses for non-key columns that have no meta
	 * primitive, are not yet readable, and have a child-side association not owned by both sides.
	 * Cache hits are keyed only by entity name, so the first row's schema decides which columns
	 * are examined.
	 */
	private List<IMetaObjectAccess> getMetaObjectAccessesWithoutConstraints(IContext context, DataRow dataRow, HashMap<String, List<IMetaObjectAccess>> metaObjectAccessesWithoutConstraintsMap)
	{
		String metaObjectName = dataRow.getSpecificTableName();
		List<IMetaObjectAccess> metaObjectAccesses = metaObjectAccessesWithoutConstraintsMap.get(metaObjectName);
		if (metaObjectAccesses != null) {
			return metaObjectAccesses;
		}

		IMetaObject metaObject = DomainModelUtil.getPersistableMetaObject(core, metaObjectName);
		List<IMetaObjectAccess> metaObjectAccessesWithoutConstraints = metaObject.getMetaObjectAccessesWithoutXPath(context);
		if (metaObjectAccessesWithoutConstraints != null) {
			// The copy is needed because the association accesses below are added to this list,
			// not to the domain model's own list.
			metaObjectAccesses = new ArrayList<IMetaObjectAccess>(metaObjectAccessesWithoutConstraints);
		} else {
			metaObjectAccesses = new ArrayList<IMetaObjectAccess>();
		}


		List<DataColumnSchema> columnSchemas = dataRow.getSchema().getColumnSchemas();
		for(DataColumnSchema columnSchema : columnSchemas)
		{
			// Skip the primary key
			if (columnSchema.isPrimaryKey()) {
				continue;
			}

			if (columnSchema.getMetaPrimitive() != null) {
				continue;
			}

			// The column is already readable
			if (providesReadAccess(columnSchema.getName(), metaObjectAccesses)) {
				continue;
			}

			// Looks up an association whose name matches the column, with this entity on the child
			// side.
			IMetaAssociation association = DomainModelUtil.getMetaAssociationOnChild(metaObject, columnSchema.getName());

			// Skip columns without an association on the child
			if (association == null) {
				continue;
			}

			// Skip associations owned by both sides
			if (IMetaAssociation.AssociationOwner.BOTH.equals(association.getOwner())) {
				continue;
			}

			// Retrieve all meta object accesses from the parent
			IMetaObject parentObject = association.getParent();
			List<IMetaObjectAccess> parentAccesses = parentObject.getMetaObjectAccessesWithoutXPath(context);

			// copy parent accesses and create new MetaObjectAccess objects.
			List<IMetaObjectAccess> referredAccesses = new ArrayList<IMetaObjectAccess>(parentAccesses.size());
			for(IMetaObjectAccess parentAccess: parentAccesses) {
				// Each parent access is cloned only if it grants read on the column's name.
				IMetaObjectAccess referredClonedAccess = retrieveCleanedMetaAccessObject(parentAccess, columnSchema.getName());
				if(referredClonedAccess != null){
					referredAccesses.add(referredClonedAccess);
				}
			}
			metaObjectAccesses.addAll(referredAccesses);
		}

		// add to cache so we don't have to recalculate for other rows.
		metaObjectAccessesWithoutConstraintsMap.put(metaObjectName, metaObjectAccesses);
		return metaObjectAccesses;
	}

	/**
	 * Returns null when the parent access gives no read on the association member. Otherwise it
	 * returns a new access with the same id, create/delete flags, XPath constraint, user roles and
	 * same-constraint ids. It adds read on the member, and write only when the parent access
	 * grants write on it.
	 */
	private IMetaObjectAccess retrieveCleanedMetaAccessObject(
			IMetaObjectAccess parentAccess, String associationName) {
		MetaObjectAccess referredClonedAccess = null;
		// Only create new meta object access if it actually provide the read access.
		// The access id is kept the same.
		if(parentAccess.providesReadAccess(associationName)){
			referredClonedAccess = new MetaObjectAccess(parentAccess.getId(),parentAccess.isAllowCreate(),parentAccess.isAllowDelete(),parentAccess.getXpathConstraint(),parentAccess.getAllowedUserRoles());
			referredClonedAccess.addReadAccessMember(associationName);

			if(parentAccess.providesWriteAccess(associationName)){
				referredClonedAccess.addWriteAccessMember(associationName);
			}
			
			referredClonedAccess.setIdsOfSameXPathConstraints(parentAccess.getIdsOfSameXPathConstraints());
		}
		return referredClonedAccess;
	}
}

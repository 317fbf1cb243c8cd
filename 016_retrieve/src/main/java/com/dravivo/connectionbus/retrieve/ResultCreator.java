/*
 * Assembles the answer to one get request from the raw tables read for it and returns the first
 * table in the list. That first table is the root. Each later table is handled by kind. A
 * subentity table has its columns and values merged into its parent. Any other table with a parent
 * becomes association data: either a list of child identifiers or a nested child table per parent
 * row. Nested tables created along the way are gathered with the root in one list. Id mapping and
 * then per-column read/write rights are applied to that list, and the order matters because the
 * grouping steps look rows up by raw Long ids.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.requests.StoreType;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.data.InternalDataColumnSchema;
import com.dravivo.connectionbus.data.InternalDataRow;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.data.InternalDataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObjectAccess;
import com.dravivo.core.internal.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class ResultCreator
{
	/**
	 * Trace output of the finished root table and errors for association links that point to a
	 * missing child row both go to this log node.
	 */
	private final ILogNode logger;
	private final ICore core;

	public ResultCreator(ICore _core)
	{
		core = _core;
		logger = core.getLogger("ConnectionBus_Retrieve");
	}
	
	/**
	 * The input list is read in order and the root table is changed in place rather than copied.
	 * An empty list raises a runtime exception. A later table that is neither horizontally
	 * dependent nor has a parent only gets its row entity types set.
	 */
	public InternalDataTable getResult(final IContext _context, final InternalGetRequest _request, final List<InternalDataTable> _dataTables) throws ConnectionBusException
	{
		// Holds the root plus every nested child table created during association handling. Only
		// these tables receive id mapping and security below.
		final List<InternalDataTable> resultTables = new ArrayList<InternalDataTable>();
		final ListIterator<InternalDataTable> listIterator = _dataTables.listIterator();

		if (!listIterator.hasNext())
			throw new ConnectionBusRuntimeException("DataSet MUST have at least one table");

		InternalDataTable resultTable = listIterator.next();
		
		// Entity types are set before any merging, so each row's specific table name can later
		// pick the access rules of its own subtype.
		setEntityTypeForEachRow(resultTable);
		resultTables.add(resultTable);
		
		while (listIterator.hasNext())
		{
			InternalDataTable currentTable = listIterator.next();
			
			setEntityTypeForEachRow(currentTable);
			// The horizontal check must come first. Subentity tables also have a parent, so
			// isAssociationTable would otherwise treat them as associations.
			if (currentTable.isHorizontalDependentTable())
				addSubEntityColumns(currentTable);
			else if (isAssociationTable(currentTable))
				handleAssociationResult(resultTables, currentTable, _dataTables);
		}
		
		// Runs only after all association handling. The grouping maps are keyed by raw Long ids,
		// and the new child tables must already be in the list.
		convertIdValuesToIdentifiers(resultTables);
		// Runs last, so columns added by subentity and association merging also receive access
		// flags.
		setSecurityOnDataRows(_context, _request, resultTables);
		if(logger.isTraceEnabled())
			 logger.trace(resultTable);
		return resultTable;
	}

	private boolean isAssociationTable(InternalDataTable table)
	{
		if (table.getParent() != null)
			return true;
		return false;
	}

	/**
	 * Reads the submetaobjectname column when the schema has one. A null or empty value leaves the
	 * row's existing specific table name untouched. Tables without that column are skipped
	 * entirely.
	 */
	private void setEntityTypeForEachRow(InternalDataTable table)
	{
		final String submetaobjectname = "submetaobjectname";
		
		if (table.getSchema().hasColumn(submetaobjectname))
		{
			int index = table.getSchema().getColumnIndex(submetaobjectname);
			
			for (InternalDataRow dataRow : table.getRows())
			{
				String entityTypeName = (String) dataRow.getValue(null, index);
				if (entityTypeName != null && !entityTypeName.equals(""))
					dataRow.setSpecificTableName(entityTypeName);
			}
		}
	}

	/**
	 * Flattens a subentity table into its parent. Each non-id column is appended to the parent
	 * schema as "tableName.column" and keeps its security column names. Each sub row's values are
	 * then copied into the parent row with the same primary key. Every sub row is expected to have
	 * such a parent row, because the result of the lookup is used without a check.
	 */
	private void addSubEntityColumns(InternalDataTable table) throws ConnectionBusException
	{
		InternalDataTable parent = table.getParent();
		InternalDataTableSchema parentSchema = parent.getSchema();
		InternalDataTableSchema currentSchema = table.getSchema();
		
		String tableName = currentSchema.getName();
		String prefix = tableName + ".";
		
		List<InternalDataColumnSchema> columns = currentSchema.getColumnSchemas();
		int columnsLength = columns.size();

		// since every subentity should have an 'id' column, we start at index 1 .
		for(int i = 1; i < columnsLength; i++)
		{
			InternalDataColumnSchema column = columns.get(i);
			parentSchema.addColumn(prefix + column.getName()).setSecurityColumnNames(column.getSecurityColumnNames());
		}

		// The new columns are the last ones in the parent schema. Example: parent had 5 columns
		// and the sub table has 3 (id, a, b). After adding a and b the parent has 7, so the offset
		// is 7 - 3 = 4, and sub columns 1 and 2 land at parent slots 5 and 6.
		int columnsIndexOffset = parentSchema.getColumnCount() - columnsLength; 
		
		for (InternalDataRow row : table.getRows())
		{
			InternalDataRow parentRow = parent.getRowOnPrimaryKey(row.getPrimaryKeyValue());
			// The parent row takes the subentity's name, so security later uses the
			// specialization's access rules.
			parentRow.setSpecificTableName(tableName);
			// since every subentity should have an 'id' column, we start at column 1
			for(int i = 1; i < columnsLength; i++)
			{
				parentRow.copy(row, i, columnsIndexOffset + i);
			}
		}
	}
	
	/**
	 * Looks up the parent's persistable meta object by its schema name and then the matching
	 * association. There are three shapes. A link table with a child table gets parent/child
	 * columns. A simple association has the child id in a parent column named after the
	 * association and this table supplies the child rows. A bare link table yields only identifier
	 * lists.
	 */
	private void handleAssociationResult(List<InternalDataTable> resultTables, InternalDataTable table, List<InternalDataTable> dataTables) throws ConnectionBusException
	{
		InternalDataTable parentTable = table.getParent();
		InternalDataTableSchema parentSchema = parentTable.getSchema();
		String parentTableName = parentSchema.getName();
		IMetaObject metaObject = DomainModelUtil.getPersistableMetaObject(core, parentTableName);
		IMetaAssociation metaAssociation = getMetaAssociation(metaObject, table);
		
		InternalDataTable childTable = table.getChild();
		if (childTable != null)
			handleAssociationChildTableResult(resultTables, table, "parent", "child", parentTable, metaObject, metaAssociation, childTable, dataTables);
		else if (table.getSimpleAssociationName() != null) //simpleassociation
			handleAssociationChildTableResult(resultTables, parentTable, parentTable.getSchema().getPrimaryKey().getName(), metaAssociation.getName(), parentTable, metaObject, metaAssociation, table, dataTables);
		else
			handleAssociationChildIdsResult(parentTable, table, metaAssociation);
	}

	/**
	 * The name searched is the simple association name when set, otherwise the table's schema
	 * name. If the meta object has sub objects, only those are searched and the first hit wins.
	 * Otherwise the object itself is searched. No match raises a runtime exception.
	 */
	private IMetaAssociation getMetaAssociation(IMetaObject metaObject, InternalDataTable table)
	{
		IMetaAssociation metaAssociation = null;
		InternalDataTableSchema schema = table.getSchema();
		String associationName = (table.getSimpleAssociationName() != null ? table.getSimpleAssociationName() : schema.getName());
		
		List<IMetaObject> subObjects = metaObject.getSubObjects();
		if (subObjects.size() > 0)
		{
			for (IMetaObject subObject : subObjects)
			{
				metaAssociation = getMetaAssociation(subObject, associationName);
				if (metaAssociation != null)
					break;
			}
		}
		else
		{
			metaAssociation = getMetaAssociation(metaObject, associationName);
		}
	
		if (metaAssociation == null)
			throw new ConnectionBusRuntimeException("No MetaAssociation found with name " + associationName + " for object " + metaObject.getName());
		
		return metaAssociation;
	}

	/**
	 * Tries the object as the association's parent side first, then falls back to the child side.
	 */
	private IMetaAssociation getMetaAssociation(IMetaObject object, String associationName)
	{
		IMetaAssociation result = object.getMetaAssociationParent(associationName);
		
		if (result == null)
			result = DomainModelUtil.getMetaAssociationOnChild(object, associationName);
		
		return result;
	}
	
	private void handleAssociationChildIdsResult(InternalDataTable parentTable, InternalDataTable table, IMetaAssociation metaAssociation) throws ConnectionBusException
	{
		//An association entity with only 'parent' and 'child' column, so just add result as column 
		InternalDataTableSchema parentSchema = parentTable.getSchema();
		addColumnToParentTable(parentSchema, metaAssociation);
		fillAssociationColumnWithIds(parentTable, table, metaAssociation);
	}

	/**
	 * Adds the association column only once. Its security column name equals the association name,
	 * so read/write rights are judged on the association itself.
	 */
	private void addColumnToParentTable(InternalDataTableSchema parentSchema, IMetaAssociation metaAssociation) throws ConnectionBusException
	{
		String associationName = metaAssociation.getName();
		
		if (parentSchema.getColumnSchema(associationName) == null)
		{
			parentSchema.addColumn(associationName).setSecurityColumnName(associationName);
		}
	}

	/**
	 * Parent rows with no links stay untouched. A row whose column already holds a nested table is
	 * left as is. An existing identifier list is extended instead of replaced.
	 */
	private void fillAssociationColumnWithIds(InternalDataTable parentTable, InternalDataTable table, IMetaAssociation metaAssociation)
	{
		HashMap<Long, List<IDravivoIdentifier>> map = getChildIdentifiersOnParentIdMap(table);
		InternalDataColumnSchema primaryKey = parentTable.getSchema().getPrimaryKey();
		String associationName = metaAssociation.getName();
		
		for (InternalDataRow row : parentTable.getRows())
		{
			// The cast to Long relies on ids still being raw numbers, which holds because
			// identifier mapping runs later in getResult.
			List<IDravivoIdentifier> childIdentifiers = map.get((Long) row.getValue(null, primaryKey));
			if (childIdentifiers != null && childIdentifiers.size() > 0)
			{
				Object value = row.getValue(null, associationName);
				
				if (value == null)
					row.setValue(associationName, childIdentifiers); 
				else if (value instanceof InternalDataTable)
					continue;
				else
					((List<IDravivoIdentifier>)value).addAll(childIdentifiers);
			}
		}

	}

	/**
	 * Groups child identifiers by parent id and keeps duplicates. Values are read as Number, so
	 * any numeric column type works. Example: rows (parent 1, child 10), (1, 11), (2, 12) give {1:
	 * [id 10, id 11], 2: [id 12]}.
	 */
	private HashMap<Long, List<IDravivoIdentifier>> getChildIdentifiersOnParentIdMap(InternalDataTable table)
	{
		HashMap<Long, List<IDravivoIdentifier>> map = new HashMap<Long, List<IDravivoIdentifier>>();
		
		for (InternalDataRow row : table.getRows())
		{
			Long parentId = ((Number)row.getValue(null, "parent")).longValue();
			List<IDravivoIdentifier> list;
			if (!map.containsKey(parentId))
				map.put(parentId, (list = new ArrayList<IDravivoIdentifier>()));
			else
				list = map.get(parentId);
			
			long childStoreId = ((Number)row.getValue(null, "child")).longValue();
			
			list.add(core.createDravivoIdentifier(childStoreId));
		}
		
		return map;
	}

	/**
	 * Three steps in order: group child rows per parent into new tables, ensure the parent has the
	 * association column, then place or merge those tables into the parent rows.
	 */
	private void handleAssociationChildTableResult(List<InternalDataTable> resultTables, InternalDataTable table, String parentColumnName, String childColumnName, InternalDataTable parentTable, IMetaObject metaObject, IMetaAssociation metaAssociation, InternalDataTable childTable, List<InternalDataTable> dataTables) throws ConnectionBusException
	{
		InternalDataTableSchema parentSchema = parentTable.getSchema();
		InternalDataTableSchema childSchema = childTable.getSchema();
		
		String associationName = metaAssociation.getName();
		
		HashMap<Long, InternalDataTable> childTablesByParent = createNewChildTablesByParent(resultTables, table, parentColumnName, childColumnName, metaObject, childTable, associationName);
		addAssociationColumnToParentTable(associationName, metaAssociation, parentSchema);
		putChildTableInParentRow(parentTable, childTable, resultTables, childSchema, associationName, childTablesByParent);
	}

	/**
	 * Link rows with a null child id are ignored. Each parent id gets one new table that shares
	 * the child schema and has the child table as its parent. A child id with no row in the child
	 * table is logged and skipped, so a parent's new table can stay empty.
	 */
	private HashMap<Long, InternalDataTable> createNewChildTablesByParent(List<InternalDataTable> resultTables, InternalDataTable table, String parentColumnName, String childColumnName, IMetaObject metaObject, InternalDataTable childTable, String associationName)
	{
		InternalDataTableSchema childSchema = childTable.getSchema();
		HashMap<Long, InternalDataTable> childTables = new HashMap<Long, InternalDataTable>();
	
		for (InternalDataRow row : table.getRows())
		{
			Object childIdValue = row.getValue(null, childColumnName);
			
			if (childIdValue != null)
			{
				Long childId = ((Number)childIdValue).longValue();
				Long parentId = ((Number)row.getValue(null, parentColumnName)).longValue();
				
				InternalDataTable newChildTable = childTables.get(parentId);
				
				if (newChildTable == null)
				{
					newChildTable = new InternalDataTable(childSchema, StoreType.READ);
					newChildTable.setParent(childTable);
					newChildTable.setMustValidateSchema(false);
					childTables.put(parentId, newChildTable);
					// Registering here is what gives these nested tables id mapping and security
					// later in getResult.
					resultTables.add(newChildTable);
				}
				
				InternalDataRow childRow = childTable.getRowOnPrimaryKey(childId);
				
				if (childRow != null)
					newChildTable.addRow(childRow);
				else
				{
					String errorMessage = String.format("The association '%s' of object " +
						"'%s' with data store id '%d' refers to a non-existing object '%s' with " + 
						"data store id '%d'.", associationName, metaObject.getName(), parentId, childSchema.getName(), childId);
					logger.error(errorMessage);
				}
			}
		}
		return childTables;
	}

	private void addAssociationColumnToParentTable(String associationName, IMetaAssociation metaAssociation, InternalDataTableSchema parentSchema) throws ConnectionBusException
	{
		boolean hasColumn = parentSchema.getColumnSchema(associationName) != null;
		
		if (!hasColumn)
			parentSchema.addColumn(associationName).setSecurityColumnName(metaAssociation.getName());
	}

	/**
	 * Only parent rows with a non-empty grouped table are touched. If the row holds no table yet,
	 * it receives the group sorted into the child table's row order. Otherwise values from the
	 * child table are copied into the table already in the row. Result tables hanging under the
	 * child table are then moved under that existing table, or under its parent when it has one.
	 */
	private void putChildTableInParentRow(InternalDataTable parentTable, InternalDataTable childTable, List<InternalDataTable> resultTables, InternalDataTableSchema childSchema, String associationName, HashMap<Long, InternalDataTable> childTables) throws ConnectionBusException
	{
		InternalDataColumnSchema primaryKey = parentTable.getSchema().getPrimaryKey();
		
		for (InternalDataRow dataRow : parentTable.getRows())
		{
			InternalDataTable newChildTable = childTables.get((Long) dataRow.getValue(null, primaryKey));
			
			if (newChildTable != null && newChildTable.getRowCount() > 0)
			{
				Object value = dataRow.getValue(null, associationName);
				
				if (!(value instanceof InternalDataTable))
				{
					dataRow.setValue(associationName, sortTable(newChildTable, childTable));
				}
				else // merge into the child table already present in the row and re-parent the tables below it
				{
					copyColumns(childSchema, childTable, (InternalDataTable) value);

					for (InternalDataTable dataTable : resultTables)
					{
						if (dataTable.getParent() == childTable)
						{
							InternalDataTable valueTable = (InternalDataTable) value;
							dataTable.setParent((valueTable.getParent() != null ? valueTable.getParent():valueTable));
						}
					}
				}	
			}
		}	
	}
	
	/**
	 * Builds a table with the same schema and parent, whose rows follow sortOrder's sequence and
	 * keep only keys present in table. Example: sortOrder keys 7, 3, 5 and table keys 5, 7 give 7,
	 * 5.
	 */
	private InternalDataTable sortTable(InternalDataTable table, InternalDataTable sortOrder)
	{
		InternalDataTable newTable = new InternalDataTable(table.getSchema(), StoreType.READ);
		newTable.setParent(table.getParent());
		newTable.setMustValidateSchema(false);
		
		for (InternalDataRow row : sortOrder.getRows())
		{
			InternalDataRow otherRow = table.getRowOnPrimaryKey(row.getPrimaryKeyValue());
			if (otherRow != null)
				newTable.addRow(otherRow);
		}
		return newTable;
	}	
	
	/**
	 * Values flow from rows of targetTable into the matching rows of sourceTable, matched by
	 * primary key. sourceTable rows with no match are left unchanged.
	 */
	private void copyColumns(InternalDataTableSchema targetSchema, InternalDataTable targetTable, InternalDataTable sourceTable) throws ConnectionBusException
	{
		// The second schema must gain the missing columns before values are copied, so setValue by
		// column name finds a slot.
		addMissingColumns(targetSchema, sourceTable.getSchema());
		
		for (InternalDataRow sourceRow : sourceTable.getRows())
		{
			InternalDataRow targetRow = targetTable.getRowOnPrimaryKey(sourceRow.getPrimaryKeyValue());
			
			if (targetRow != null)
			{
				copyValues(targetSchema, targetRow, sourceRow);
				copySecurity(targetRow, sourceRow);
			}	
		}
	}

	/**
	 * Adds a clone of each non-key column of the first schema that the second schema lacks.
	 * Columns already present are not changed.
	 */
	private void addMissingColumns(InternalDataTableSchema targetSchema, InternalDataTableSchema sourceSchema) throws ConnectionBusException
	{
		for (InternalDataColumnSchema columnSchema : targetSchema.getColumnSchemas())
		{
			if (!columnSchema.isPrimaryKey() && !sourceSchema.hasColumn(columnSchema.getName()))
				sourceSchema.addColumn(columnSchema.clone());
		}
	}

	/**
	 * Copies every non-key column value, by name, from targetRow into sourceRow.
	 */
	private void copyValues(InternalDataTableSchema targetSchema, InternalDataRow targetRow, InternalDataRow sourceRow)
	{
		for (InternalDataColumnSchema columnSchema : targetSchema.getColumnSchemas())
		{
			if (!columnSchema.isPrimaryKey())
				sourceRow.setValue(columnSchema.getName(), targetRow.getValue(null, columnSchema));
		}
	}

	/**
	 * Does nothing when targetRow has no access list. Otherwise sourceRow receives targetRow's new
	 * access entries followed by any of its own.
	 */
	private void copySecurity(InternalDataRow targetRow, InternalDataRow sourceRow)
	{
		if (targetRow.getMetaObjectAccessList() != null)
		{
			List<IMetaObjectAccess> newAccessList = new ArrayList<IMetaObjectAccess>(targetRow.getNewMetaObjectAccessList());
			
			if (sourceRow.getMetaObjectAccessList() != null)
				newAccessList.addAll(sourceRow.getNewMetaObjectAccessList());
			
			sourceRow.setMetaObjectAccessList(newAccessList);
		}
	}

	private void convertIdValuesToIdentifiers(List<InternalDataTable> dataTables)
	{
		// the values in de id columns are Long values which need to be converted to DravivoIdentifiers
    	for (InternalDataTable table : dataTables)
    	{
    		table.mapId2Guid(core);
    		table.mapOtherGuids(core);
    	}
	}

	/**
	 * A sudo context leaves rows untouched. A system session or a request with security disabled
	 * grants read and write on every column. Otherwise each row gets the rights of its specific
	 * entity type, cached per call in map. Rows already marked as security-set are skipped, and
	 * each processed row is then marked.
	 */
	private void setSecurityOnDataRows(IContext _context, InternalGetRequest _request, List<InternalDataTable> dataTables)
	{
		if (_context.isSudo())
			return;
			
		boolean giveFullRights = (_context.getSession().isSystemSession() || _request.isSecurityDisabled());
		HashMap<String, List<IMetaObjectAccess>> map = new HashMap<String, List<IMetaObjectAccess>>();

		for (InternalDataTable table : dataTables)
		{
			for (InternalDataRow row : table.getRows())
			{
				if (!row.isSecuritySet())
				{
					if (giveFullRights)
					{
						setDataRowRightsTrue(row);
					}
					else
					{
						List<IMetaObjectAccess> metaAccessList = getMetaObjectAccessesWithoutConstraints(_context, row, map);
						List<IMetaObjectAccess> newMetaAccessList = row.getNewMetaObjectAccessList();
						
						if (newMetaAccessList == null)
						{
							newMetaAccessList = metaAccessList;
							row.setMetaObjectAccessList(newMetaAccessList);
						}
						else
						{
							// A row that already carries entries, for example from a merge, keeps
							// them and gains the type's rights as well.
							newMetaAccessList.addAll(metaAccessList);
						}

						setDataRowRights(row, newMetaAccessList);
					}
					row.setSecuritySet(true);
				}
			}
		}
	}
	
	/**
	 * A column with no security names gets no access, and one with an empty set gets full access.
	 * Otherwise every security name must be covered by at least one access entry. Example: names
	 * {a, b} where one entry reads a and another reads b give read true; if neither writes b,
	 * write is false.
	 */
	private void setDataRowRights(InternalDataRow row, List<IMetaObjectAccess> metaAccessList)
	{
		InternalDataTableSchema rowSchema = row.getSchema();
		
		for (InternalDataColumnSchema columnSchema : rowSchema.getColumnSchemas())
		{
			Set<String> securityColumnNames = columnSchema.getSecurityColumnNames();
			
			if (securityColumnNames == null)
			{
				row.setAccess(columnSchema.getIndex(), false, false);
			}
			else if (securityColumnNames.size() == 0)
			{
				row.setAccess(columnSchema.getIndex(), true, true);
			}
			else
			{
				boolean readRight = providesReadAccess(securityColumnNames, metaAccessList);
				boolean writeRight = providesWriteAccess(securityColumnNames, metaAccessList);
				row.setAccess(columnSchema.getIndex(), readRight, writeRight);
			}
		}
	}
	
	private void setDataRowRightsTrue(InternalDataRow row)
	{
		InternalDataTableSchema rowSchema = row.getSchema();
		
		for (InternalDataColumnSchema columnSchema : rowSchema.getColumnSchemas())
		{
			row.setAccess(columnSchema.getIndex(), true, true);
		}
	}
	
	private boolean providesReadAccess(Set<String> securityColumnNames, List<IMetaObjectAccess> metaAccessList)
	{
		for (String securityColumnName : securityColumnNames)
		{
			if (!providesReadAccess(securityColumnName, metaAccessList))
				return false;
		}
		return true;
	}

	/**
	 * Any single entry granting read suffices. An empty list grants nothing.
	 */
	private boolean providesReadAccess(String securityColumnName, List<IMetaObjectAccess> metaAccessList)
	{
		for (IMetaObjectAccess metaAccess : metaAccessList)
		{
			if (metaAccess.providesReadAccess(securityColumnName))
				return true;
		}
		return false;
	}
	
	private boolean providesWriteAccess(Set<String> securityColumnNames, List<IMetaObjectAccess> metaAccessList)
	{
		for (String securityColumnName : securityColumnNames)
		{
			if (!providesWriteAccess(securityColumnName, metaAccessList))
				return false;
		}
		return true;
	}
	
	private boolean providesWriteAccess(String securityColumnName, List<IMetaObjectAccess> metaAccessList)
	{
		for (IMetaObjectAccess metaAccess : metaAccessList)
		{
			if (metaAccess.providesWriteAccess(securityColumnName))
				return true;
		}
		return false;
	}
	
	/**
	 * The cache key is the specific table name only, so the column scan uses the schema of the
	 * first row seen with that name. Base rights are the type's accesses without XPath, copied
	 * into a new list. For each non-key, non-primitive column not yet readable, a child-side
	 * association not owned by both sides adds the parent object's rights, narrowed to that
	 * column. The result is cached even when empty.
	 */
	private List<IMetaObjectAccess> getMetaObjectAccessesWithoutConstraints(IContext context, InternalDataRow row, HashMap<String, List<IMetaObjectAccess>> map)
	{
		String specificTableName = row.getSpecificTableName();
		
		List<IMetaObjectAccess> rights = map.get(specificTableName);
		
		if (rights != null)
			return rights;
		
		IMetaObject metaObject = DomainModelUtil.getPersistableMetaObject(core, specificTableName);
		List<IMetaObjectAccess> metaObjectAccessList = metaObject.getMetaObjectAccessesWithoutXPath(context);

		if (metaObjectAccessList != null)
			rights = new ArrayList<IMetaObjectAccess>(metaObjectAccessList);
		else
			rights = new ArrayList<IMetaObjectAccess>();
		
		InternalDataTableSchema schema = row.getSchema();
		
		for (InternalDataColumnSchema columnSchema : schema.getColumnSchemas())
		{
			if (columnSchema.isPrimaryKey())
				continue;
			
			if (columnSchema.getMetaPrimitive() != null)
				continue;
			
			String columnName = columnSchema.getName();
			
			if (!providesReadAccess(columnName, rights))
			{
				IMetaAssociation metaAssociation = DomainModelUtil.getMetaAssociationOnChild(metaObject, columnName);
				
				if (metaAssociation != null && !IMetaAssociation.AssociationOwner.BOTH.equals(metaAssociation.getOwner()))
				{
					List<IMetaObjectAccess> allRights = metaAssociation.getParent().getMetaObjectAccessesWithoutXPath(context);
					if (allRights == null)
						continue;
					List<IMetaObjectAccess> relevantRights = new ArrayList<IMetaObjectAccess>(allRights.size());
					
					for (IMetaObjectAccess metaObjectAccess : allRights)
					{
						IMetaObjectAccess extendedRight = retrieveCleanedMetaAccessObject(metaObjectAccess, columnName);
						
						if (extendedRight != null)
							relevantRights.add(extendedRight);
					}
					rights.addAll(relevantRights);
				}
			}
		}
		
		map.put(specificTableName, rights);
		
		return rights;
	}
	
	/**
	 * Returns null when the given access cannot read the association. Otherwise the new access
	 * keeps the id, create/delete flags, XPath constraint, roles and same-XPath ids, but grants
	 * read, and write only if the original allowed it, on that single association.
	 */
	private IMetaObjectAccess retrieveCleanedMetaAccessObject(IMetaObjectAccess metaObjectAccess, String association)
	{
		MetaObjectAccess newAccess = null;
		if (metaObjectAccess.providesReadAccess(association))
		{
			newAccess = new MetaObjectAccess(metaObjectAccess.getId(), metaObjectAccess.isAllowCreate(), metaObjectAccess.isAllowDelete(),
											 metaObjectAccess.getXpathConstraint(), metaObjectAccess.getAllowedUserRoles());
			newAccess.addReadAccessMember(association);
			if (metaObjectAccess.providesWriteAccess(association))
			{
				newAccess.addWriteAccessMember(association);
			}
			newAccess.setIdsOfSameXPathConstraints(metaObjectAccess.getIdsOfSameXPathConstraints());
		}
	
		return newAccess;
	}

}

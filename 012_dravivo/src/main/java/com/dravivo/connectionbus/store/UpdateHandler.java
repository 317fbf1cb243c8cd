/*
 * Turns the changed members of a batch of objects into a DataSet of store tables. For each object,
 * getGroupedMembers sorts its changed members into primitives, keyed by the meta object that
 * declares them, and associations, keyed by meta association. Each primitive group becomes one
 * UPDATE table whose single row holds the object id and the changed values. Each association
 * becomes DELETE and CREATE tables on its association table. Tables enter the DataSet object by
 * object: primitive tables first, then association tables, and within an association deletes come
 * before inserts.
 */
package com.dravivo.connectionbus.store;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections4.map.MultiValueMap;
import org.apache.commons.lang3.StringUtils;

/**
 * All state is fixed at construction. Each call to getUpdateDataTables reads the changed members
 * of every object again through the stored context.
 */
public class UpdateHandler
{

	private final IMetaObject metaObject;
	private final Collection<IDravivoObject> values;
	private final ConnectionBusImpl connectionBus;
	private final IContext context;
	private final ICore core;

	public UpdateHandler(IContext context, IMetaObject metaObject,
			Collection<IDravivoObject> values, ConnectionBusImpl connectionBus)
	{
		this.metaObject = metaObject;
		this.values = values;
		this.connectionBus = connectionBus;
		// Taken once from the bus component and handed to every AssociationMapper built below.
		this.core = connectionBus.getComponent().core();
		this.context = context;
	}

	/**
	 * An empty values collection yields an empty DataSet. An object with no changed members adds
	 * no tables, because both entry-set getters then return null.
	 */
	public DataSet getUpdateDataTables() throws ConnectionBusException
	{
		Mapper mapper = connectionBus.getDataStore().getMapper();
		DataSet result = new DataSet();

		for (IDravivoObject dravivoObject : values)
		{
			List<? extends IDravivoObjectMember<?>> changedMembers = dravivoObject.getChangedMembers(context);

			// Every object is grouped against the handler's single metaObject. A changed member
			// that the meta object neither declares as a primitive nor as a parent association
			// makes getGroupedMembers throw ConnectionBusRuntimeException.
			ObjectChangesInfo info = getGroupedMembers(metaObject, changedMembers);

			Set<Entry<IMetaObject, Object>> primitivesEntrySet = info.getPrimitivesEntrySet();
			if (primitivesEntrySet != null)
			{
				for (Entry<IMetaObject, Object> entry : primitivesEntrySet)
				{
					// MultiValueMap stores a collection of MemberInfoInstance per key, but its
					// entrySet is typed with Object values, hence the unchecked cast.
					@SuppressWarnings("unchecked")
					Collection<MemberInfoInstance> memberInfo = (Collection<MemberInfoInstance>) entry.getValue();

					DataTable dataTable = getUpdateDataTable(dravivoObject, entry.getKey(), memberInfo,
							mapper);
					result.addTable(dataTable);
				}
			}

			Set<Entry<IMetaAssociation, IDravivoObjectMember<?>>> associationsEntrySet = info.getAssociationsEntrySet();
			if (associationsEntrySet != null)
			{
				for (Entry<IMetaAssociation, IDravivoObjectMember<?>> entry : associationsEntrySet)
				{

					DataTable[] associationDataTables = getUpdateDataTables(metaObject, dravivoObject,
							(IMetaAssociation) entry.getKey(), entry.getValue(), mapper);

					// The association method drops empty tables and can return an empty array;
					// this check keeps that out of the DataSet.
					if (associationDataTables.length > 0)
					{
						result.addTable(associationDataTables);
					}
				}
			}

		}

		return result;
	}

	/**
	 * Builds the association-table changes for one member. A single reference clears the parent's
	 * existing link(s) before inserting the new one. A reference set deletes and inserts exact
	 * parent/child pairs from its removed and added ids.
	 */
	private DataTable[] getUpdateDataTables(IMetaObject objectMetaObject, IDravivoObject objectDravivoObject,
			IMetaAssociation association, IDravivoObjectMember<?> memberValue, Mapper mapper) throws ConnectionBusException
	{
		DataTable deletesData = null;
		DataTable deleteBoth = null;

		// This id fills the parent column of every delete and insert row built here.
		long fromObjectId = objectDravivoObject.getId().toLong();

		AssociationMapper associationMapper;

		String tableName = mapper.getTableName(association);
		associationMapper = new AssociationMapper(core, mapper, association, objectMetaObject);

		DataTableSchema tableSchema = new DataTableSchema(tableName);
		tableSchema.setAssociation(true);
		tableSchema.addColumn(associationMapper.getParentColumnName());
		tableSchema.addColumn(associationMapper.getChildColumnName());

		// Columns are parent then child. addCreateAssociationDataRow writes by index 0 and 1, so
		// this column order must be kept.
		DataTable insertData = new DataTable(tableSchema, StoreType.CREATE);
		insertData.setChildTableName(mapper.getTableName(associationMapper.getChild()));

		if (memberValue instanceof DravivoObjectReference)
		{
			// Delete by parent only: every existing row of this object is removed, so after the
			// insert the reference points to at most one child.
			deletesData = createDeletesDataSchema(tableName, associationMapper, true);

			// When both sides own the association, deleteBoth uses a mapper built from the child's
			// side. addAssociationDataRows fills its parent column with the new child's id, so
			// rows already held by that child are deleted before the insert. isReflexive tells the
			// mapper whether both ends share one meta object.
			if (IMetaAssociation.AssociationOwner.BOTH.equals(association.getOwner()))
			{
				boolean isReflexive = objectMetaObject.equals(associationMapper.getChild());
				deleteBoth = createDeletesDataSchema(tableName, new AssociationMapper(core, mapper, association,
						associationMapper.getChild(), isReflexive), true);
			}

			DravivoObjectReference dravivoObjectReference = (DravivoObjectReference) memberValue;
			IDravivoIdentifier newObjectId = dravivoObjectReference.getValue(context);
			if (newObjectId != null)
			{
				addAssociationDataRows(deletesData, deleteBoth, insertData, fromObjectId, newObjectId, true);
			}
			else
			{
				// A cleared reference only removes the existing link. The -1 is never written,
				// because a delete-by-parent table has one column.
				addDeleteAssociationDataRow(deletesData, fromObjectId, -1, true);
			}

		}
		else if (memberValue instanceof DravivoObjectReferenceSet)
		{
			// A set deletes exact pairs, so this schema carries both parent and child columns.
			deletesData = createDeletesDataSchema(tableName, associationMapper, false);

			DravivoObjectReferenceSet dravivoObjectReferenceSet = (DravivoObjectReferenceSet) memberValue;

			// get removed AssociationParent
			for (IDravivoIdentifier removedIdentifier : dravivoObjectReferenceSet.getRemovedIds())
			{
				addDeleteAssociationDataRow(deletesData, fromObjectId, removedIdentifier, false);
			}

			// get added AssociationParent
			for (IDravivoIdentifier addedIdentifier : dravivoObjectReferenceSet.getAddedIds())
			{
				// Each added id also gets a pair delete before its insert. For example, parent 7
				// adding 12 yields delete (7,12) then insert (7,12), so a pair that already exists
				// is not stored twice.
				addAssociationDataRows(deletesData, null, insertData, fromObjectId, addedIdentifier, false);
			}
		}
		else
		{
			throw new ConnectionBusRuntimeException("Associations of type '" + memberValue.getClass()
					+ "' aren't be supported.");
		}

		// Order is parent deletes, child-side deletes, inserts, so old links are gone before new
		// ones are written. Tables with no rows are left out.
		List<DataTable> tables = new ArrayList<DataTable>();

		if (deletesData != null && deletesData.getRowCount() > 0)
		{
			tables.add(deletesData);
		}

		if (deleteBoth != null && deleteBoth.getRowCount() > 0)
		{
			tables.add(deleteBoth);
		}

		if (insertData.getRowCount() > 0)
		{
			tables.add(insertData);
		}

		return tables.toArray(new DataTable[tables.size()]);
	}

	/**
	 * Delete-by-parent tables have only the parent column. Pair deletes add the child column at
	 * index 1, matching addDeleteAssociationDataRow.
	 */
	private DataTable createDeletesDataSchema(String tableName, AssociationMapper associationMapper,
			boolean deleteByParent) throws ConnectionBusException
	{

		DataTableSchema deletesSchema = new DataTableSchema(tableName);
		deletesSchema.addColumn(associationMapper.getParentColumnName());

		if (!deleteByParent)
		{
			deletesSchema.addColumn(associationMapper.getChildColumnName());
		}

		DataTable deletesData = new DataTable(deletesSchema, StoreType.DELETE);
		return deletesData;
	}

	/**
	 * With deleteByParent true, toObjectId serves only the insert and the child-side delete; the
	 * parent delete ignores it.
	 */
	private void addAssociationDataRows(DataTable deletesData, DataTable deletesData2, DataTable dataTable,
			long fromObjectId, IDravivoIdentifier addedIdentifier, boolean deleteByParent)
	{
		long toObjectId = addedIdentifier.toLong();

		addDeleteAssociationDataRow(deletesData, fromObjectId, toObjectId, deleteByParent);

		if (deletesData2 != null)
		{
			// The child-side table is keyed by the new child id. -1 fills the unused child
			// argument.
			addDeleteAssociationDataRow(deletesData2, toObjectId, -1, deleteByParent);
		}

		addCreateAssociationDataRow(dataTable, fromObjectId, toObjectId);
	}

	private void addDeleteAssociationDataRow(DataTable deletesData, long parentObjectId,
			IDravivoIdentifier removedIdentifier, boolean deleteByParent)
	{
		addDeleteAssociationDataRow(deletesData, parentObjectId, removedIdentifier.toLong(), deleteByParent);
	}

	private void addDeleteAssociationDataRow(DataTable deletesData, long parentObjectId, long childObjectId,
			boolean deleteByParent)
	{
		DataRow deleteObject = deletesData.createRow();
		deletesData.addRow(deleteObject);
		// Index 0 is always the parent column. Index 1 exists only in two-column pair-delete
		// schemas, hence the guard.
		deleteObject.setValue(0, parentObjectId);
		if (!deleteByParent)
		{
			deleteObject.setValue(1, childObjectId);
		}
	}

	private void addCreateAssociationDataRow(DataTable dataTable, long fromObjectId, long toObjectId)
	{
		DataRow insertObject = dataTable.createRow();
		dataTable.addRow(insertObject);
		insertObject.setValue(0, fromObjectId);
		insertObject.setValue(1, toObjectId);
	}

	/**
	 * Builds one UPDATE table for the members declared by one meta object. Because members are
	 * grouped by their declaring meta object, an object whose changes span several meta objects
	 * gets one table per group, each with its own row for the same object id.
	 */
	private DataTable getUpdateDataTable(IDravivoObject dravivoObject,
			IMetaObject messageMetaObject,
			Collection<MemberInfoInstance> members,
			Mapper mapper) throws ConnectionBusException
	{
		String tableName = mapper.getTableName(messageMetaObject);

		DataTableSchema tableSchema = new DataTableSchema(tableName);
		tableSchema.setMetaObjectName(messageMetaObject.getName());

		DataTable dataTable = new DataTable(tableSchema, StoreType.UPDATE);
		DataRow dataRow = dataTable.createRow();

		dataTable.addRow(dataRow);

		String columnName = mapper.getColumnName(messageMetaObject.getName(), "id");
		DataColumnSchema column = tableSchema.addColumn(columnName, true);

		// The object id is written first so the store can match the row; changed values follow as
		// extra columns.
		dataRow.setValue(column, dravivoObject.getId().toLong());

		for (MemberInfoInstance memberInfo : members)
		{
			IDravivoObjectMember<?> member = memberInfo.getPrimitive();

			IMetaPrimitive dravivoMetaPrimitive = memberInfo.getMetaAttribute();
			if (dravivoMetaPrimitive != null)
			{
				columnName = mapper.getColumnName(dravivoMetaPrimitive);
			}
			else
			{
				// Members added via addAssociationAsPrimitive have no meta primitive, so their
				// column name comes from the association; their identifier value becomes a long
				// below.
				columnName = mapper.getColumnName(memberInfo.getMetaAssociation());
			}

			Object value = member.getValue(context);
			boolean validValue = true;

			if (value instanceof Date)
			{
				// Dates are stored as java.sql.Timestamp with the same millisecond value.
				value = new java.sql.Timestamp(((Date) value).getTime());
			}
			else if (value instanceof HashSet)
			{
				HashSet hashSetValue = ((HashSet<?>) value);
				// Set elements are joined with ';'; for example {"a","b"} becomes "a;b" or "b;a",
				// depending on HashSet iteration order. Non-String elements fail at toArray.
				value = StringUtils.join((String[]) hashSetValue.toArray(new String[hashSetValue.size()]), ';');
			}
			else if (value instanceof IDravivoIdentifier)
			{
				value = ((IDravivoIdentifier) value).toLong();
			}
			else if (value instanceof List)
			{
				// List values get no column at all, so such a member is not written by this
				// update.
				validValue = false;
			}
			else if (value instanceof InputStream)
			{
				// An InputStream value is expected only from a DravivoBinary member; any other
				// member type fails this cast. With a positive length, the stream is wrapped in a
				// FixedInputStream; otherwise the raw value is kept.
				DravivoBinary dravivoBinary = (DravivoBinary) member;

				if (dravivoBinary.getLength() > 0)
				{
					value = new FixedInputStream((InputStream) dravivoBinary.getValue(context), dravivoBinary.getLength());
				}
			}
			else if (value instanceof BigDecimal)
			{
				BigDecimal decimalValue = (BigDecimal) value;

				// Round decimal value
				value = connectionBus.getDecimalRounder().round(decimalValue, columnName);
			}

			if (validValue)
			{
				column = tableSchema.addColumn(columnName);
				// The meta primitive is null for associations stored as columns.
				column.setMetaPrimitive(dravivoMetaPrimitive);
				dataRow.setValue(column, value);
			}
		}

		return dataTable;
	}

	private ObjectChangesInfo getGroupedMembers(IMetaObject metaObject,
			List<? extends IDravivoObjectMember<?>> changedMembers)
	{
		ObjectChangesInfo info = new ObjectChangesInfo();
		for (IDravivoObjectMember<?> member : changedMembers)
		{
			String memberName = member.getName();

			IMetaPrimitive dravivoMetaPrimitive = metaObject.getMetaPrimitive(memberName);
			if (dravivoMetaPrimitive != null)
			{
				// The binary contents of a file document are skipped
				if (!(IMetaPrimitive.PrimitiveType.Binary.equals(dravivoMetaPrimitive.getType())
						&& metaObject.isFileDocument() && "Contents"
								.equals(dravivoMetaPrimitive.getName())))
				{

					info.add(dravivoMetaPrimitive, member);
				}
			}
			else
			{
				IMetaAssociation dravivoMetaAssociationParent = metaObject.getMetaAssociationParent(memberName);
				if (dravivoMetaAssociationParent != null)
				{
					// These two parent associations are stored as columns of the owning table
					// rather than through association tables.
					if (memberName.equals("System.changedBy") ||
							memberName.equals("System.owner"))
					{
						info.addAssociationAsPrimitive(dravivoMetaAssociationParent, member);
					}
					else
					{
						info.add(dravivoMetaAssociationParent, member);
					}
				}
				else
				{
					throw new ConnectionBusRuntimeException("Object '" + metaObject.getName()
							+ "' doesn't have member '" + memberName + "'.");
				}
			}

		}
		return info;
	}

	/**
	 * Exactly one of metaAttribute or metaAssociation is set, depending on the constructor used.
	 * getUpdateDataTable tests metaAttribute for null to tell the two cases apart.
	 */
	class MemberInfoInstance
	{
		private IMetaPrimitive metaAttribute;
		private final IDravivoObjectMember<?> primitive;
		private IMetaAssociation metaAssociation;

		public MemberInfoInstance(IMetaPrimitive metaAttribute, IDravivoObjectMember<?> primitive)
		{
			this.metaAttribute = metaAttribute;
			this.primitive = primitive;

		}

		public MemberInfoInstance(IMetaAssociation metaAssociation, IDravivoObjectMember<?> primitive)
		{
			this.metaAssociation = metaAssociation;
			this.primitive = primitive;

		}

		public final IDravivoObjectMember<?> getPrimitive()
		{
			return primitive;
		}

		public final IMetaPrimitive getMetaAttribute()
		{
			return metaAttribute;
		}

		public final IMetaAssociation getMetaAssociation()
		{
			return metaAssociation;
		}

	}

	/**
	 * Both maps are created lazily on the first add; a getter returns null while its map has no
	 * entries.
	 */
	class ObjectChangesInfo
	{
		private MultiValueMap<IMetaObject, MemberInfoInstance> primitivesInfoOnMetaObject;
		private HashMap<IMetaAssociation, IDravivoObjectMember<?>> associationsOnMetaAssociation;

		public ObjectChangesInfo()
		{

		}

		public void add(IMetaPrimitive metaAttribute, IDravivoObjectMember<?> primitive)
		{
			if (primitivesInfoOnMetaObject == null)
			{
				primitivesInfoOnMetaObject = new MultiValueMap<IMetaObject, MemberInfoInstance>();
			}

			MemberInfoInstance memberInfoInstance = new MemberInfoInstance(metaAttribute, primitive);

			// Keying by the primitive's parent groups members by declaring meta object, giving one
			// update table per group.
			primitivesInfoOnMetaObject.put(metaAttribute.getParent(), memberInfoInstance);
		}

		public void addAssociationAsPrimitive(IMetaAssociation metaAssociation, IDravivoObjectMember<?> primitive)
		{
			if (primitivesInfoOnMetaObject == null)
			{
				primitivesInfoOnMetaObject = new MultiValueMap<IMetaObject, MemberInfoInstance>();
			}

			MemberInfoInstance memberInfoInstance = new MemberInfoInstance(metaAssociation, primitive);

			primitivesInfoOnMetaObject.put(metaAssociation.getParent(), memberInfoInstance);

		}

		public void add(IMetaAssociation metaAssociation, IDravivoObjectMember<?> primitive)
		{
			if (associationsOnMetaAssociation == null)
			{
				associationsOnMetaAssociation = new HashMap<IMetaAssociation, IDravivoObjectMember<?>>();
			}
			// A second member for the same association replaces the first, so only the last one is
			// stored.
			associationsOnMetaAssociation.put(metaAssociation, primitive);
		}

		public Set<Entry<IMetaObject, Object>> getPrimitivesEntrySet()
		{
			if (primitivesInfoOnMetaObject == null)
			{
				// Callers test for null rather than for an empty set.
				return null;
			}
			return primitivesInfoOnMetaObject.entrySet();
		}

		public Set<Entry<IMetaAssociation, IDravivoObjectMember<?>>> getAssociationsEntrySet()
		{
			if (associationsOnMetaAssociation == null)
			{
				return null;
			}
			return associationsOnMetaAssociation.entrySet();
		}

	}
}

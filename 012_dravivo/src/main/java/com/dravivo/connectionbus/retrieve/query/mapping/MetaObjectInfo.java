/*
 * Wraps one FROM element of a query and derives, on demand, its persistable meta object, its
 * mapped table name and the name under which its columns are addressed, caching each once
 * computed. The meta object is looked up from the last element of the FROM location, and the table
 * name is then mapped from it. The mapped object name is either the location's alias or that table
 * name. The id and member location builders combine these into DSSelectorLocation objects that
 * carry both the mapped path and the column name.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.ICore;

public class MetaObjectInfo {
	private FromLocation fromLocation;
	private FromClauseElement fromClauseElement;
	private String tableName;
	private IMetaObject metaObject;
	private String mappedObjectName;
	private final Mapper mapper;
	private boolean isUsedForAttributes;
	
	private final ICore core;
	
	/**
	 * The element is stored both as the general FROM element and as its FromLocation, so
	 * getFromLocation needs no cast later.
	 */
	public MetaObjectInfo(ICore core, Mapper mapper, FromLocation fromClauseElement) {
		this.core = core;
		this.mapper = mapper;
		this.fromClauseElement = fromClauseElement;
		this.fromLocation = fromClauseElement;
	}
	
	/**
	 * Only the general element is stored here, so getFromLocation derives the FromLocation lazily,
	 * and only when this element is one.
	 */
	public MetaObjectInfo(ICore core, Mapper mapper, FromClauseElement fromClauseElement) {
		this.core = core;
		this.mapper = mapper;
		this.fromClauseElement = fromClauseElement;
	}
	
	public MetaObjectInfo(ICore core, Mapper mapper, String fromLocationString) {
		this(core, mapper, new FromLocation(fromLocationString));
	}

	public FromLocation getFromLocation() {
		if(fromLocation == null && fromClauseElement instanceof FromLocation) {
			fromLocation = (FromLocation)fromClauseElement;
		}
		
		return fromLocation;
	}
	
	/**
	 * A null mapping result is not cached, so the mapper is asked again on each call until it
	 * returns a value.
	 */
	public String getTableName() {
		String result = this.tableName;
		if (result == null) {
			IMetaObject metaObj = getMetaObject();
			result = mapper.getTableName(metaObj);
			this.tableName = result;
		}
		return result;
	}
	
	public DSSelectorLocation getIdLocation() {
		return getIdLocation(true);
	}
	
	/**
	 * Returns a location targeting the member 'id'
	 * @param inputTableHasDirectIdField If true use this location after 'Source'
	 * 	the related table has the directly attribute 'id'
	 */
	public DSSelectorLocation getIdLocation(boolean inputTableHasDirectIdField) {
		// An 'id' location is a 'foreign key' location if we are referring to
		//	attributes not belonging to the own table
		return getIdLocation(inputTableHasDirectIdField, !inputTableHasDirectIdField);
	}
	
	/**
	 * Returns a location targeting the member 'id'
	 * @param inputTableHasDirectIdField If true use this location after 'Source'
	 * 	the related table has the directly attribute 'id'
	 */
	public DSSelectorLocation getIdLocation(boolean inputTableHasDirectIdField, boolean isForeignKeyLoc) {
		// The id location always includes the table name and is flagged as a primary key, whatever
		// the flags passed in.
		DSSelectorLocation result = getLocation("id", true, inputTableHasDirectIdField);
		if (isForeignKeyLoc) {
			result.setForeignKey(true);
		}
		// WHEN THE DYNAMIC SELECTOR IS USED, THE FOLLOWING INFO IS REQUIRED
		result.setPrimitiveType(ConnectionBusConstants.ID_TYPE);
		// Primitive type and full access are set on every id location, foreign key or not.
		result.setAccessToAll();
		
		return result;
	}

	public DSSelectorLocation getSubmetaobjectNameLocation() {
		// Uses the mapper's sub meta object name column directly, without a table prefix, and does
		// not mark it as a primary key.
		return getLocationForMappedName("submetaobjectname", mapper.getMappedSubMetaObjectNameColumnName(), false, false);
	}

	public DSSelectorLocation getLocation(String fieldName, boolean includeTableName, boolean primaryKey) {
		return getLocationForMappedName(fieldName, mapper.getColumnName(getMetaObject().getName(), fieldName), includeTableName, primaryKey);
	}
	
	private DSSelectorLocation getLocationForMappedName(String fieldName, String mappedName, boolean includeTableName, boolean primaryKey) {
		// The selector path and the column name are built independently. For example, with mapped
		// object name "c1", mapped name "cname", table "customer" and field "name", the path is
		// "c1.cname" and the column is "customer.name" when includeTableName is true.
		DSSelectorLocation result = new DSSelectorLocation(getMappedObjectName() + '.' + mappedName);
		StringBuilder name = new StringBuilder();
		if(includeTableName) {
			name.append(getTableName());
			name.append('.');
		}
		name.append(fieldName);
		result.setColumnName(name.toString());
		result.setPrimaryKey(primaryKey);
		result.setMetaObjectName(getMetaObject().getName());
		
		return result;
	}
	

	public IMetaObject getMetaObject() {
		IMetaObject result = this.metaObject;
		if (result == null) {
			// Only the last element of the FROM path picks the meta object; the earlier elements
			// are used only in the error message.
			String objectName = getFromLocation().getLastElement();
			try {
				result = DomainModelUtil.getPersistableMetaObject(core, objectName);
			} catch (CoreRuntimeException e) {
				StringBuilder msg = new StringBuilder();
				msg.append(e.getMessage());
				FromLocation fromLoc = getFromLocation();
				// For a path of parts Order and Customer, the message ends with ". The meta object
				// is based on the last part of the following path: 'Order / Customer'"; a
				// single-part path adds nothing.
				if (fromLoc.size() > 1) {
					msg.append(". The meta object is based on the last part of the following path: '");
					boolean first = true;
					for (String part : fromLoc) {
						if (first) {
							first = false;
						} else {
							msg.append(" / ");
						}
						msg.append(part);
					}
					msg.append('\'');
				}
				throw new ConnectionBusRuntimeException(msg.toString(), e);
			}
			this.metaObject = result;
		}
		return result;
	}
	
	public String getMappedObjectName() {
		String result = this.mappedObjectName;
		if(result == null) {
			FromLocation fromLoc = getFromLocation();
			// An alias replaces the table name whenever the FROM location has a distinct unique
			// name, so the same table can appear more than once in a query under different names.
			if (mustUseAlias(fromLoc)) {
				result = fromLoc.getAlias();
			} else {
				result = getTableName();
			}
			this.mappedObjectName = result;
		}
		return result;
	}
	
	public static boolean mustUseAlias(Location fromLoc) {
		String lastElemName = fromLoc.getLastElement();
		// For example, a last element "Customer" with unique name "Customer" keeps the table name,
		// while a unique name "c1" forces the alias.
		return ! fromLoc.getUniqueName().equals(lastElemName);
	}

	public FromClauseElement getFromClauseElement() {
		return fromClauseElement;
	}

	public void setFromClauseElement(FromClauseElement fromClauseElement) {
		this.fromClauseElement = fromClauseElement;
	}
	
	public boolean isUsedForAttributes() {
		return isUsedForAttributes;
	}

	public void setUsedForAttributes() {
		this.isUsedForAttributes = true;
	}
}

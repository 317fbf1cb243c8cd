package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.mapping.MetaColumn;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import java.util.Map;

/**
 * Creates column definitions for one from location and meta object, caching plain columns in the
 * store so repeated requests share or clone them.
 */
public class ColumnCreator {

	private final IQueryMapperStore queryMapperStore;
	private final Mapper mapper;
	private final FromLocation fromLocation;
	private final IMetaObject metaObject;

	/**
	 * Creates a location creator from a from location and the (static) meta object.
	 *
	 * @param queryMapperStore		The current query mapper store.
	 * @param fromLocation	The from location.
	 * @param metaObject	The (static) meta object.
	 */
	public ColumnCreator(IQueryMapperStore queryMapperStore, FromLocation fromLocation, IMetaObject metaObject) {
		this.fromLocation		= fromLocation;
		this.metaObject			= metaObject;
		this.queryMapperStore	= queryMapperStore;
		this.mapper				= queryMapperStore.getMapper();
	}

	/**
	 * Creates an location definition.
	 *
	 * @param store			The query mapper store.
	 * @param column		The column to create the definition for.
	 * @return				The column definition, reused from the store when already present.
	 */
	public ColumnDefinition create(IQueryMapperStore store, MetaColumn column, boolean createNewItem) {
		ColumnDefinition definition = null;

		Map<String, ColumnDefinition> columnDefinitionCollection = store.getColumnDefinitionCollection();
		// One cached definition per from location and column, e.g. "t1:price".
		String key = fromLocation.getUniqueName() + ':' + column.getName();
		definition = columnDefinitionCollection.get(key);
		if ( definition != null ) {
			// A shared definition is returned as is; its column only gets an alias if it has none
			// yet, formed as "<from unique name>.<column>", e.g. "t1.price".
			if ( createNewItem ) {
				// We need to add an alias to make sure the column can be retrieved correctly in the result set, as
				// various groups can use the same column.
				SelectColumn selectColumn = definition.getLocation();
				String alias = selectColumn.getAlias();
				if ( alias == null || alias.equals("") ) {
					String currentColumnName = mapper.getColumnName(column);
					selectColumn.setAlias( fromLocation.getUniqueName() + '.' + currentColumnName );
				}
			} else {
				// We already had a definition, clone this definition
				definition = definition.clone();
				definition.setLocation( definition.getLocation().clone() );
			}
		} else {
			String tableName;
			String mappedTableName;
			String mappedColumnName;

			JoinClauseElement joinDefinition = null;

			// The meta primitive can either be an own member, or a member that is defined on another meta object (a real
			// meta object. This is the case for sub meta objects, who have a foreign key to their parent (real meta object))
		    // determine the parent
			IMetaObject parent = column.getParent();
			tableName = mapper.getTableName(parent);

			boolean requireJoin;
			// A column of the object's own table needs no join; the alias is used when the from
			// location is aliased.
			if ( metaObject.equals(parent)) {
				// A join is not required!
				requireJoin = false;
				if ( mustUseAlias(fromLocation) ) {
					mappedTableName = fromLocation.getAlias();
				} else {
					mappedTableName = tableName;
				}
			} else {
				// For this, a separate UDUC might already be made
				IMetaObject obj = metaObject;
				requireJoin = true;
				MetaObjectInfo metaObjectInfo = new MetaObjectInfo( store.getCore(), mapper, fromLocation);
				String associatedMetaObjectName = metaObjectInfo.getMappedObjectName();

				// A column defined on another object is reached through a dependent join and
				// referenced by that join's unique name.
				joinDefinition = store.getDependentJoinCollection().createMappedJoin(obj, parent, associatedMetaObjectName);
				mappedTableName = joinDefinition.getFromLocation().getUniqueName();
			}

			mappedColumnName = mapper.getColumnName(column);

			DSSelectorLocation location;
			if ( createNewItem ) {
				// CREATE AN ALIAS FOR THE CURRENT COLUMN
				StringBuilder aliasBuilder = new StringBuilder();
				aliasBuilder.append("c");
				aliasBuilder.append( store.getNewUniqueId() );
				aliasBuilder.append( fromLocation.getUniqueName() );
				aliasBuilder.append( '_' );
				aliasBuilder.append( mappedColumnName );

				String alias = mapper.getDatabaseName( aliasBuilder.toString() );
				location = new DSSelectorLocation(mappedTableName + "." + mappedColumnName, alias);
			} else {
				location = new DSSelectorLocation(mappedTableName + "." + mappedColumnName);
			}

			location.setColumnName(column.getName());

			SelectColumnInfo info = null;
			if ( column.getMetaPrimitive() != null ) {
				info = new SelectColumnInfo(column.getMetaPrimitive());
			} else if ( column.getMetaAssociation() != null ) {
				info = new SelectColumnInfo(column.getMetaAssociation());
			}

			// Security info is only attached when the column has a primitive or an association.
			if ( info != null ) {
				info.setFromAlias(mappedTableName);
				info.setMetaobject(metaObject);
				location.setSecurityColumnNames(info);
			}

			if ( requireJoin ) {
				definition = new ColumnDefinition(location, joinDefinition, mappedTableName);
			} else {
				definition = new ColumnDefinition(location, joinDefinition);
			}

			definition.setQueryMapperStore(store);
			// The meta primitive set below still reaches the cached definition, because the
			// location is the same object.
			columnDefinitionCollection.put(key, definition);

			if (column.getMetaPrimitive() != null) {
				location.setMetaPrimitive(column.getMetaPrimitive());
			}
		}

		return definition;
	}

	/**
	 * Creates an column definition for an association.
	 *
	 * @param association		The association to create the column definition for.
	 * @return					The column definition for the association.
	 */
	public ColumnDefinition create(IMetaAssociation association, boolean createNewItem) {
		// Create an association mapper to determine the column names of the association table
		AssociationMapper mapper = new AssociationMapper(queryMapperStore.getCore(), this.mapper, association, metaObject, createNewItem);

		// Join the association table under a unique alias
		JoinClauseElement assocClauseElem = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
		String mappedTableName = this.mapper.getTableName(association);
		// Each call joins the association table again under a fresh alias ("c" + new id +
		// association name); these definitions are never cached.
		String uniqueName = queryMapperStore.getMapper().getDatabaseName("c" + queryMapperStore.getNewUniqueId() + association.getName());
		FromLocation fromLocation = new FromLocation(mappedTableName, uniqueName);
		assocClauseElem.setFromLocation(fromLocation);
		WhereClause whereClause = new WhereClause();
		assocClauseElem.setWhereClause(whereClause);
		WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
		whereClause.addItem(whereTerm);

		String associationParentName = mapper.getParentColumnName();
		DSSelectorLocation assocTableParent = new DSSelectorLocation(uniqueName + '.' + associationParentName);

		String tableToUse;
		if ( mustUseAlias(this.fromLocation) ) {
			tableToUse = this.fromLocation.getAlias();
		} else {
			tableToUse = this.mapper.getTableName(metaObject);
		}

		// Get the id column of 'our' part of the association table
		String currentTableIdColumnName = this.mapper.getColumnName(metaObject.getName(), "id");
		DSSelectorLocation currentTableIdColumn = new DSSelectorLocation(tableToUse + '.' + currentTableIdColumnName);

		// The id column of the current table is registered with the query, as is done for every
		// join on an id column.
		queryMapperStore.addIdReference(currentTableIdColumn); // register ID columns with query!

		whereTerm.setLeftElementField(assocTableParent);
		whereTerm.setRightElementField(currentTableIdColumn);

		String associationMappedTableName = mapper.getChildColumnName();
		DSSelectorLocation assocTableChild = new DSSelectorLocation(uniqueName + "." + associationMappedTableName);
		SelectColumnInfo info = new SelectColumnInfo(association);

		info.setFromAlias(uniqueName);
		info.setSourceAlias(tableToUse);
		info.setMetaobject(metaObject);
		// The parent alias is only recorded when this object is the association's parent.
		if ( association.getParent().equals(metaObject) ) { // objectpool - specific
			info.setAssociationParentAlias(tableToUse);
		}
		assocTableChild.setSecurityColumnNames(info);
		fromLocation.setSecurityColumnNames(info);

		ColumnDefinition definition = new ColumnDefinition(assocTableChild, assocClauseElem, tableToUse);
		definition.setAssociation(association);
		definition.setAssociationChild(mapper.getChild());

		return definition;
	}

	/**
	 * Determines if an alias should be used referencing to the current from location.
	 *
	 * @param fromLocation			The from location for which to get the alias.
	 * @return						'true' - if an alias should be used, 'false' otherwise.
	 */
	private boolean mustUseAlias(FromLocation fromLocation) {
		// An alias is in use whenever the unique name differs from the location's last element.
		return !fromLocation.getUniqueName().equals( fromLocation.getLastElement() );
	}
}

/*
 * Turns a selector location from an OQL query into a ColumnDefinition that points at a concrete
 * table alias and column. handleQueryWhereTermLocation first tries to reuse a select column with
 * the same unique name from the given store or its parent stores. Otherwise mapSelectorLocation
 * picks the from location by path length, adding a join to the original query when the path is
 * three or more elements long. createColumnDefinition then picks the column kind from the last
 * path element. The store's from-location map and the original query's join clause are shared
 * state, and creating a join changes both.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.MetaColumn;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless static helpers; every piece of state lives in the IQueryMapperStore passed in.
 */
public class QueryColumnItemHandler {

	/**
	 * Returns null when mapSelectorLocation returns null, which happens for a one-element path
	 * whose main from location is named "?".
	 */
	public static ColumnDefinition handleQueryWhereTermLocation(IQueryMapperStore queryMapperStore, SelectorLocation location, JoinOperator.JoinOperatorType operatorType) {
		IQueryMapperStore currentQueryMapperStore = queryMapperStore;
		SelectColumn selectColumn = queryMapperStore.getSelectColumn(location.getUniqueName());
		if (selectColumn == null) {
			// The nearest ancestor that has a match wins; if none does, currentQueryMapperStore
			// ends at the root store but is not used on the mapping branch.
			while (currentQueryMapperStore.getParentQueryMapperStore() != null) {
				currentQueryMapperStore = currentQueryMapperStore.getParentQueryMapperStore();
				selectColumn = currentQueryMapperStore.getSelectColumn(location.getUniqueName());
				if (selectColumn != null)
					break;
			}
		}
		ColumnDefinition columnDefinition; 
		// A unique name equal to "id" in any case is never served from a select column, so it goes
		// through mapSelectorLocation and the id handling there.
		if (selectColumn != null && !"id".equalsIgnoreCase(location.getUniqueName())) {
			// The select column is reused only when it is a DSSelectorLocation or an aggregate
			// over one; any other kind is replaced by a new DSSelectorLocation built from this
			// location's name and alias, keeping its security column names.
			if (selectColumn instanceof DSSelectorLocation ||
					(selectColumn instanceof AggregateExpr &&
					((AggregateExpr)selectColumn).getExpr() instanceof DSSelectorLocation)) {
				columnDefinition = new ColumnDefinition(selectColumn, null);				
			}
			else {
				selectColumn = new DSSelectorLocation(location.getName(), location.getAlias());
				((SelectorLocation)selectColumn).setSecurityColumnNames(location.getSecurityColumnNames());
				columnDefinition = new ColumnDefinition(selectColumn, null);				
			}
			// This is the store where the column was found, which may be an ancestor rather than
			// the one passed in.
			columnDefinition.setQueryMapperStore(currentQueryMapperStore);
		} else {
			columnDefinition =  mapSelectorLocation(queryMapperStore, location, operatorType);
		}

		// The location's own operator type overrides the one on the resolved column's location.
		if (columnDefinition != null && location.getOperatorType() != null) {
			columnDefinition.getLocation().setOperatorType(location.getOperatorType());
		}
		return columnDefinition;
	}
	
	/**
	 * Instances of {@link SelectorLocation} which represent some kind of attribute
	 * can actually also represent an associated foreign object. For example, say,
	 * <code>SELECT person/name</code>. If person is an association, then you want
	 * to select its name. But it can also be that person is an attribute. The
	 * parser does not probably know in advance and that's why it will pass
	 * <code>SELECT person/name</code> into a {@link SelectorLocation}. As the
	 * table of the main foreign object is already in the from clause, you don't
	 * have to do something special. But if you will write <code>SELECT
	 * mou.person/id</code>, then this implies that <code>id</code> is a part of
	 * an association. Then, <code>person</code> doesn't seem to be an attribute
	 * and you will need to add <code>person</code> as an join-element to the
	 * <code>FROM</code>-clause of the query.
	 */
	private static ColumnDefinition mapSelectorLocation(IQueryMapperStore queryMapperStore, SelectorLocation location, JoinOperator.JoinOperatorType operatorType) {
		IQueryMapperStore currentQueryMapperStore = queryMapperStore;
		FromLocation fromLocation = null;
		MetaObjectInfo metaObjectInfo = null;
		String lastElement;
		boolean joinsAdded = false;
		// Taken from the starting store; only the two-element case searches parent stores.
		Map<String, MetaObjectInfo> originalQueryFromLocations = currentQueryMapperStore.getOriginalQueryFromLocations();
		
		// Cases by path length, e.g. "name" is 1, "person/name" is 2, "mou/person/name" is 3 or
		// more.
		switch (location.size()) {
		case 1:
			fromLocation = (FromLocation) currentQueryMapperStore.getMainFromClauseElement();
			metaObjectInfo = originalQueryFromLocations.get(fromLocation.getUniqueName());
			// The lookup above has already run, but nothing is built for this location.
			if (fromLocation.getName().equals("?")) {
				return null;
			}
			break;
		case 2:
			// The first element is treated as an object name or alias of a from location, looked
			// up in this store and then in each parent store in turn.
			String objectName = location.getFirstElement();
			metaObjectInfo = originalQueryFromLocations.get(objectName);
			if (metaObjectInfo == null) {
				while (currentQueryMapperStore.getParentQueryMapperStore() != null) {
					currentQueryMapperStore = currentQueryMapperStore.getParentQueryMapperStore();
					metaObjectInfo = currentQueryMapperStore.getOriginalQueryFromLocations().get(objectName);
					if (metaObjectInfo != null) {
						break;
					}
				}
				
				if (metaObjectInfo == null) {
					throw new ConnectionBusRuntimeException("Object name '" + objectName + "' doesn't refer to a valid from location.");
				}
			}
			
			// The store that held the object name is kept, so the column is created against it.
			fromLocation = metaObjectInfo.getFromLocation();
			break;
		default:
			// The join path is everything before the separator that precedes the last element,
			// e.g. "a/b/c": lastIndexOf("c") is 4, minus 1 gives 3, so joinPath is "a/b".
			int indexOfLastElement = StringUtils.lastIndexOf(location.getName(), location.getLastElement()) - 1;
			String joinPath = location.getName().substring(0, indexOfLastElement);
			fromLocation = getExistingOrCreateJoinLocation(currentQueryMapperStore, operatorType, joinPath);
			metaObjectInfo = originalQueryFromLocations.get(fromLocation.getUniqueName());
			// Set for every path of three or more elements, whether the join was found or newly
			// created.
			joinsAdded = true;
		}
		
		if (fromLocation == null) {
			throw new ConnectionBusRuntimeException("Error on finding meta object of location " + location.getName());
		}
		
		lastElement = location.getLastElement();
		// The last path element decides the column kind, with the store from the two-element
		// search if one was made, otherwise the starting store.
		ColumnDefinition columnDefinition = createColumnDefinition(currentQueryMapperStore, metaObjectInfo, fromLocation, lastElement);
		columnDefinition.setJoinsAdded(joinsAdded);
		return columnDefinition;
	}

	/**
	 * Prefers an existing join. When the match covers only a prefix of the path, the rest is
	 * rebased on the match's alias and resolved again, e.g. existing join "a/b" with alias "j1b"
	 * and joinPath "a/b/c" gives "j1b" + "/c" = "j1b/c".
	 */
	private static FromLocation getExistingOrCreateJoinLocation(IQueryMapperStore queryMapperStore, JoinOperator.JoinOperatorType operatorType, String joinPath) {
		FromLocation fromLocation = getExistingJoinLocation(queryMapperStore, joinPath);
		if (fromLocation == null) {
			fromLocation = createNewUnmappedJoinClause(queryMapperStore, queryMapperStore.getOriginalQuery(), joinPath, operatorType);
		}
		// We should make sure that no partial join paths already exist
		// E.g. 'mou_ou*mou_o0Q0' after creating the FromLocation of 'mou_ou'
		// Otherwise, these may end up in the query!
		else if (joinPath.length() > fromLocation.getName().length()) {
			String nonExistingPartialJoinPath = fromLocation.getAlias() + joinPath.substring(fromLocation.getName().length());
			fromLocation = getExistingOrCreateJoinLocation(queryMapperStore, operatorType, nonExistingPartialJoinPath);
		}
		return fromLocation;
	}

	/**
	 * Order matters: "id" in any case comes first, then primitive attributes, then the exact names
	 * System.owner and System.changedBy, then "submetaobjectname" in any case, and everything else
	 * is taken as an association.
	 */
	private static ColumnDefinition createColumnDefinition(IQueryMapperStore queryMapperStore, MetaObjectInfo metaObjectInfo, FromLocation fromLocation, String attributeName) {
		if (attributeName.equalsIgnoreCase("id")) {
			return QueryColumnItemHandler.createIDColumnDefinition(queryMapperStore, metaObjectInfo);
		}
		else {
			IMetaObject metaObject = metaObjectInfo.getMetaObject();
			IMetaPrimitive metaPrimitive = metaObject.getMetaPrimitive(attributeName);
			ColumnCreator columnCreator = new ColumnCreator(queryMapperStore, fromLocation, metaObject);
			if (metaPrimitive != null) {
				// Primitive, system and submetaobjectname columns mark the object info as used for
				// attributes; id and association columns do not.
				metaObjectInfo.setUsedForAttributes();
				return columnCreator.create(queryMapperStore, new MetaColumn(metaPrimitive), false);
			}
			else if (attributeName.equals("System.owner") || attributeName.equals("System.changedBy")) {
				return createSystemAssociationColumnDefinition(queryMapperStore, metaObjectInfo, attributeName, columnCreator);
			}
			else if (attributeName.equalsIgnoreCase("submetaobjectname")) {
				return createSubmetaobjectNameColumnDefinition(queryMapperStore, metaObjectInfo, attributeName, columnCreator);
			}
			else {
				return createAssociationColumnDefinition(metaObject, attributeName, columnCreator, fromLocation);
			}
		}
	}

	private static ColumnDefinition createIDColumnDefinition(IQueryMapperStore queryMapperStore, MetaObjectInfo metaObjectInfo) {
		// The object info's own id location is reused, given security column names for the mapped
		// object name, and registered as an id reference in the store.
		DSSelectorLocation idLocation = metaObjectInfo.getIdLocation();		
		SelectColumnInfo selectColumnInfo = new SelectColumnInfo(metaObjectInfo.getMetaObject());
		selectColumnInfo.setFromAlias(metaObjectInfo.getMappedObjectName());
		idLocation.setSecurityColumnNames(selectColumnInfo);
		queryMapperStore.addIdReference(idLocation);
		ColumnDefinition columnDefinition = new ColumnDefinition(idLocation, null);
		columnDefinition.setIDLocation(true);
		return columnDefinition;
	}
	
	private static ColumnDefinition createSystemAssociationColumnDefinition(IQueryMapperStore queryMapperStore, MetaObjectInfo metaObjectInfo, String attributeName, ColumnCreator columnCreator) {
		metaObjectInfo.setUsedForAttributes();
		IMetaObject metaObject = metaObjectInfo.getMetaObject();
		// The system association is looked up on the topmost super object of the inheritance
		// chain.
		while (metaObject.getSuperObject() != null) {
			metaObject = metaObject.getSuperObject();
		}
		IMetaAssociation metaAssociationParent = metaObject.getMetaAssociationParent(attributeName);
		ColumnDefinition columnDefinition = columnCreator.create(queryMapperStore, new MetaColumn(metaAssociationParent), true);
		columnDefinition.setIDLocation(true);
		return columnDefinition;
	}

	private static ColumnDefinition createSubmetaobjectNameColumnDefinition(IQueryMapperStore queryMapperStore, MetaObjectInfo metaObjectInfo, String attributeName, ColumnCreator columnCreator) {
		metaObjectInfo.setUsedForAttributes();
		IMetaObject metaObject = metaObjectInfo.getMetaObject();
		// Only an object without subobjects is replaced by its topmost super object; an object
		// that has subobjects keeps itself.
		if (metaObject.getSubObjects().size() == 0) {
			while (metaObject.getSuperObject() != null) {
				metaObject = metaObject.getSuperObject();
			}
		}
		ColumnDefinition columnDefinition = columnCreator.create(queryMapperStore, new MetaColumn(metaObject, attributeName), false);
		((SelectorLocation)columnDefinition.getLocation()).setAccessToAll();
		return columnDefinition;
	}

	private static ColumnDefinition createAssociationColumnDefinition(IMetaObject metaObject, String attributeName, ColumnCreator columnCreator, FromLocation fromLocation) {
		String associationName = attributeName;
		boolean fromChild;
		// A leading "@" marks the association as seen from the child, e.g. "@person" looks up
		// "person" with fromChild true; the error message still shows the name with "@".
		if (fromChild = attributeName.startsWith("@")) {
			associationName = attributeName.substring(1); 
		}
		IMetaAssociation metaAssociation = DomainModelUtil.getMetaAssociation(metaObject, associationName);
		if (metaAssociation == null) {
			throw new ConnectionBusRuntimeException("Entity '" + metaObject.getName() + "' doesn't contain association '" + attributeName + "'. Entity is used in path '" + fromLocation.getName() + "'.");
		}
		ColumnDefinition columnDefinition = columnCreator.create(metaAssociation, fromChild);
		columnDefinition.setIDLocation(true);
		return columnDefinition;
	}
	
	/*
	 * Creates a new unmapped join clause
	 */
	private static FromLocation createNewUnmappedJoinClause(IQueryMapperStore queryMapperStore, SelectQuery query, String joinPath, JoinOperator.JoinOperatorType joinOperatorType) {
		// The new join uses the caller's operator type and is appended to the original query, so
		// it ends up in the generated query.
		JoinClauseElement jce = new JoinClauseElement(joinOperatorType);
		FromLocation fromLocation = new FromLocation(joinPath);
		StringBuilder sb = new StringBuilder();
		// The alias is "j" + a new unique id + the path's last element, e.g. id 7 and path
		// "mou/person" give "j7person", then passed through the mapper's getDatabaseName.
		sb.append('j');
		sb.append(queryMapperStore.getNewUniqueId());
		sb.append(fromLocation.getLastElement());
		String alias = queryMapperStore.getMapper().getDatabaseName(sb.toString());
		fromLocation.setAlias(alias);
		jce.setFromLocation(fromLocation);
		// Registering the join here lets later lookups by unique name in the store find it.
		queryMapperStore.putOriginalQueryFromLocation(fromLocation.getUniqueName(), fromLocation);
		query.addJoin(jce);
		return fromLocation;
	}

	private static FromLocation getExistingJoinLocation(IQueryMapperStore queryMapperStore, String joinPath) {
		final JoinClause joinClause = queryMapperStore.getOriginalQuery().getJoin();
		FromLocation fromLocation = null;
		if (joinClause != null && joinClause.size() > 0) {
			// The first matching element in join order wins.
			for (JoinClauseElement e : joinClause.getElements()) {
				FromLocation enumeratedFromLocation = e.getFromLocation();
				// A join matches when its name contains the path anywhere, or when it is a
				// whole-element prefix of the path and has no where clause; elements with a null
				// name are skipped.
				if (enumeratedFromLocation.getName() != null && 
						(enumeratedFromLocation.getName().contains(joinPath) || doesPartOfJoinPathExist(e, joinPath))) {
					fromLocation = enumeratedFromLocation;
					break;
				}
			}
		}
		return fromLocation;
	}

	private static boolean doesPartOfJoinPathExist(JoinClauseElement e, String joinPath) {
		// The appended "/" keeps "a/b" from matching "a/bc" while still matching "a/b/c".
		return (joinPath + "/").startsWith(e.getFromLocation().getName() + "/") && e.getWhereClause() == null;
	}
}

/*
 * Rewrites the FROM and JOIN locations of a domain-model query into table-level joins. FROM
 * entities are renamed to their mapped tables. Each join path is split into hops of source entity,
 * association reference and destination entity. Each hop can add an association-table join and a
 * destination-table join, both built through the store's Mapper and AssociationMapper. Every
 * produced join goes through addJoinElement, which fills newJoinClause and a map of security
 * column infos keyed by destination alias. Callers run mapQueryFromLocations and then read
 * getJoinClause and getLocationSelectColumnInfo.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.core.component.ICore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class QueryFromLocationsMapper {

	/**
	 * Shared source of the original query, the Mapper, unique alias ids, id-reference registration
	 * and dependent join elements.
	 */
	private final IQueryMapperStore queryMapperStore;

	/**
	 * The rewritten join clause, created lazily by the first addJoinElement call; it stays null if
	 * no join was produced.
	 */
	private JoinClause newJoinClause;

	/**
	 * Security SelectColumnInfo per join location, keyed by that info's destination alias; it
	 * stays null until a join carrying security column names is added.
	 */
	private Map<String, SelectColumnInfo> locationSelectColumnInfos;

	private final ICore core;

	public QueryFromLocationsMapper(IQueryMapperStore queryMapperStore) {
		this.queryMapperStore = queryMapperStore;
		this.core = queryMapperStore.getCore();
	}

	/**
	 * FROM locations are mapped first, so their table names and dependent-join registrations exist
	 * before any join path is expanded.
	 */
	public void mapQueryFromLocations() {
		mapFromClauseLocations();
		mapJoinClauseLocations();
	}

	private void mapFromClauseLocations() {
		FromClause fromClause = queryMapperStore.getOriginalQuery().getFrom();
		if (fromClause != null) {
			Mapper mapper = queryMapperStore.getMapper();
			for (FromClauseElement fromClauseElement : fromClause.getElements()) {
				if (fromClauseElement instanceof Location)
					mapFromClauseLocation(mapper, (Location) fromClauseElement);
			}
		}
	}

	/**
	 * Only single-element FROM locations are accepted. The entity name is replaced in place by its
	 * mapped table name, and the location's unique name is then registered as a dependent-join
	 * key.
	 */
	private void mapFromClauseLocation(Mapper mapper, Location fromLocation) {
		if (fromLocation.size() > 1)
			throw new ConnectionBusRuntimeException("From clauses don't support long paths.");

		final IMetaObject metaObject = DomainModelUtil.getPersistableMetaObject(core, fromLocation.getName());
		final String mappedTableName = mapper.getTableName(metaObject);

		fromLocation.setName(mappedTableName);

		queryMapperStore.addDependentJoinElements(fromLocation.getUniqueName());
	}

	/**
	 * A query without a JOIN clause leaves newJoinClause untouched; each original element is
	 * expanded in its original order.
	 */
	private void mapJoinClauseLocations() {
		JoinClause joinClause = queryMapperStore.getOriginalQuery().getJoin();

		if (joinClause == null)
			return;

		for (JoinClauseElement joinClauseElement : joinClause.getElements()) {
			mapJoinElement(joinClauseElement);
		}
	}

	/**
	 * Carries state from one hop of a join path to the next. A non-null mapper means the next
	 * source id is that mapper's child column in the association table named here. A null mapper
	 * with a table name means the previous hop joined a real entity table under that alias.
	 */
	private class AssociationMappingHistory {

		AssociationMapper previousAssociationMapper;

		String previousAssociationTableName;
	}

	/**
	 * A single-element location is a plain entity join. Longer locations alternate
	 * entity/reference/entity, so a valid path has an odd count. For example, "A/R/B" has 3
	 * elements and one hop (0,1,2). "A/R/B/S/C" has 5 elements and hops at indexes 0 and 2, and
	 * the second hop is the last because 4 == 5 - 1.
	 */
	public void mapJoinElement(JoinClauseElement joinElement) {
		FromLocation fromLocation = joinElement.getFromLocation();
		int elementCount = fromLocation.size();

		if (elementCount < 1)
			throw new ConnectionBusRuntimeException("Unknown size of join element '" + joinElement.toString() + "'.");

		if (elementCount == 1) {
			mapSingleSizeJoinElement(joinElement, fromLocation);
		} else {
			// If elementCount is even then make it uneven
			if (elementCount % 2 == 0) {
				// Add the main entity at the start.
				String mainEntityName = queryMapperStore.getMainFromClauseElement().getUniqueName();
				// An even count such as "R/B" (2 elements) omits the starting entity. The main
				// FROM element's unique name is prefixed, giving "Main/R/B" with 3 elements, and
				// elementCount is recomputed from the altered location.
				fromLocation.setName(mainEntityName + "/" + fromLocation.getName());

				elementCount = fromLocation.size();
			}

			int locationNameStep = 2;
			int lastNameIndex = elementCount - 1;

			// One history per join element, so hop state never leaks between separate join paths.
			AssociationMappingHistory associationMappingHistory = new AssociationMappingHistory();
			for (int iLocationIndex = 0; iLocationIndex < fromLocation.size(); iLocationIndex += locationNameStep) {
				String sourceMetaObjectName = fromLocation.get(iLocationIndex);
				String referenceString = fromLocation.get(iLocationIndex + 1); // e.g. @Content.Translation
				String destinationMetaObjectName = fromLocation.get(iLocationIndex + 2);
				boolean isFirstHop = iLocationIndex == 0;
				boolean isLastHop = lastNameIndex == (iLocationIndex + 2);

				handleLocationStep(joinElement, fromLocation, associationMappingHistory, isFirstHop, isLastHop, sourceMetaObjectName, referenceString, destinationMetaObjectName);

				// The break stops the loop once the final destination is reached, even if the loop
				// condition would allow another step.
				if (isLastHop)
					break;
			}
		}

	}

	/**
	 * Builds a fresh location on the mapped table and keeps the user's alias, so later references
	 * to that alias still resolve. The original operator type and the original where clause object
	 * are reused. The new unique name is then registered as a dependent-join key.
	 */
	private void mapSingleSizeJoinElement(JoinClauseElement joinElement, FromLocation fromLocation) {
		IMetaObject metaObject = DomainModelUtil.getPersistableMetaObject(core, fromLocation.getName());
		String mappedTableName = queryMapperStore.getMapper().getTableName(metaObject);
		FromLocation newFromLocation = new FromLocation(mappedTableName);

		// The original location's info is flagged for attribute use because the entity table
		// itself is joined here.
		MetaObjectInfo originalMetaObjectInfo = queryMapperStore.getOriginalQueryFromLocations().get(fromLocation.getUniqueName());
		if (originalMetaObjectInfo != null)
			originalMetaObjectInfo.setUsedForAttributes();

		String oldAlias = fromLocation.getAlias();
		if (oldAlias != null)
			newFromLocation.setAlias(oldAlias);

		JoinClauseElement newJoinClauseElement = new JoinClauseElement(joinElement.getOperator().getType());
		newJoinClauseElement.setFromLocation(newFromLocation);

		if (joinElement.getWhereClause() != null) {
			newJoinClauseElement.setWhereClause(joinElement.getWhereClause());
		}

		addJoinElement(newJoinClauseElement);
		queryMapperStore.addDependentJoinElements(newFromLocation.getUniqueName());
	}

	/**
	 * Database view of a hop's source. The table name can be an alias, and useAlias records
	 * whether the user-given name was an alias rather than an entity name.
	 */
	private class EntityDbInfo {

		final IMetaObject sourceMetaObject;

		final String sourceTableName;

		final String sourceIdColumnName;

		final boolean useAlias;

		EntityDbInfo(IMetaObject sourceMetaObject, String sourceTableName, String sourceIdColumnName, boolean useAlias) {
			this.sourceMetaObject = sourceMetaObject;
			this.sourceTableName = sourceTableName;
			this.sourceIdColumnName = sourceIdColumnName;
			this.useAlias = useAlias;
		}
	}

	/**
	 * Handles one hop in three steps. It resolves the source table and id column, picks the
	 * association mapper and the alias to join through, and builds the security column info. It
	 * then adds an association-table join and, when needed, a join to the destination table
	 * itself. If no destination join is made, the association table becomes the next hop's source
	 * through the history.
	 */
	private void handleLocationStep(JoinClauseElement joinElement, FromLocation fromLocation, AssociationMappingHistory associationMappingHistory, boolean isFirstHop,
			boolean isLastHop, String sourceMetaObjectName, String referenceString, String destinationMetaObjectName) {
		// A leading "@" marks a reverse reference; "@X.Y" becomes association name "X.Y" with
		// isReverseReference true.
		boolean isReverseReference = referenceString.startsWith("@");
		String associationName = isReverseReference ? referenceString.substring(1) : referenceString;
		boolean usesSystemMember = "System.owner".equals(associationName) || "System.changedBy".equals(associationName);

		final EntityDbInfo sourceDbInfo = getSourceEntityDbInfo(sourceMetaObjectName, isFirstHop, associationMappingHistory, usesSystemMember);

		IMetaObject destinationMetaObject = DomainModelUtil.getPersistableMetaObject(core, destinationMetaObjectName);

		// The owner/changedBy associations are handled as system members, and the association is
		// looked up on the destination rather than the source. This applies for reverse
		// references, or when the forward destination fails the core.isSubClassOf check with
		// "System.User".
		boolean destinationIsSystemMember = usesSystemMember && (isReverseReference || !core.isSubClassOf("System.User", destinationMetaObject.getName()));

		final AssociationMapper associationMapper = getAssociationMapper(associationName, isReverseReference, destinationIsSystemMember, sourceDbInfo, destinationMetaObject);
		IMetaAssociation metaAssociation = associationMapper.getMetaAssociation();

		String associatedTableOrAlias = getOrCreateAssociatedTableAlias(isFirstHop, destinationIsSystemMember, sourceMetaObjectName, sourceDbInfo, metaAssociation);
		SelectColumnInfo sourceSelectColumnInfo = createSecurityColumnInfo(isFirstHop, sourceDbInfo, destinationMetaObject, metaAssociation, associatedTableOrAlias, associationMappingHistory);

		JoinClauseElement firstJoinElement = createFirstJoin(joinElement.getOperator().getType(), isFirstHop, destinationIsSystemMember, sourceDbInfo, associationMapper, associatedTableOrAlias, sourceSelectColumnInfo);

		// The destination table itself must be joined on the last hop or when the association doesn't lead to it directly
		boolean joinDestination = isLastHop;
		// The check uses equals, not isSubClassOf. A destination that is a subtype of the
		// association's parent or child is therefore joined explicitly instead of being reached
		// through the association table.
		if (destinationIsSystemMember || !(metaAssociation.getParent().equals(destinationMetaObject) || metaAssociation.getChild().equals(destinationMetaObject)))
			joinDestination = true;

		if (joinDestination) {
			JoinClauseElement secondJoinElement = createSecondJoin(joinElement, fromLocation, associationMappingHistory, isLastHop, destinationMetaObject, sourceDbInfo.sourceMetaObject,
					destinationIsSystemMember, associationMapper, sourceSelectColumnInfo, associatedTableOrAlias);

			// The first join is added before the second because the second join's condition refers
			// to the alias that the first join introduces.
			if (firstJoinElement != null) {
				addJoinElement(firstJoinElement);
			}
			addJoinElement(secondJoinElement);

			if (isLastHop) {
				// Joins registered as depending on this destination's location are added only
				// after the destination itself is joined. The store hands them out once, because
				// it removes them as it returns them.
				Iterable<JoinClauseElement> dependentJoinElements = queryMapperStore.getDependentJoinCollection().getAndRemoveDependentJoinElements(secondJoinElement.getFromLocation().getUniqueName());

				if (dependentJoinElements != null) {
					for (JoinClauseElement dependentJoinElement : dependentJoinElements) {

						// Dependent INNER joins take the path's operator type. Under an outer path
						// they then stay outer rather than filtering out rows.
						if (JoinOperator.JoinOperatorType.INNER.equals(dependentJoinElement.getOperator().getType()))
							dependentJoinElement.getOperator().setType(joinElement.getOperator().getType());

						addJoinElement(dependentJoinElement);
					}
				}
			}
		} else {
			if (firstJoinElement != null) {
				addJoinElement(firstJoinElement);
			}
			// The history is only set here. The next hop then reads its source id from this
			// association's child column in the aliased association table.
			associationMappingHistory.previousAssociationMapper = associationMapper;
			associationMappingHistory.previousAssociationTableName = associatedTableOrAlias;
		}
	}

	private EntityDbInfo getSourceEntityDbInfo(String sourceMetaObjectName, boolean isFirstHop, AssociationMappingHistory associationMappingHistory, boolean usesSystemMember) {
		if (isFirstHop)
			return getSourceEntityDbInfoForFirstStep(sourceMetaObjectName, usesSystemMember);
		else
			return getSourceEntityDbInfoForNextSteps(sourceMetaObjectName, associationMappingHistory);
	}

	/**
	 * The name is looked up first among the original query's FROM locations, then among join
	 * parts. A name found there whose last path element differs, such as an alias, sets useAlias.
	 * The alias is then used as the table name, while the meta object comes from the real entity
	 * at the end of the path.
	 */
	private EntityDbInfo getSourceEntityDbInfoForFirstStep(String sourceMetaObjectName, boolean usesSystemMember) {
		MetaObjectInfo metaObjectInfo = queryMapperStore.getOriginalQueryFromLocations().get(sourceMetaObjectName);
		if (metaObjectInfo == null) {
			metaObjectInfo = queryMapperStore.getJoinPartFromLocation(sourceMetaObjectName);
		}

		String lastSourceLocationName; // Used to find the correct meta object for some kind of aliased metaobjects
		if (metaObjectInfo != null && metaObjectInfo.getFromLocation() == null) {
			// An info without a FromLocation can only be joined to as a sub query, and such
			// sources are rejected here.
			throw new ConnectionBusRuntimeException("Query with sub query cannot contain join elements.");
		}

		boolean useAlias = false;
		if (metaObjectInfo != null) {
			lastSourceLocationName = metaObjectInfo.getFromLocation().getLastElement();
			useAlias = !lastSourceLocationName.equals(sourceMetaObjectName);

			if (usesSystemMember)
				metaObjectInfo.setUsedForAttributes();
		} else {
			lastSourceLocationName = sourceMetaObjectName;
		}

		IMetaObject sourceMetaObject = DomainModelUtil.getPersistableMetaObject(core, lastSourceLocationName);
		String sourceTableName;
		if (useAlias) {
			sourceTableName = sourceMetaObjectName;
		} else {
			sourceTableName = queryMapperStore.getMapper().getTableName(sourceMetaObject);
		}

		String sourceIdColumnName = queryMapperStore.getMapper().getColumnName(sourceMetaObject.getName(), "id");

		return new EntityDbInfo(sourceMetaObject, sourceTableName, sourceIdColumnName, useAlias);
	}

	/**
	 * Later hops always start from the table recorded in the history, never from a user alias, so
	 * useAlias is false.
	 */
	private EntityDbInfo getSourceEntityDbInfoForNextSteps(String sourceMetaObjectName, AssociationMappingHistory associationMappingHistory) {
		IMetaObject sourceMetaObject = DomainModelUtil.getPersistableMetaObject(core, sourceMetaObjectName);

		String sourceIdColumnName;
		if (associationMappingHistory.previousAssociationMapper != null)
			sourceIdColumnName = associationMappingHistory.previousAssociationMapper.getChildColumnName();
		else
			sourceIdColumnName = queryMapperStore.getMapper().getColumnName(sourceMetaObject.getName(), "id");

		return new EntityDbInfo(sourceMetaObject, associationMappingHistory.previousAssociationTableName, sourceIdColumnName, false);
	}

	/**
	 * For system members the association is resolved on the destination and always treated as
	 * reverse; otherwise it is resolved on the source with the parsed direction.
	 */
	private AssociationMapper getAssociationMapper(String associationName, boolean isReverseRefrence, boolean usesSystemMember, EntityDbInfo sourceEntityDbInfo, IMetaObject destinationMetaObject) {
		if (usesSystemMember)
			return getAssociationMapper(destinationMetaObject, associationName, true);
		else
			return getAssociationMapper(sourceEntityDbInfo.sourceMetaObject, associationName, isReverseRefrence);
	}

	/**
	 * A missing association fails the whole mapping with an error that names both the association
	 * and the meta object.
	 */
	private AssociationMapper getAssociationMapper(IMetaObject metaObject, String associationName, boolean isReverseReference) {
		IMetaAssociation metaAssociation = DomainModelUtil.getMetaAssociation(metaObject, associationName);
		if (metaAssociation == null) {
			throw new ConnectionBusRuntimeException("There isn't a meta association with name '" + associationName + "' of meta object '" + metaObject.getName() + "'.");
		}
		return new AssociationMapper(core, queryMapperStore.getMapper(), metaAssociation, metaObject, isReverseReference);
	}

	/**
	 * Non-system hops always get a fresh alias based on the association name, so repeated
	 * associations in one query never clash. A system member on the first hop joins straight from
	 * the source's own name or table. On later hops it gets a fresh alias based on the source
	 * entity name.
	 */
	private String getOrCreateAssociatedTableAlias(boolean isFirstHop, boolean destinationIsSystemMember, String sourceMetaObjectName, EntityDbInfo sourceDbInfo,
			IMetaAssociation association) {
		String associatedTableOrAlias; // Indicates which table is used to join to. Sometimes aliased.

		if (destinationIsSystemMember) {
			if (isFirstHop) {
				if (sourceDbInfo.useAlias)
					associatedTableOrAlias = sourceMetaObjectName;
				else
					associatedTableOrAlias = sourceDbInfo.sourceTableName;
			} else {
				associatedTableOrAlias = createAlias(sourceDbInfo.sourceMetaObject.getName());
			}
		} else {
			associatedTableOrAlias = createAlias(association.getName());
		}

		return associatedTableOrAlias;
	}

	/**
	 * The info records which aliases stand for source, association and destination, so security
	 * columns can be attached. If the source subclasses the association's parent, the source is
	 * the parent side, found under its own table name. On later hops that have a previous
	 * association, its id is read from that association's child column.
	 */
	private SelectColumnInfo createSecurityColumnInfo(boolean isFirstHop, final EntityDbInfo sourceDbInfo, IMetaObject destinationMetaObject, IMetaAssociation association,
			String associatedTableOrAlias, AssociationMappingHistory associationMappingHistory) {
		// Setup the SelectColumnInfo to recognize the association (security)
		SelectColumnInfo sourceSelectColumnInfo = new SelectColumnInfo(association);
		sourceSelectColumnInfo.setSourceAlias(sourceDbInfo.sourceTableName);
		sourceSelectColumnInfo.setFromAlias(associatedTableOrAlias);

		if (sourceDbInfo.sourceMetaObject.isSubClassOf(association.getParent())) {
			sourceSelectColumnInfo.setMetaobject(sourceDbInfo.sourceMetaObject);
			sourceSelectColumnInfo.setAssociationParentAlias(sourceDbInfo.sourceTableName);
			if (!isFirstHop && associationMappingHistory.previousAssociationMapper != null)
				sourceSelectColumnInfo.setAssociationParentIdColumn(associationMappingHistory.previousAssociationMapper.getChildColumnName());
		} else {
			sourceSelectColumnInfo.setMetaobject(destinationMetaObject);
		}

		return sourceSelectColumnInfo;
	}

	/**
	 * Returns null only for a system member on the first hop, because the source table already
	 * holds the owner/changedBy column and the second join can read it through the source alias.
	 * On later system-member hops, the source entity's own table is joined again under the new
	 * alias, matching id to id.
	 */
	private JoinClauseElement createFirstJoin(JoinOperator.JoinOperatorType joinType, boolean isFirstHop, boolean destinationIsSystemMember, final EntityDbInfo sourceDbInfo,
			AssociationMapper associationMapper, String associatedTableOrAlias, SelectColumnInfo sourceSelectColumnInfo) {
		JoinClauseElement firstJoinClauseElement = null;

		if (destinationIsSystemMember) {
			if (isFirstHop)
				firstJoinClauseElement = null;
			else {
				Mapper mapper = queryMapperStore.getMapper();
				firstJoinClauseElement = createFirstJoin(joinType, mapper.getTableName(sourceDbInfo.sourceMetaObject), associatedTableOrAlias,
						mapper.getColumnName(sourceDbInfo.sourceMetaObject.getName(), "id"), sourceDbInfo);

				FromLocation fromLocation = firstJoinClauseElement.getFromLocation();

				sourceSelectColumnInfo.setAssociationParentAlias(associatedTableOrAlias);
				// The id column is cleared because the parent is now the freshly joined entity
				// table, whose own id applies, not an association child column.
				sourceSelectColumnInfo.setAssociationParentIdColumn(null);
				sourceSelectColumnInfo.setDestinationAlias(fromLocation.getUniqueName());

				// We need the FromLocation to register the security.
				fromLocation.setSecurityColumnNames(sourceSelectColumnInfo);
			}
		} else {
			// A normal hop joins the association table under its alias, matching the association's
			// parent column against the source id.
			firstJoinClauseElement = createFirstJoin(joinType, associationMapper.getTableName(), associatedTableOrAlias, associationMapper.getParentColumnName(), sourceDbInfo);

			FromLocation fromLocation = firstJoinClauseElement.getFromLocation();
			sourceSelectColumnInfo.setDestinationAlias(fromLocation.getUniqueName());

			// We need the FromLocation to register the security.
			fromLocation.setSecurityColumnNames(sourceSelectColumnInfo);
		}
		return firstJoinClauseElement;
	}

	/**
	 * Create a join: <code>SELECT ... FROM [SOURCE] JOIN [ASSOC_ENTITY_OR_TABLE AS ASSOC_ALIAS] ON [ASSOC_ALIAS.PARENT_ID_COLUMN] = [SOURCE.ID]</code>
	 */
	private JoinClauseElement createFirstJoin(JoinOperator.JoinOperatorType joinType, String tableName, String tableAlias, String parentColumnName, EntityDbInfo sourceDbInfo) {
		JoinClauseElement joinClauseElement = new JoinClauseElement(joinType);

		joinClauseElement.setFromLocation(new FromLocation(tableName, tableAlias));

		WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
		whereTerm.setLeftElementField(new DSSelectorLocation(tableAlias + "." + parentColumnName));

		// Add ID reference:
		DSSelectorLocation rightElementField = new DSSelectorLocation(sourceDbInfo.sourceTableName + '.' + sourceDbInfo.sourceIdColumnName);
		whereTerm.setRightElementField(rightElementField);
		queryMapperStore.addIdReference(rightElementField);

		WhereClause whereClause = new WhereClause();
		whereClause.addItem(whereTerm);
		joinClauseElement.setWhereClause(whereClause);

		return joinClauseElement;
	}

	/**
	 * Joins the destination entity table, matching its id column (or, for system members, the
	 * association's parent column) against the association child column under
	 * associatedTableOrAlias. The last hop keeps the user's alias. Intermediate hops get a fresh
	 * alias, and the history is reset so that the next hop uses this alias and the destination's
	 * mapped "id" column.
	 */
	private JoinClauseElement createSecondJoin(JoinClauseElement joinElement, FromLocation fromLocation, AssociationMappingHistory associationMappingHistory, boolean isLastHop,
			IMetaObject destinationMetaObject, IMetaObject sourceMetaObject, boolean destinationIsSystemMember, AssociationMapper associationMapper,
			SelectColumnInfo sourceSelectColumnInfo, String associatedTableOrAlias) {
		Mapper mapper = queryMapperStore.getMapper();
		String destinationTableName = mapper.getTableName(destinationMetaObject);

		FromLocation destinationFromLocation = new FromLocation(destinationTableName);

		IMetaAssociation association = associationMapper.getMetaAssociation();

		if (isLastHop) {
			// The destination alias is the end user defined name.
			MetaObjectInfo originalMetaObjectInfo = queryMapperStore.getOriginalQueryFromLocations().get(fromLocation.getUniqueName());
			// The same condition as the explicit destination join in handleLocationStep, minus the
			// last-hop rule: the entity was joined as a real table, so its attributes are
			// available.
			if (originalMetaObjectInfo != null && (destinationIsSystemMember || !(association.getParent().equals(destinationMetaObject) || association.getChild().equals(destinationMetaObject)))) {
				originalMetaObjectInfo.setUsedForAttributes();
			}

			String oldAliasName = fromLocation.getAlias();
			if (oldAliasName != null) {
				destinationFromLocation.setAlias(oldAliasName);
			}
		} else {
			String newDestinationAlias = createAlias(destinationMetaObject.getName());
			destinationFromLocation.setAlias(newDestinationAlias);

			// It was a flattened location to go to the source meta object. The source doesn't contain the same ID as the actual source.
			// Because we joined to the source, the current source table name now represents the the reverse reference.
			associationMappingHistory.previousAssociationMapper = null;
			associationMappingHistory.previousAssociationTableName = newDestinationAlias;
		}

		// Create join
		JoinClauseElement secondJoinElement = new JoinClauseElement(joinElement.getOperator().getType());
		secondJoinElement.setFromLocation(destinationFromLocation);

		// Change association parent alias if the parent meta object is not super class of the source:
		if (!sourceMetaObject.isSubClassOf(association.getParent()))
			sourceSelectColumnInfo.setAssociationParentAlias(destinationFromLocation.getUniqueName());

		sourceSelectColumnInfo.setDestinationAlias(destinationFromLocation.getUniqueName());

		WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
		String destinationIdColumnName;
		if (destinationIsSystemMember)
			destinationIdColumnName = associationMapper.getParentColumnName();
		else
			destinationIdColumnName = mapper.getColumnName(destinationMetaObject.getName(), "id");
		whereTerm.setLeftElementField(new DSSelectorLocation(destinationFromLocation.getUniqueName() + '.' + destinationIdColumnName));
		String sourceChildColumnName = associationMapper.getChildColumnName();
		final DSSelectorLocation sourceIdReference = new DSSelectorLocation(associatedTableOrAlias + "." + sourceChildColumnName);
		whereTerm.setRightElementField(sourceIdReference);

		queryMapperStore.addIdReference(sourceIdReference);

		WhereClause whereClause = new WhereClause();
		whereClause.addItem(whereTerm);
		secondJoinElement.setWhereClause(whereClause);

		// Add the dependencies
		if (joinElement.getWhereClause() != null)
			mergeWhereClause(joinElement.getWhereClause(), whereClause);

		return secondJoinElement;
	}

	/**
	 * With the same operator type and deny flag, the user's items are appended flat to the
	 * generated clause; a clause without items adds nothing. Otherwise the whole original clause
	 * is nested as one item, keeping its own operator and deny flag.
	 */
	private void mergeWhereClause(WhereClause origWhereClause, WhereClause destinationWhereClause) {
		if (destinationWhereClause.getWhereClauseOperatorType().equals(origWhereClause.getWhereClauseOperatorType()) && destinationWhereClause.mustDeny() == origWhereClause.mustDeny()) {
			// Just add the items to the list, because the type of the list is the same.
			if (origWhereClause.getItems() == null)
				return;

			for (WhereClauseItem whereClauseItem : origWhereClause.getItems()) {
				destinationWhereClause.addItem(whereClauseItem);
			}
		} else {
			// Add the where clause item to the list, because the types of the list are not the same.
			destinationWhereClause.addItem(origWhereClause);
		}
	}

	/**
	 * Returns null both before any security-carrying join is added and for names that were never
	 * recorded.
	 */
	public SelectColumnInfo getLocationSelectColumnInfo(String fromLocationName) {
		if (locationSelectColumnInfos == null)
			return null;
		return locationSelectColumnInfos.get(fromLocationName);
	}

	/**
	 * Elements already present per JoinClause.contains are not added twice, but their security
	 * info is still recorded. Only the first security column info returned by the set's iterator
	 * is stored, under its destination alias, and it overwrites any earlier entry for that alias.
	 */
	public void addJoinElement(JoinClauseElement joinClauseElement) {

		if (newJoinClause == null) {
			newJoinClause = new JoinClause();
			newJoinClause.addElements(joinClauseElement);
		} else if (!newJoinClause.contains(joinClauseElement)) {
			newJoinClause.addElements(joinClauseElement);
		}

		Set<SelectColumnInfo> securityColumnNames = joinClauseElement.getFromLocation().getSecurityColumnNames();
		if (securityColumnNames != null && securityColumnNames.size() > 0) {
			if (locationSelectColumnInfos == null) {
				locationSelectColumnInfos = new HashMap<String, SelectColumnInfo>();
			}

			SelectColumnInfo sci = securityColumnNames.iterator().next();
			locationSelectColumnInfos.put(sci.getDestinationAlias(), sci);
		}
	}

	/**
	 * Prefixes "a" and a new unique id to the name, so that aliases for the same entity or
	 * association differ. The result is passed through the Mapper's getDatabaseName, which may
	 * reshape it.
	 */
	private String createAlias(String name) {
		return queryMapperStore.getMapper().getDatabaseName("a" + queryMapperStore.getNewUniqueId() + name);
	}

	/**
	 * Returns null until at least one join element has been added.
	 */
	public JoinClause getJoinClause() {
		return this.newJoinClause;
	}
}

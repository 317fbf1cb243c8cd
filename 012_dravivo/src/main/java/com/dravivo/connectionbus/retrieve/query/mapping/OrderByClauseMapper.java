/*
 * Rewrites the ORDER BY clause of the original query in place for mapping. Field locations first
 * get a column path splitter. When paging or ordering is used on an object query, an ascending id
 * term is appended unless id is already ordered on, directly or through its select alias. Each
 * term is then replaced by a mapped column: a direct column for own members, or a MIN subquery for
 * associated attributes. handleSecurity is a separate static step that wraps terms in
 * access-checked CASE expressions.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.ColumnPathLocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.languages.expressions.AggregateFunction;

import java.util.Set;
import java.util.UUID;

public class OrderByClauseMapper {
	private final Mapper mapper;
	private final IQueryMapperStore queryMapperStore;

	private OrderByClauseMapper(IQueryMapperStore queryMapperStore) {
		this.queryMapperStore = queryMapperStore;
		mapper = queryMapperStore.getMapper();
	}

	/**
	 * A fresh instance is built per call, so no mapping state carries over between queries.
	 */
	public static void map(IQueryMapperStore queryMapperStore) {
		OrderByClauseMapper instance = new OrderByClauseMapper(queryMapperStore);
		instance.map();
	}

	private void map() {
		SelectQuery originalQuery = queryMapperStore.getOriginalQuery();

		// Init local var
		OrderByTerms orderByTerms = originalQuery.getOrderByTerms();
		if (orderByTerms != null) {
			setLocationSplitter(orderByTerms);
		}

		// If paging or order by is used in an object query, the ID
		//	column must be included in the order by clause
		// First we check whether the id column is included in the order by spec
		if (originalQuery.getOffset() > 0 || originalQuery.getLimit() > 0
				|| (orderByTerms != null && orderByTerms.size() > 0)) {
			
			if (queryMapperStore.isObjectQuery()) {
				boolean addIdTerm = true;

				if (orderByTerms == null) {
					// A new terms list is attached to the query here so that the id term added
					// below becomes part of the query.
					orderByTerms = new OrderByTerms();
					originalQuery.setOrderByTerms(orderByTerms);
				} else {
					// Go through all order by terms to search for the 'id' field
					for (OrderByTerm term : orderByTerms) {
						SelectorLocation loc = (SelectorLocation) term
								.getField();
						// Matches on the last path element only and ignores case, so "o.Id" counts
						// as the id field.
						if ("id"
								.equalsIgnoreCase(loc.getLastElement())) {
							addIdTerm = false;
						}
					}

					if (addIdTerm) {
						// The id column may be selected with an alias!
						// If so we can also use this alias for the ORDER BY
						for (SelectColumn selColumnX : originalQuery
								.getSelectColumns()) {
							if (selColumnX instanceof SelectorLocation) {
								SelectorLocation selLoc = (SelectorLocation)selColumnX;
								if ("id"
										.equalsIgnoreCase(selLoc
												.getLastElement())) {
									String alias = selLoc.getAlias();
									if (alias != null) {
										for (OrderByTerm term : orderByTerms) {
											SelectorLocation loc = (SelectorLocation) term
													.getField();
											if (alias.equalsIgnoreCase(loc
													.getLastElement())) {
												addIdTerm = false;
												break;
											}
										}
										if (!addIdTerm) {
											break;
										}
									}
								}
							}
						}
					}
				}
				if (addIdTerm) {
					FromClauseElement fromLoc = getQueryMapperStore().getMainFromClauseElement();
					String columnName = mapper.getDatabaseName("id");
					// The id term uses the main FROM element's unique name and the database name
					// of "id", and is appended after the existing terms, so it only breaks ties
					// between them.
					SelectorLocation columnLoc = new SelectorLocation(fromLoc.getUniqueName() + '.' + columnName);
					OrderByTerm idTerm = new OrderByTerm(columnLoc);
					idTerm.setDirection(OrderByTerm.OrderByType.ASCENDING);
					orderByTerms.addTerm(idTerm);
				}
			}
		}
		// Handle orderby terms
		handleOrderByDefinitions(orderByTerms);
	}

	private void handleOrderByDefinitions(OrderByTerms orderByTerms) {
		if (orderByTerms == null) {
			return;
		}

		for (OrderByTerm orderByTerm : orderByTerms) {
			SelectorLocation loc = (SelectorLocation) orderByTerm.getField();
			SelectColumn selectColumn;
			int totalMembers = loc.size();
			// Two or fewer path members, such as "o.name", count as an own member and map to a
			// column. Longer paths, such as "o.customer.name", become a subquery that takes the
			// MIN of the associated values, giving one value per row.
			if (totalMembers <= 2) {
				selectColumn = makeOrderByTermForOwnMember(loc);
			} else {
				SubqueryForAssociatedAttributeCreator creator = new SubqueryForAssociatedAttributeCreator(queryMapperStore);
				selectColumn = creator.create(loc, AggregateFunction.MIN);
			}

			orderByTerm.setField(selectColumn);
		}
	}

	private SelectColumn makeOrderByTermForOwnMember(SelectorLocation loc) {
		// A left outer join keeps rows that have no joined row, so ordering never drops results.
		JoinOperator.JoinOperatorType joinType = JoinOperator.JoinOperatorType.LEFT_OUTER;
		ColumnDefinition columnDefn = QueryColumnItemHandler.
				handleQueryWhereTermLocation(getQueryMapperStore(), loc, joinType);
		if (columnDefn.getDependentJoinElementName() != null) {
			JoinClauseElement joinElem = columnDefn.getJoinElement();
			joinElem.setOperatorType(JoinOperator.JoinOperatorType.LEFT_OUTER);
			
			IQueryMapperStore queryMapper = columnDefn.getQueryMapperStore();
			DependentJoinCollection dsDepJoinColl;
			// The dependent join is registered with the store that produced the column, falling
			// back to this mapper's store.
			if (queryMapper != null) {
				dsDepJoinColl = queryMapper.getDependentJoinCollection();
			} else {
				dsDepJoinColl = queryMapperStore.getDependentJoinCollection();
			}
			dsDepJoinColl.addDependentJoinElement(columnDefn.getDependentJoinElementName(), joinElem);
		}
		
		return columnDefn.getLocation();
	}

	private void setLocationSplitter(OrderByTerms orderByTerms) {
		for (OrderByTerm orderByTerm : orderByTerms) {
			SelectColumn selectColumn = orderByTerm.getField();
			
			// Exclude dynamic selector
			if (!(selectColumn instanceof DSSelectorLocation)) {
				if (selectColumn instanceof SelectorLocation) {
					((SelectorLocation)selectColumn).setLocationSplitter(new ColumnPathLocationSplitter(queryMapperStore.getCore()));
				}
			}
		}
	}

	public final Mapper getMapper() {
		return mapper;
	}

	public final IQueryMapperStore getQueryMapperStore() {
		return queryMapperStore;
	}

	public static void handleSecurity(IQueryMapperStore queryMapperStore,
			Set<UUID> allUserRoles) {
		SelectQuery originalQuery = queryMapperStore.getOriginalQuery();
		OrderByTerms orderByTerms = originalQuery.getOrderByTerms();
		// Each term whose field gets an access condition has that field replaced. Fields with no
		// condition are left as they are.
		for(OrderByTerm term : orderByTerms) {
			SelectColumn selColumnX = term.getField();
			
			// Handle
			SelectColumn result = handleSecurity(queryMapperStore, selColumnX,
					allUserRoles);
			
			// Replace
			if (result != null) {
				term.setField(result);
			}
		}
	}

	private static SelectColumn handleSecurity(
			IQueryMapperStore queryMapperStore, SelectColumn selectColumn, Set<UUID> allUserRoles) {
		// Only object access conditions are applied here, without read access checks.
		final boolean includeReadAccessChecks = false;
		
		ObjectAccessWhereClauseResult objectAccessTerm = new ObjectAccessHandler(queryMapperStore, includeReadAccessChecks)
		.getObjectAccessInfo(selectColumn, allUserRoles);
		
		WhereClauseItem whereTerm;
		if (objectAccessTerm == null) {
			whereTerm = null;
		} else {
			whereTerm = objectAccessTerm.getWhereClauseItem();
		}
		SelectColumn result;
		if (whereTerm != null) {
			// Builds CASE WHEN accessCondition THEN column ELSE NULL, so rows failing the
			// condition sort on NULL instead of the column's value.
			CaseExpr caseExpr = new CaseExpr();
			caseExpr.addWhen(whereTerm, selectColumn);
			caseExpr.setElseExpr(ValueNull.getInstance());
			result = caseExpr;
		} else {
			result = null;
		}
		return result;
	}
}

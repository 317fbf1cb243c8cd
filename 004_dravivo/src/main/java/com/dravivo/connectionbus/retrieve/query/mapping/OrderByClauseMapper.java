/*
 * Rewrites the order-by terms of the original select query into mapped columns. map first gives
 * the path terms a column-path splitter, then appends an id term for object queries that use
 * paging or ordering. After that it replaces each term's field: paths of up to two elements
 * resolve to a member column joined left outer, and longer paths become a MIN subquery. The static
 * handleSecurity runs separately on already mapped terms. It wraps each one in a CASE guarded by
 * the access condition, or drops the term when the access check throws.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.connectionbus.ConnectionBusConstants;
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
import com.dravivo.core.objectmanagement.SecurityRuntimeException;

import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class OrderByClauseMapper {
    private final Mapper mapper;
    private final IQueryMapperStore queryMapperStore;

    protected OrderByClauseMapper(IQueryMapperStore queryMapperStore) {
        super();
        this.queryMapperStore = queryMapperStore;
        this.mapper = queryMapperStore.getMapper();
    }

    public static void map(IQueryMapperStore queryMapperStore) {
        OrderByClauseMapper orderByMapper = new OrderByClauseMapper(queryMapperStore);

        orderByMapper.map();
    }

    private void map() {
        SelectQuery selectQuery = queryMapperStore.getOriginalQuery();

        OrderByTerms orderByTerms = selectQuery.getOrderByTerms();
        if (orderByTerms != null) {
            // The splitter has to be in place before handleOrderByDefinitions resolves the paths
            // of these terms.
            setLocationSplitter(orderByTerms);
        }

        // Object queries with paging or ordering get the id as last order-by term, unless it is already ordered on.
        if ((selectQuery.getOffset() > 0 || selectQuery.getLimit() > 0 || (orderByTerms != null && orderByTerms.size() > 0))
                && queryMapperStore.isObjectQuery()) {

            // Cleared when an existing term already orders on the id, so the id is not ordered
            // twice.
            boolean addIdField = true;
            if (orderByTerms == null) {
                // A new term list is attached to the query, so the appended id term takes effect
                // even when no ordering was given.
                orderByTerms = new OrderByTerms();
                selectQuery.setOrderByTerms(orderByTerms);
            } else {
                for (OrderByTerm orderByTerm : orderByTerms) {
                    SelectorLocation selectorLocationField = (SelectorLocation) orderByTerm.getField();
                    // A path of one or two elements ending in the id member, in any letter case,
                    // counts as already ordering on the id.
                    if (selectorLocationField.size() <= 2
                            && ConnectionBusConstants.ID.equalsIgnoreCase(selectorLocationField.getLastElement())) {
                        addIdField = false;
                    }
                }

                if (addIdField) {
                    // A term can also order on the id through a select alias: if a selected id
                    // column has alias "x" and some term ends in "x", no id term is added.
                    for (SelectColumn selectColumn: selectQuery.getSelectColumns()) {
                        if (selectColumn instanceof SelectorLocation) {
                            SelectorLocation selectorLocation = (SelectorLocation) selectColumn;
                            String lastElement = selectorLocation.getLastElement();
                            if (ConnectionBusConstants.ID.equalsIgnoreCase(lastElement) && selectorLocation.getAlias() != null) {
                                String idAlias = selectorLocation.getAlias();
                                boolean containsSameIdAlias = false;
                                for (OrderByTerm orderByTerm : orderByTerms) {
                                    SelectorLocation selectorLocationField = (SelectorLocation) orderByTerm.getField();
                                    if (idAlias.equalsIgnoreCase(selectorLocationField.getLastElement())) {
                                        containsSameIdAlias = true;
                                        break;
                                    }
                                }
                                if (containsSameIdAlias) {
                                    addIdField = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (addIdField) {
                FromClauseElement fromClauseElement = getQueryMapperStore().getMainFromClauseElement();
                // Built from the main from element's unique name and the database name of the id
                // member, so it refers directly to the mapped id column.
                String dsId = mapper.getDatabaseName(ConnectionBusConstants.ID);
                SelectorLocation idSelectorLocation = new SelectorLocation(fromClauseElement.getUniqueName() + '.' + dsId);
                OrderByTerm orderByTerm = new OrderByTerm(idSelectorLocation);
                int size = orderByTerms.size();
                if (size > 0) {
                    // The appended term copies the last term's direction, so "name DESC" with a
                    // limit becomes "name DESC, <main>.<id> DESC", giving a fixed order to rows
                    // that tie on name.
                    orderByTerm.setDirection(orderByTerms.get(size - 1).getDirection());
                }
                orderByTerms.addTerm(orderByTerm);
            }

        }

        // Runs whether or not an id term was added, and returns at once when there are no terms.
        handleOrderByDefinitions(orderByTerms);
    }

    private void handleOrderByDefinitions(OrderByTerms orderByTerms) {
        if (orderByTerms == null) {
            return;
        }
        for (OrderByTerm orderByTerm : orderByTerms) {
            // Every term field is cast to SelectorLocation, including the id term appended above.
            SelectorLocation selectorLocation = (SelectorLocation) orderByTerm.getField();
            SelectColumn column;
            // Up to two elements means a member of the queried object, optionally behind an alias,
            // while longer paths cross associations.
            if (selectorLocation.size() <= 2) {
                column = makeOrderByTermForOwnMember(selectorLocation);
            } else {
                SubqueryForAssociatedAttributeCreator subQueryCreator = new SubqueryForAssociatedAttributeCreator(queryMapperStore);
                // MIN reduces an associated attribute, which may have several values per row, to
                // one sortable value.
                column = subQueryCreator.create(selectorLocation, AggregateFunction.MIN);
            }
            orderByTerm.setField(column);
        }
    }

    private SelectColumn makeOrderByTermForOwnMember(SelectorLocation selectorLocation) {
        // Members used for ordering are joined with a left outer join.
        ColumnDefinition columnDef = QueryColumnItemHandler.handleQueryWhereTermLocation(getQueryMapperStore(),
                selectorLocation, JoinOperator.JoinOperatorType.LEFT_OUTER);
        // A member that needs its own join gets a left outer join, so rows without that member are
        // not dropped by the ordering.
        if (columnDef.getDependentJoinElementName() != null) {
            JoinClauseElement joinClauseElement = columnDef.getJoinElement();
            joinClauseElement.setOperatorType(JoinOperator.JoinOperatorType.LEFT_OUTER);
            (columnDef.getQueryMapperStore() != null
                    ? columnDef.getQueryMapperStore().getDependentJoinCollection()
                    : queryMapperStore.getDependentJoinCollection())
                    .addDependentJoinElement(columnDef.getDependentJoinElementName(), joinClauseElement);
        }
        return columnDef.getLocation();
    }

    private void setLocationSplitter(OrderByTerms orderByTerms) {
        for (OrderByTerm orderByTerm: orderByTerms) {
            SelectColumn selectColumn = orderByTerm.getField();
            // DsSelectorLocation terms are skipped because they are already mapped and need no
            // path splitting.
            if (!(selectColumn instanceof DsSelectorLocation) && selectColumn instanceof SelectorLocation) {
                ((SelectorLocation)selectColumn).setLocationSplitter(new ColumnPathLocationSplitter(queryMapperStore.getCore()));
            }
        }
    }

    public final Mapper getMapper() {
        return mapper;
    }

    public final IQueryMapperStore getQueryMapperStore() {
        return queryMapperStore;
    }

    /**
     * Works only on terms whose field is already a DsSelectorLocation, so it is meant to run after
     * the mapping done by map.
     */
    public static void handleSecurity(IQueryMapperStore store, Set<UUID> memberAccessRoles) {
        Iterator<OrderByTerm> iter = store.getOriginalQuery().getOrderByTerms().iterator();
        while (iter.hasNext()) {
            OrderByTerm term = iter.next();
            SelectColumn column = term.getField();
            if (!(column instanceof DsSelectorLocation)) {
                continue;
            }
            try {
                SelectColumn newColumn = handleSecurity(store, column, memberAccessRoles);
                // A null result means there is no access condition, and the column stays as it is.
                if (newColumn != null) {
                    term.setField(newColumn);
                }
            } catch (SecurityRuntimeException e) {
                // A term whose access check throws is dropped from the ordering, removed through
                // the iterator while the loop is still walking the list.
                iter.remove();
            }
        }
    }

    private static SelectColumn handleSecurity(IQueryMapperStore store, SelectColumn column, Set<UUID> memberAccessRoles) {
        ObjectAccessHandler accessHandler = new ObjectAccessHandler(store, false);
        ObjectAccessWhereClauseResult whereClauseResult = accessHandler.getObjectAccessInfo(column, memberAccessRoles);
        WhereClauseItem caseWhereClause1 = whereClauseResult == null ? null : whereClauseResult.getWhereClauseItem();
        if (caseWhereClause1 != null) {
            CaseExpr caseExpr = new CaseExpr();
            caseExpr.addWhen(caseWhereClause1, column);
            // Rows failing the access condition sort as NULL instead of exposing the column's
            // value through the ordering.
            caseExpr.setElseExpr(ValueNull.getInstance());
            return caseExpr;
        }
        return null;
    }

}

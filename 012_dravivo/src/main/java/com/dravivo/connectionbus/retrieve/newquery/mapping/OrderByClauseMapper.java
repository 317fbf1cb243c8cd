/*
 * Maps the ORDER BY terms of the original query, adding a tie-breaking id sort when needed and
 * replacing each term's field with a resolved column. The static map creates a one-shot instance
 * around the query mapper store. map first installs a column path splitter on plain locations, may
 * then append an id term, and finally resolves every term in the list, the appended one included.
 * Short paths become columns of the queried object; longer ones become MIN subqueries over
 * associated objects.
 */
package com.dravivo.connectionbus.retrieve.newquery.mapping;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.mapping.DsSelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.ColumnPathLocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.languages.expressions.AggregateFunction;

public class OrderByClauseMapper {

    private final IQueryMapperStore queryMapperStore;
    private final Mapper mapper;

    protected OrderByClauseMapper(IQueryMapperStore queryMapperStore) {
        this.queryMapperStore = queryMapperStore;
        this.mapper = queryMapperStore.getMapper();
    }

    public static void map(IQueryMapperStore queryMapperStore) {
        new OrderByClauseMapper(queryMapperStore).map();
    }

    private void map() {
        SelectQuery selectQuery = queryMapperStore.getOriginalQuery();
        OrderByTerms orderByTerms = selectQuery.getOrderByTerms();
        if (orderByTerms != null) {
            setLocationSplitter(orderByTerms);
        }

        // The id sort is only considered for object queries that page (offset or limit above zero)
        // or already sort; for example a query with limit 10 and no order terms gets a fresh list
        // whose only key is the id.
        if ((selectQuery.getOffset() > 0 || selectQuery.getLimit() > 0 || (orderByTerms != null && orderByTerms.size() > 0))
                && queryMapperStore.isObjectQuery()) {
            // make sure we have a unique sort order if there is a limit/offset
            // if we are using id for sorting, make sure it uses the same sort order as the last orderby term
            boolean addIdSort = true;
            if (orderByTerms == null) {
                // Setting the new list on the query makes the id sort part of the original query,
                // not just of this method's local variable.
                orderByTerms = new OrderByTerms();
                selectQuery.setOrderByTerms(orderByTerms);
            } else {
                for (OrderByTerm orderByTerm : orderByTerms) {
                    // The cast assumes every order-by field is a SelectorLocation.
                    SelectorLocation term = (SelectorLocation) orderByTerm.getField();
                    // A path of at most two elements ending in the id name, compared ignoring
                    // case, already gives a unique order.
                    if (term.size() <= 2 && ConnectionBusConstants.ID.equalsIgnoreCase(term.getLastElement())) {
                        addIdSort = false;
                    }
                }
                if (addIdSort) {
                    // A term may also name the id through its select alias, so an aliased id
                    // select whose alias matches a term's last element also suppresses the extra
                    // sort.
                    for (SelectColumn column : selectQuery.getSelectColumns()) {
                        if (column instanceof SelectorLocation) {
                            SelectorLocation term = (SelectorLocation) column;
                            if (ConnectionBusConstants.ID.equalsIgnoreCase(term.getLastElement()) && term.getAlias() != null) {
                                String alias = term.getAlias();
                                for (OrderByTerm orderByTerm : orderByTerms) {
                                    String orderByRef = ((SelectorLocation) orderByTerm.getField()).getLastElement();
                                    if (alias.equalsIgnoreCase(orderByRef)) {
                                        addIdSort = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (addIdSort) {
                FromClauseElement mainFromClauseElement = getQueryMapperStore().getMainFromClauseElement();
                // The id term is written in database naming: the main from element's unique name,
                // a dot, and the mapped id attribute name.
                String idAttrName = mapper.getDatabaseName(ConnectionBusConstants.ID);
                StringBuilder sb = new StringBuilder();
                sb.append(mainFromClauseElement.getUniqueName());
                sb.append('.');
                sb.append(idAttrName);
                SelectorLocation idOrderTerm = new SelectorLocation(
                        sb.toString());
                OrderByTerm idOrderBy = new OrderByTerm(idOrderTerm);
                int termCount = orderByTerms.size();
                // The id copies the direction of the last existing term; in a fresh empty list it
                // keeps OrderByTerm's default direction.
                if (termCount > 0)
                    idOrderBy.setDirection(orderByTerms.get((termCount - 1)).getDirection());
                orderByTerms.addTerm(idOrderBy);
            }
        }

        // Runs even when no id term was added; a null term list returns early there.
        handleOrderByDefinitions(orderByTerms);
    }

    /**
     * Check if order by term field is a SelectorLocation that references own attribute name, association or
     * submetaobject name. If so replace it with SelectorLocation or make join parts and the updated SelectorLocation.
     *
     * @param orderByDefinitions definitions
     */
    private void handleOrderByDefinitions(OrderByTerms orderByDefinitions) {
        if (orderByDefinitions == null) {
            return;
        }
        for (OrderByTerm orderByTerm : orderByDefinitions) {
            SelectorLocation term = (SelectorLocation) orderByTerm.getField();
            SelectColumn column = null;
            // Paths of one or two elements refer to the queried object itself; longer paths are
            // reduced to a single value by a subquery taking the MIN over the associated objects.
            if (term.size() <= 2) {
                // - direct reference element
                column = makeOrderByTermForOwnMember(term);
            } else {
                // - reference refers to associated object
                SubqueryForAssociatedAttributeCreator subqueryCreator = new SubqueryForAssociatedAttributeCreator(this.queryMapperStore);
                column = subqueryCreator.create(term, AggregateFunction.MIN);
            }
            orderByTerm.setField(column);
        }
    }

    /**
     * Handle order by member, makes a column and its location based on the term
     *
     * @param term term
     * @return column
     */
    private SelectColumn makeOrderByTermForOwnMember(SelectorLocation term) {
        ColumnDefinition columnDefinition = QueryColumnItemHandler.handleQueryWhereTermLocation(
                getQueryMapperStore(),
                term,
                JoinOperator.JoinOperatorType.LEFT_OUTER);

        // A column that lives in a dependent join needs that join registered; it is forced to
        // LEFT_OUTER so objects lacking the member are not dropped from the result.
        if (columnDefinition.getDependentJoinElementName() != null) {
            JoinClauseElement joinClauseElement = columnDefinition.getJoinElement();
            joinClauseElement.setOperatorType(JoinOperator.JoinOperatorType.LEFT_OUTER);
            // The join goes to the dependent join collection of the store that resolved the column
            // when the definition carries one, otherwise to this mapper's store.
            DependentJoinCollection dependentJoinCollection = columnDefinition.getQueryMapperStore() != null ? columnDefinition
                    .getQueryMapperStore().getDependentJoinCollection() : this.getQueryMapperStore().getDependentJoinCollection();
            dependentJoinCollection.addDependentJoinElement(
                    columnDefinition.getDependentJoinElementName(),
                    joinClauseElement);
        }
        return columnDefinition.getLocation();
    }

    private void setLocationSplitter(OrderByTerms orderByDefinitions) {
        for (OrderByTerm orderByTerm : orderByDefinitions) {
            SelectColumn selectColumn = orderByTerm.getField();
            // DsSelectorLocation fields are skipped; other SelectorLocation fields get a
            // ColumnPathLocationSplitter built from the store's core before any term is inspected.
            if (!(selectColumn instanceof DsSelectorLocation) && selectColumn instanceof SelectorLocation) {
                ((SelectorLocation) selectColumn)
                        .setLocationSplitter(new ColumnPathLocationSplitter(queryMapperStore.getCore()));
            }
        }
    }

    public final Mapper getMapper() {
        return this.mapper;
    }

    public final IQueryMapperStore getQueryMapperStore() {
        return this.queryMapperStore;
    }
}

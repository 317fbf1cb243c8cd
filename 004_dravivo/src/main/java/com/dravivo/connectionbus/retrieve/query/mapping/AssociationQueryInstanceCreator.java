/*
 * Builds the query that reads the link rows of one association. For each row of the association
 * table it selects the parent id as "parent" and the child id as "child". The rows are filtered by
 * a dependent where term on the parent column. When the association's child type is not a subclass
 * of the given meta object, an inner join to that object's table on the child id is added. When
 * the retrieval schema asks for an offset or an amount, this code applies paging and the schema's
 * sort expressions. It then orders by the parent and child columns, so rows with equal sort values
 * come in a fixed order. The result is wrapped in a QueryInstance with only its main query set.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;

import java.util.HashSet;
import java.util.Set;

public class AssociationQueryInstanceCreator {
    
    /**
     * Taken from the store at construction. It turns meta objects and members into table and
     * column names.
     */
    private final Mapper mapper;
    private final IQueryMapperStore queryMapperStore;

    public AssociationQueryInstanceCreator(IQueryMapperStore queryMapperStore) {
        this.queryMapperStore = queryMapperStore;
        this.mapper = queryMapperStore.getMapper();
    }

    public QueryInstance getAssociationQueryInstance(AssociationMapper am, IMetaObject metaObject, InternalRetrievalSchema retrievalSchema) {
        // SELECT
        SelectQuery query = new SelectQuery();
        // The query is named after the association.
        query.setName(am.getMetaAssociation().getName());

        String parentColumnName = am.getParentColumnName();
        String childColumnName = am.getChildColumnName();
        String tableName = am.getTableName();

        // Both columns are qualified with the association table name. For example, table assoc_t
        // with parent column p gives assoc_t.p. Their output names are fixed to parent and child,
        // and both are typed as ids.
        DsSelectorLocation parentColumn = new DsSelectorLocation(tableName + '.' + parentColumnName);
        parentColumn.setColumnName("parent");
        parentColumn.setPrimitiveType(ConnectionBusConstants.ID_TYPE);

        DsSelectorLocation childColumn = new DsSelectorLocation(tableName + '.' + childColumnName);
        childColumn.setColumnName("child");
        childColumn.setPrimitiveType(ConnectionBusConstants.ID_TYPE);

        SelectColumns selectColumns = new SelectColumns(parentColumn, childColumn);
        query.setSelectColumns(selectColumns);

        // FROM
        FromClause clause = new FromClause(new FromLocation(tableName));
        query.setFrom(clause);

        // Must run before handleLimiting. Its result tells that method that the meta object's
        // table is already joined, so a sort on that object's own members adds no second join.
        boolean joinWithChildTable = joinWithChildTable(am, metaObject, query, childColumn);

        // Paging and sorting apply only when the schema is present and has a positive amount or
        // offset. Otherwise the schema's sort expressions are ignored and no order by is added.
        // Offset 0 with amount 10 still qualifies.
        if (retrievalSchema != null && (retrievalSchema.getAmount() > 0 || retrievalSchema.getOffset() > 0)) {
            handleLimiting(metaObject, query, childColumn, retrievalSchema, joinWithChildTable);
            // handleLimiting creates the terms list only when the schema has at least one sort
            // expression, so the list may still be missing here. With sorts name DESC then date
            // ASC, the parent and child terms below take ascending, the direction of the last
            // term.
            OrderByTerms orderByTerms = query.getOrderByTerms();
            if (orderByTerms == null) {
                orderByTerms = new OrderByTerms();
                query.setOrderByTerms(orderByTerms);
            }

            // use the direction of the last existing term, ascending if there is none
            OrderByTerm.OrderByType sortDirection = query
                    .getOrderByTerms()
                    .stream()
                    .reduce((first, second) -> second)
                    .map(OrderByTerm::getDirection)
                    .orElse(OrderByTerm.OrderByType.ASCENDING);

            // order by the parent column
            query.getOrderByTerms().addTerm(new OrderByTerm(parentColumn).setDirection(sortDirection));

            // order by the child column only when no term on the id is present yet
            if (!hasTerm(query, ConnectionBusConstants.ID)) {
                // At this point the terms hold the schema's sort terms and the parent term just
                // added. The child term is skipped when any of those has a field whose unique name
                // equals the id constant.
                query.getOrderByTerms().addTerm(new OrderByTerm(childColumn).setDirection(sortDirection));
            }
        }

        // filter on the parent column
        WhereClause whereClause = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
        // A new selector built from parentColumn's name is passed, not parentColumn itself.
        // parentColumn carries the "parent" output name and the id type.
        whereClause.addItem(query.createDependentWhereTerm(new DsSelectorLocation(parentColumn.getName())));
        query.setWhere(whereClause);

        QueryInstance queryInstance = new QueryInstance();
        queryInstance.setQuery(query);
        return queryInstance;
    }

    /**
     * Checks each term's field unique name. It needs a non-null terms list, which
     * getAssociationQueryInstance creates before calling it.
     */
    private boolean hasTerm(SelectQuery query, String name) {
        return query.getOrderByTerms().stream().anyMatch(orderByTerm -> orderByTerm.getField().getUniqueName().equals(name));
    }

    /**
     * Applies the offset, limit and sort expressions of the retrieval schema.
     */
    private void handleLimiting(IMetaObject metaObject, SelectQuery query, DsSelectorLocation childColumn,
            InternalRetrievalSchema retrievalSchema, boolean joinWithChildTable) {

        // Offset and amount are copied as given. The caller only requires one of them to be
        // positive, so an amount of zero is passed on as it is.
        query.setOffset(retrievalSchema.getOffset());
        query.setLimit(retrievalSchema.getAmount());

        // Seeded with the meta object's name when joinWithChildTable already joined its table.
        // Names are added only here, never inside the loop. Within the loop, repeat joins are held
        // back only by adding to joinClauses, which depends on JoinClauseElement equality.
        Set<String> joinedMetaObjectNames = new HashSet<>();
        if(joinWithChildTable){
            joinedMetaObjectNames.add(metaObject.getName());
        }
        Set<JoinClauseElement> joinClauses = new HashSet<>();
        for(ISortExpression sortExpression : retrievalSchema.getSortExpressions()) {
            String sortMemberName = sortExpression.getMemberName();
            IMetaPrimitive metaPrimitive = metaObject.getMetaPrimitive(sortMemberName);

            // An unknown member stops the whole query with a runtime exception; it is not skipped.
            if (metaPrimitive == null) {
                throw new ConnectionBusRuntimeException("Cannot order by on " + sortMemberName + ", because " + metaObject.getName() + " does not have this member.");
            }

            // The primitive's parent, not metaObject, chooses the table to sort on. A member that
            // metaObject reports but another object declares is therefore read from that object's
            // table.
            IMetaObject metaObjectOfPrimitive = metaPrimitive.getParent();
            String caseTableName = mapper.getTableName(metaObjectOfPrimitive);

            if(!joinedMetaObjectNames.contains(metaObjectOfPrimitive.getName())) {
                FromLocation fromLocation = new FromLocation(caseTableName);
                JoinClauseElement joinClauseElement = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
                joinClauseElement.setFromLocation(fromLocation);

                String id = mapper.getColumnName(metaObjectOfPrimitive.getModelGUID(), metaObjectOfPrimitive.getName(), ConnectionBusConstants.ID);
                DsSelectorLocation idElementField = new DsSelectorLocation(caseTableName + '.' + id);

                // The local named parentColumn is the association's child column. The join
                // condition is the sort table's id equal to the child id, for example t.id =
                // assoc_t.c.
                DsSelectorLocation parentColumn = childColumn;
                WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
                whereTerm.setLeftElementField(idElementField);
                whereTerm.setRightElementField(parentColumn);
                // The child column is recorded in the store's id references each time a join on it
                // is built.
                queryMapperStore.addIdReference(parentColumn);

                WhereClause whereClause = new WhereClause();
                whereClause.addItem(whereTerm);
                joinClauseElement.setWhereClause(whereClause);

                // The join reaches the query only if an equal element is not already in the set.
                if(joinClauses.add(joinClauseElement)) {
                    query.addJoin(joinClauseElement);
                }
            }

            // Created lazily on the first sort expression. getAssociationQueryInstance checks
            // again afterwards because this loop may not run at all.
            OrderByTerms orderByTerms = query.getOrderByTerms();
            if (orderByTerms == null) {
                orderByTerms = new OrderByTerms();
                query.setOrderByTerms(orderByTerms);
            }

            String columnName = mapper.getColumnName(metaPrimitive);
            SelectorLocation element = new SelectorLocation(caseTableName + '.' + columnName);
            OrderByTerm orderByTerm = new OrderByTerm(element);
            // Only ASC maps to ascending. Any other value, including a null from an implementation
            // that returns one, becomes descending.
            orderByTerm.setDirection(ISortExpression.SortDirection.ASC.equals(sortExpression.getDirection()) ? OrderByTerm.OrderByType.ASCENDING : OrderByTerm.OrderByType.DESCENDING);
            orderByTerms.addTerm(orderByTerm);
        }
    }

    /**
     * Adds an inner join to metaObject's table, matching its id to the association's child id,
     * unless the child type is a subclass of metaObject. It returns whether the join was added.
     * The child column is also recorded as an id reference.
     */
    private boolean joinWithChildTable(AssociationMapper am, IMetaObject metaObject, SelectQuery query, DsSelectorLocation childColumn) {
        boolean joinWithChildTable = false;
        if(!am.getChild().isSubClassOf(metaObject)) {
            String caseTableName = mapper.getTableName(metaObject);
            FromLocation fromLocation = new FromLocation(caseTableName);
            JoinClauseElement joinClauseElement = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
            joinClauseElement.setFromLocation(fromLocation);

            String id = mapper.getColumnName(metaObject.getModelGUID(), metaObject.getName(), ConnectionBusConstants.ID);
            DsSelectorLocation idElementField = new DsSelectorLocation(caseTableName + '.' + id);

            DsSelectorLocation parentColumn = childColumn;
            WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
            whereTerm.setLeftElementField(idElementField);
            whereTerm.setRightElementField(parentColumn);
            queryMapperStore.addIdReference(parentColumn);

            WhereClause whereClause = new WhereClause();
            whereClause.addItem(whereTerm);
            joinClauseElement.setWhereClause(whereClause);
            query.addJoin(joinClauseElement);
            joinWithChildTable = true;
        }
        return joinWithChildTable;
    }

}

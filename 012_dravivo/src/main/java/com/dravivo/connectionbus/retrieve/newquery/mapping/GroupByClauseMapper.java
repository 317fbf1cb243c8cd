/*
 * Rewrites the original query's GROUP BY columns into mapped columns and records each one in the
 * shared query mapper store. The static entry point builds a one-shot instance around the store.
 * The private map then walks the group columns in order. Plain locations are resolved through the
 * where-term handler, and other columns go through the store's where clause mapper.
 */
package com.dravivo.connectionbus.retrieve.newquery.mapping;

import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;

public class GroupByClauseMapper {

    private IQueryMapperStore queryMapperStore;
    private Mapper mapper;

    private GroupByClauseMapper(IQueryMapperStore queryMapperStore) {
        this.queryMapperStore = queryMapperStore;
        this.mapper = queryMapperStore.getMapper();
    }

    public static void map(IQueryMapperStore queryMapperStore) {
        new GroupByClauseMapper(queryMapperStore).map();
    }

    /**
     * Does nothing when the query has no group columns; otherwise every column, resolved or not,
     * is added to the store in its original order.
     */
    private void map() {
        SelectColumns groupByColumns = queryMapperStore.getOriginalQuery().getGroupColumns();
        if (groupByColumns != null) {
            for (SelectColumn selectColumn : groupByColumns) {
                if (selectColumn instanceof SelectorLocation) {
                    SelectorLocation location = (SelectorLocation) selectColumn;
                    // A location that already carries an alias is added unchanged; only unaliased
                    // ones are resolved into a table column.
                    if (location.getAlias() == null) {
                        // add selector and make sure it is in the same table joins as the where table
                        ColumnDefinition columnDefinition = QueryColumnItemHandler.handleQueryWhereTermLocation(
                                getQueryMapperStore(),
                                location,
                                JoinOperator.JoinOperatorType.LEFT_OUTER);

                        selectColumn = columnDefinition.getLocation();
                    }
                } else {
                    // doublecheck aggregate function and set tableName etc except term (inside)
                    selectColumn = queryMapperStore.getWhereClauseMapper().
                            handleSelectColumn(null, selectColumn, false);
                }
                queryMapperStore.addGroupByColumn(selectColumn);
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

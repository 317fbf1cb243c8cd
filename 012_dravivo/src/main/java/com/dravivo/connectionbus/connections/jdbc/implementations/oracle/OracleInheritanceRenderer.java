/*
 * Changes how an insert-select statement gets its rows when the select list holds extended
 * functions. In that case the original query becomes a subquery of a new outer query that carries
 * a clone of the full select list. Literal values and extended functions are then removed from the
 * inner query's list, so the outer query computes them over the plain columns. Without extended
 * functions the base behavior is kept.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle;

import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.modelsynchronization.renderers.InheritanceRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.Value;

import java.util.Iterator;

public class OracleInheritanceRenderer extends InheritanceRenderer
{
    public OracleInheritanceRenderer(JDBCDataStore dataStore, DDLRenderer ddlRenderer) {
        super(dataStore, ddlRenderer);
    }

    @Override
    protected void setInsertQuerySource(InsertQuery insertQuery, SelectQuery selectQuery) {
        SelectColumns selectColumns = selectQuery.getSelectColumns();
        boolean hasExtendedFunction = hasExtendedFunction(selectColumns);
        if (hasExtendedFunction) {
            // Values and extended functions are computed in an outer query that
            // selects from the original query, which keeps only the plain columns
            SelectQuery oracleProofQuery = new SelectQuery();
            // The clone is taken before the loop below removes entries from selectColumns, the
            // list the inner query still uses.
            oracleProofQuery.setSelectColumns(selectColumns.clone());
            oracleProofQuery.setFrom(new FromClause(new SubQuery(selectQuery)));
            insertQuery.setInsertSelectQuery(oracleProofQuery);
            // An explicit Iterator is used because entries are deleted while walking the list;
            // plain columns stay in the inner query.
            for (Iterator<SelectColumn> iter = selectColumns.iterator(); iter.hasNext();) {
                SelectColumn selectColumn = iter.next();
                if (selectColumn instanceof Value || selectColumn instanceof ExtendedFunction) {
                    iter.remove();
                }
            }
        } else {
            super.setInsertQuerySource(insertQuery, selectQuery);
        }
    }

    /**
     * Returns true at the first ExtendedFunction and false for an empty list; Value entries alone
     * do not trigger the wrapping.
     */
    private boolean hasExtendedFunction(SelectColumns selectColumns) {
        for (SelectColumn selectColumn : selectColumns) {
            if (selectColumn instanceof ExtendedFunction) {
                return true;
            }
        }
        return false;
    }

}

/*
 * Renders the Oracle statement that removes a table's primary key constraint together with its
 * index, and appends it as one command to the list.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DropPrimaryKeyConstraintRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class OracleDropPrimaryKeyConstraintRenderer extends DropPrimaryKeyConstraintRenderer {

    public OracleDropPrimaryKeyConstraintRenderer(DDLRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(List<SQLCommand> statements, Table table) {
        StringBuilder sqlStatement = new StringBuilder();
        
        sqlStatement.append("ALTER TABLE ");
        sqlStatement.append(renderer.getIdentifierOpeningQuote());
        sqlStatement.append(table.getTableName());
        sqlStatement.append(renderer.getIdentifierClosingQuote());
        WhiteSpaceUtil.addNewLineWithTab(sqlStatement);
        sqlStatement.append("DROP CONSTRAINT ");
        sqlStatement.append(renderer.getIdentifierOpeningQuote());
        // The table must have a primary key; if getPrimaryKey() returns null, this line throws a
        // NullPointerException.
        sqlStatement.append(table.getPrimaryKey().getName());
        sqlStatement.append(renderer.getIdentifierClosingQuote());
        // The DROP INDEX clause makes Oracle also drop the index that enforced the key, instead of
        // keeping it after the constraint is gone.
        sqlStatement.append(" DROP INDEX");

        statements.add(new SQLCommandImpl(sqlStatement.toString()));
    }
}

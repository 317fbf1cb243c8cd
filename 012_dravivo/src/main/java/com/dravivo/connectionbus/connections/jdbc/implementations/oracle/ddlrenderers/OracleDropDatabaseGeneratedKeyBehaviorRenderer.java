/*
 * Renders the Oracle statement that removes database-generated key behavior for a primary key
 * column by dropping the sequence tied to its table. The sequence name is not read from the
 * column. The Oracle mapper derives it from the owning table's name, and one DROP SEQUENCE command
 * is appended to the list.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle.ddlrenderers;

import com.dravivo.connectionbus.connections.jdbc.implementations.oracle.OracleMapper;
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DropDatabaseGeneratedKeyBehaviorRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class OracleDropDatabaseGeneratedKeyBehaviorRenderer extends DropDatabaseGeneratedKeyBehaviorRenderer {
    
    public OracleDropDatabaseGeneratedKeyBehaviorRenderer(DDLRenderer renderer) {
        super(renderer);
    }
    
    @Override
    public void render(List<SQLCommand> statements, Column primaryKeyColumn) {
        // The cast requires the shared renderer's mapper to be an OracleMapper; with any other
        // mapper this line throws a ClassCastException.
        String sequenceName = ((OracleMapper) renderer.getMapper()).getTablePrimaryKeySequenceName(primaryKeyColumn.getTable().getTableName());
        
        StringBuilder dropSequenceSQL = new StringBuilder();
        dropSequenceSQL.append("DROP SEQUENCE ");
        dropSequenceSQL.append(renderer.getIdentifierOpeningQuote());
        dropSequenceSQL.append(sequenceName);
        dropSequenceSQL.append(renderer.getIdentifierClosingQuote());
        
        statements.add(new SQLCommandImpl(dropSequenceSQL.toString()));
    }
}

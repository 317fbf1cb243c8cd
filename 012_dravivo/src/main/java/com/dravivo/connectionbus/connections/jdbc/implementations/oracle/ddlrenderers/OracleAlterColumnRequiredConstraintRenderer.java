/*
 * Renders the Oracle statement that makes a column nullable or mandatory. The constructor builds
 * two template renderers from the shared DDL renderer's identifier quotes, one for each constraint
 * state. On each call, render picks one of them by the column's required flag and passes it the
 * target list to fill.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.AlterColumnRequiredConstraintRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.AlterColumnTypeRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.templaterenderers.TemplateAlterColumnTypeRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class OracleAlterColumnRequiredConstraintRenderer extends AlterColumnRequiredConstraintRenderer {
    
    /**
     * Used when the column is not required; its template ends the MODIFY clause with NULL rather
     * than NOT NULL.
     */
    private AlterColumnTypeRenderer alterColumnTypeRendererNull;
    private AlterColumnTypeRenderer alterColumnTypeRendererNotNull;
    
    public OracleAlterColumnRequiredConstraintRenderer(DDLRenderer renderer) {
        super(renderer);
        
        alterColumnTypeRendererNull = new TemplateAlterColumnTypeRenderer(renderer, "ALTER TABLE %s MODIFY (%s NULL)",
                renderer.getIdentifierOpeningQuote(), renderer.getIdentifierClosingQuote());
        // Both templates have two %s slots. The quote characters passed with them are the shared
        // renderer's own, so identifiers here are quoted the same way as in the rest of its
        // output.
        alterColumnTypeRendererNotNull = new TemplateAlterColumnTypeRenderer(renderer, "ALTER TABLE %s MODIFY (%s NOT NULL)",
                renderer.getIdentifierOpeningQuote(), renderer.getIdentifierClosingQuote());
    }
    
    @Override
    public void render(List<SQLCommand> statements, Column column) {
        // The column is passed twice to the type renderer. The required flag decides which of the
        // two renderers emits the statement, and so whether NULL or NOT NULL follows the definition.
        if (column.isRequired())
            alterColumnTypeRendererNotNull.render(statements, column, column);
        else
            alterColumnTypeRendererNull.render(statements, column, column);
    }
}

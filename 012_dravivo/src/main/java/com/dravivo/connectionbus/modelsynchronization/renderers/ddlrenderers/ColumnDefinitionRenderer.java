/*
 * Appends one column's definition to a caller's DDL buffer and creates no command itself. The
 * definition is the quoted name, the mapper's SQL type and an explicit nullability.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;

public class ColumnDefinitionRenderer extends ComponentRenderer
{

    public ColumnDefinitionRenderer( DDLRenderer renderer )
    {
        super(renderer);
    }

    public void render( StringBuilder ddlQuery, Column column )
    {

        ddlQuery.append(renderer.getIdentifierOpeningQuote());
        ddlQuery.append(column.getColumnName());
        ddlQuery.append(renderer.getIdentifierClosingQuote());

        ddlQuery.append(' ');

        String sqlType = renderer.getMapper().getSQLColumnDefinition(column);
        ddlQuery.append(sqlType);

        // Nullability is always written out: if the mapper returns T, a required column ends as
        // quoted name, T, NOT NULL, and any other column as quoted name, T, NULL.
        if (column.isRequired())
        {
            ddlQuery.append(" NOT");
        }
        ddlQuery.append(" NULL");
    }
}

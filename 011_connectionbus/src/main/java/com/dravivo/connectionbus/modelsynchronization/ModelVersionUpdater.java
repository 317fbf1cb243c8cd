/*
 * Writes the model version number, plus the project name when it is not empty, into the version
 * location that MappingConstants resolves from the store's mapper. It builds an OQL UpdateQuery
 * with one update term per value and renders it to SQL through the store's query renderer. The
 * values are bound, in the order the renderer collected them, as prepared statement parameters. A
 * SQLException is wrapped in ConnectionBusRuntimeException, and the connection and statement are
 * handed back to the store in every case.
 */
package com.dravivo.connectionbus.modelsynchronization;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.datastorage.shared.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ModelVersionUpdater {
    public static void updateModelVersion(JdbcDataStore store, String modelVersionNumber, String projectName)  {
        IOqlRenderer queryRenderer = store.getQueryRenderer();
        MappingConstants mappingConstants = new MappingConstants(store.getMapper());

        // No condition term is added, so the update is not narrowed to particular rows of the
        // version location.
        UpdateQuery updateQuery = new UpdateQuery(
            new FromLocation(mappingConstants.getVersion()));

        SelectorLocation modelVersionNumberSelector = new SelectorLocation(
            mappingConstants.getVersionModelVersionNumber());
        updateQuery.addUpdateTerm(new UpdateTerm(modelVersionNumberSelector, new ValueString(modelVersionNumber)));
        // A null or empty project name adds no term, and the stored project name is then left as
        // it is.
        if (StringUtils.isNotEmpty(projectName)) {
            SelectorLocation projectNameSelector = new SelectorLocation(
                mappingConstants.getVersionSprintrProjectName());
            updateQuery.addUpdateTerm(new UpdateTerm(projectNameSelector, new ValueString(projectName)));
        }

        // The rendered SQL holds parameter placeholders, and getParameterValues supplies the
        // matching values in placeholder order.
        QueryStringBuilder queryString = queryRenderer.render(updateQuery);
        Connection connection = null;
        PreparedStatement pstmt = null;
        try {
            connection = store.getConnection();
            pstmt = connection.prepareStatement(queryString.toString());
            // JDBC parameter indexes start at 1; with a project name, the version number is bound
            // at 1 and the project name at 2.
            int index = 1;
            for (ValueUnknown valueObject : queryString.getParameterValues()) {
                pstmt.setObject(index++, valueObject.getParameterValue());
            }
            pstmt.execute();
        }
        catch ( SQLException e ) {
            // The checked SQLException becomes a runtime exception, so callers are not required to
            // declare it.
            throw new ConnectionBusRuntimeException("Error during model version update", e);
        }
        finally {
            // Runs after success or failure; connection or pstmt may still be null if
            // getConnection or prepareStatement failed.
            store.closeConnection(connection, pstmt);
        }
    }
}

/*
 * Sets the model version number, and optionally a Sprintr project name, on the version record of
 * the synchronization data store. It builds an OQL update query from names resolved through the
 * store's mapper and renders it to SQL with positional parameters. It then binds those parameters
 * on a prepared statement, executes it, and releases the JDBC resources.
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
import com.dravivo.shared.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ModelVersionUpdater 
{
	/**
	 * A null or empty sprintrProjectName leaves the stored project name untouched, so only the
	 * version number is written.
	 */
	public static void updateModelVersion(JdbcDataStore modelSynchronizationJdbcDatastore, String modelVersionNumber, 
										  String sprintrProjectName)
	{
		IOqlRenderer queryRenderer = modelSynchronizationJdbcDatastore.getQueryRenderer ();
		
		// Resolving names through the same data store's mapper keeps the query's locations
		// consistent with what its renderer expects.
		MappingConstants constants = new MappingConstants (modelSynchronizationJdbcDatastore.getMapper ());

		// Update the modelVersionNumber of the version tuple.
		UpdateQuery updateQuery = new UpdateQuery (new FromLocation (constants.getVersion ()));						
		SelectorLocation selectorLocation = new SelectorLocation (constants.getVersionModelVersionNumber ());
		updateQuery.addUpdateTerm (new UpdateTerm (selectorLocation, new ValueString (modelVersionNumber)));
		
		// Optionally update the Sprintr project name of the version tuple.
		if (StringUtils.isNotEmpty (sprintrProjectName))
		{
			SelectorLocation sprintrSelectorLocation = new SelectorLocation (constants.getVersionSprintrProjectName ());
			updateQuery.addUpdateTerm (new UpdateTerm (sprintrSelectorLocation, new ValueString (sprintrProjectName)));
		}
		
		// Render only after all terms are added, since the rendered text and parameter list
		// capture the terms present at this point.
		QueryStringBuilder queryStringBuilder = queryRenderer.render (updateQuery);
		
		Connection connection = null;
		PreparedStatement statement = null;
		try 
		{
			connection = modelSynchronizationJdbcDatastore.getConnection ();
			statement = connection.prepareStatement (queryStringBuilder.toString ());
			
			// JDBC parameters are 1-based. With a project name, two values are bound at 1 and 2,
			// in the order the renderer listed them.
			int index = 1;
			for (ValueUnknown unknownValue : queryStringBuilder.getParameterValues ())
			{
				statement.setObject (index++, unknownValue.getParameterValue ());
			}
			
			statement.execute ();
		}
		catch (SQLException e) 
		{
			// Wrapping in an unchecked exception means callers need no throws clause.
			throw new ConnectionBusRuntimeException ("Error during model version update", e);
		}
		finally
		{			
			// Runs on success and failure alike. Either argument may still be null if
			// getConnection or prepareStatement threw.
			modelSynchronizationJdbcDatastore.closeConnection (connection, statement);
		}
	}
}

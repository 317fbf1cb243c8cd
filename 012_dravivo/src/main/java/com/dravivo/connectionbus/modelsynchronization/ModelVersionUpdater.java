/*
 * Writes the model version into the version table, and also the project name when that is
 * non-empty. It builds an OQL update query, renders it to SQL with placeholders and runs it over a
 * store connection.
 */
package com.dravivo.connectionbus.modelsynchronization;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOQLRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class ModelVersionUpdater {

	/**
	 * Parameter values are bound in the order the renderer collected them, starting at position 1.
	 * An SQLException is wrapped in a ConnectionBusRuntimeException, and the store closes the
	 * connection and statement in every case.
	 */
	public static void updateModelVersion(JDBCDataStore store, String modelVersion, String sprintrProjectName) {
		IOQLRenderer oqlRenderer = store.getQueryRenderer();
		MappingConstants constants = new MappingConstants(store.getMapper());
		UpdateQuery query = new UpdateQuery(new FromLocation(constants.getVersion()));
		query.addUpdateTerm(new UpdateTerm(new SelectorLocation(constants.getVersionModelVersionNumber()), new ValueString(modelVersion)));
		// isNotEmpty treats null and the empty string alike, so either one leaves the project name
		// column out of the update.
		if (StringUtils.isNotEmpty(sprintrProjectName))
			query.addUpdateTerm(new UpdateTerm(new SelectorLocation(constants.getVersionSprintrProjectName()), new ValueString(sprintrProjectName)));
				
		QueryStringBuilder qb = oqlRenderer.render(store.getComponent().createSystemContext(), query);
		
		Connection con = null;
		PreparedStatement st = null;
		try {
			con = store.getConnection();
			st = con.prepareStatement(qb.toString());
			int ix = 1;
			for (ValueUnknown v : qb.getParameterValues()) 
				st.setObject(ix++, v.getParameterValue());
			st.execute();
		} catch (SQLException e) {
			throw new ConnectionBusRuntimeException("Error during model version update", e);
		}
		finally {
			store.closeConnection(con, st);
		}
	}

}

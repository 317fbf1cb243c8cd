/*
 * Configures the shared DDL rendering for SQL Server. Its constructor sets square-bracket
 * identifier quoting and installs SQL Server specific renderers for column renames, type and
 * required-constraint changes, table renames, index drops, generated-key removal and inheritance.
 * Before the other DDL runs, it checks over a fresh connection whether the auto-number procedure
 * is present and queues it if not. Sequences are reported as unsupported.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers.SQLServerAlterColumnNameRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers.SQLServerAlterColumnRequiredConstraintRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers.SQLServerAlterColumnTypeRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers.SQLServerDropDatabaseGeneratedKeyBehaviorRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.ddlrenderers.SQLServerDropIndexRenderer;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.templaterenderers.TemplateAlterTableNameRenderer;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class SQLServerDDLRenderer extends DDLRenderer {

	public SQLServerDDLRenderer(JDBCDataStore jdbcDataStore) {
		super(jdbcDataStore);
		// Every renderer that asks this object for identifier quotes gets brackets, e.g. [Orders].
		setIdentifierOpeningQuote("[");
		setIdentifierClosingQuote("]");
		setAlterColumnNameRenderer(new SQLServerAlterColumnNameRenderer(this));
		setAlterColumnTypeRenderer(new SQLServerAlterColumnTypeRenderer(this));
		setAlterColumnRequiredConstraintRenderer(new SQLServerAlterColumnRequiredConstraintRenderer(this));
		// sp_rename takes string arguments, so the old and new table names are wrapped in single
		// quotes instead of brackets.
		setAlterTableNameRenderer(new TemplateAlterTableNameRenderer(this, "EXEC sp_rename %s, %s", "\'", "\'"));
		setDropIndexRenderer(new SQLServerDropIndexRenderer(this));
		// Unlike the other renderers, this one also receives the data store's component.
		setDropDatabaseGeneratedKeyBehaviorRenderer(new SQLServerDropDatabaseGeneratedKeyBehaviorRenderer(this, jdbcDataStore
				.getComponent()));
		setInheritanceRenderer(new SQLServerInheritanceRenderer(jdbcDataStore, this));
	}

	@Override
	public void renderCustomSQLCommands(List<SQLCommand> preCommands) {
		Connection connection = null;

		try {
			connection = getConnection();

			// When the procedure is missing or invalid, its creation is queued among the
			// pre-commands so it exists before later DDL needs it.
			if (!AutoNumberProcedureChecker.isValid(connection)) {
				preCommands.add(AutoNumberProcedureChecker.getAutoNumberProcedure(new MappingConstants(getMapper())));
			}
		} catch (SQLException e) {
			// SQL errors are rethrown unchecked, and the finally block closes the connection on
			// both paths, ignoring any error from close.
			throw new ConnectionBusRuntimeException(e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) { /* Exception can be ignored */
				}
			}
		}
	}

	/**
	 * SQL Server does not support sequences
	 */
	@Override
	public boolean supportsSequences() {
		// Callers that consult this flag use other generated-key mechanisms for SQL Server instead
		// of sequence DDL.
		return false;
	}

}

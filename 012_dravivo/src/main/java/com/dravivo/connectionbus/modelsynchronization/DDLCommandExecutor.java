/*
 * Runs a list of SQL commands, choosing for each whether it runs isolated on its own connection,
 * on the admin connection, or inside one shared transactional connection that is committed at the
 * end. execute is the entry point. It delegates to executeDDLCommands and turns any SQLException
 * into a ConnectionBusException whose message gives the SQL states, the error codes and the
 * failing command text collected by appendErrorText. currentCommand tracks the command in progress
 * while a batch runs.
 */
package com.dravivo.connectionbus.modelsynchronization;

import com.dravivo.connectionbus.connections.jdbc.ConnectionManager;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.CurrentSQLCommand;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.SystemUtils;

import scala.collection.JavaConverters;

public class DDLCommandExecutor
{
	private final ILogNode logger; 
	/**
	 * Replaced before each command runs and set back to null in execute's finally block, so it is
	 * non-null only while a batch runs.
	 */
	private CurrentSQLCommand currentCommand;
	private final ConnectionManager connectionManager;

	public DDLCommandExecutor(ConnectionManager connectionManager, ILogManager logManager) {
		logger = logManager.getLogNode("ConnectionBus_Validation");
		this.connectionManager = connectionManager;
	}

	/**
	 * Does nothing for a null or empty list. The message starts with the first exception's state
	 * and code and the failed command text, e.g. "Error (SQL State: X, Error Code: 5) on
	 * executing:" followed by the command, then one "Caused by" line per further SQLException.
	 */
	public void execute(List<SQLCommand> commands) throws ConnectionBusException {
		if (commands != null && commands.size() > 0) {
			StringBuilder executeError = new StringBuilder();
			try {
				executeDDLCommands(commands, executeError);
			}
			catch(SQLException e) {
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				// SQLException is iterable over its chained exceptions. Entries that are not
				// SQLExceptions give an empty fragment and are skipped after the first, while the
				// first always prints the header.
				for(Throwable ex : e) {
					StringBuilder exStringBuilder = new StringBuilder();
					if (ex instanceof SQLException) {
						SQLException sqlException = (SQLException)ex;
						exStringBuilder.append("(SQL State: ");
						exStringBuilder.append(sqlException.getSQLState());
						exStringBuilder.append(", Error Code: ");
						exStringBuilder.append(sqlException.getErrorCode());
						exStringBuilder.append(')');							
					}
					if (first) {
						first = false;
						sb.append("Error ");
						sb.append(exStringBuilder);
						sb.append(" on executing:");
						sb.append(SystemUtils.LINE_SEPARATOR);
						sb.append(SystemUtils.LINE_SEPARATOR);
						sb.append(executeError);							
					}
					else if (exStringBuilder.length() > 0) {
						sb.append(SystemUtils.LINE_SEPARATOR);
						sb.append("Caused by: ");
						sb.append(exStringBuilder);
					}
				}							
				sb.append(SystemUtils.LINE_SEPARATOR);
				sb.append(SystemUtils.LINE_SEPARATOR);
				sb.append("All changes are rolled back.");
				throw new ConnectionBusException(sb.toString(), e);
			}
			finally {
				this.currentCommand = null;
			}
		}
	}

	/**
	 * Opens the shared connection with auto-commit off on the first command that needs neither
	 * isolation nor the admin connection. It reuses that connection and one plain Statement for
	 * later such commands; parameterised commands use a PreparedStatement instead. It commits
	 * after commands flagged mustCommit and again after the loop. Any SQLException rolls back the
	 * shared connection and is rethrown, and the connection is closed in every case.
	 */
	private void executeDDLCommands(List<SQLCommand> commands, StringBuilder executeError) throws SQLException {
		Connection con = null;
		Statement st = null;
		try {
			int index = 0;
			int total = commands.size();
			for (SQLCommand command : commands) {
				index++;
				// The index is 1-based: for three commands it records 1, 2 and then 3.
				currentCommand = new CurrentSQLCommand(index, command.toString());
				logExecutingCommand(index, total, command);
				List<Object> params = JavaConverters.seqAsJavaListConverter(command.getParameters()).asJava();
				boolean hasParams = params != null && params.size() > 0;
				try {
					// Passes whether the shared connection is already open, so a command that must
					// be the only connection refuses to run once an earlier command has opened it.
					if (command.mustExecuteIsolated())
						executeIsolated(command, params, hasParams, con != null);
					else if (command.useSuperConnection())
						executeWithSuperconnection(command, params, hasParams);
					else {
						if (con == null) {
							con = connectionManager.getConnection();
							con.setAutoCommit(false);
						}
						if (hasParams)
							execute(con, command, params);
						else {
							if (st == null)
								st = con.createStatement();
							st.execute(command.getValue());
						}
						if (command.mustCommit())									
							con.commit();
					}
				}
				catch(SQLException e) {
					// Records the failing command text before rethrowing, so execute can include
					// it in the message.
					appendErrorText(executeError, command);
					throw e;
				}
			}
			if (con != null)
				con.commit();
		}
		catch(SQLException e) {
			rollback(con);
			throw e;
		}
		finally {
			closeConnection(con);
		}
	}

	private void appendErrorText(StringBuilder executeError, SQLCommand command) {
		executeError.append(command);
		executeError.append(SystemUtils.LINE_SEPARATOR);
		executeError.append(SystemUtils.LINE_SEPARATOR);			
		if (command.getExceptionInfoText() != null)
			executeError.append(command.getExceptionInfoText());
	}

	private void closeConnection(Connection con) {
		if (con != null) {
			try {
				try {
					// Restores auto-commit before closing. close still runs if that step fails,
					// and either failure is only logged.
					con.setAutoCommit(true);
				}
				finally {
					con.close();
				}
			}
			catch(Exception e) {
				logger.error("Error occurred on closing database connection: " + e.getLocalizedMessage());									
			}
		}
	}

	private void logExecutingCommand(int index, int total,
			SQLCommand command) {
		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Executing command ");
			sb.append(index);
			sb.append(" of ");
			sb.append(total);
			logger.debug(sb + " - " + command);
		}
	}

	private void rollback(Connection con) {
		if (con != null) {
			try {
				con.rollback();
			}
			catch(Exception e1) {
				logger.error("Exception occurred, but rollback also not succeeded: " + e1.getLocalizedMessage());										
			}
		}
	}

	/**
	 * Opens a new admin connection for each command and closes both the statement and the
	 * connection even when execution throws, so the SQLException still reaches executeDDLCommands.
	 */
	private void executeWithSuperconnection(SQLCommand command, List<Object> params, boolean hasParams) throws SQLException {
		Connection adminCon = connectionManager.getAdminConnection();
		try {
			if (hasParams)
				execute(adminCon, command, params);
			else {
				Statement adminSt = adminCon.createStatement();
				try {
					adminSt.execute(command.getValue());
				}
				finally {
					adminSt.close();
				}
			}
		}
		finally {
			adminCon.close();
		}
	}

	/**
	 * Failures here, timeouts included, are logged and not rethrown, so the batch goes on with the
	 * next command and no error text is recorded.
	 */
	private void executeIsolated(SQLCommand command, List<Object> params,
			boolean hasParams, boolean alreadyConnected) 
	{
		Callable<Boolean> callable = getIsolatedCommandCallable(command, params, hasParams, alreadyConnected);

		try {
			// A timeout of zero or less runs the command on the current thread with no limit.
			if (command.getTimeout() > 0)
				executeWithTimeout(callable, command);
			else
				callable.call();
		}
		catch(Throwable e) {
			StringBuilder sb = new StringBuilder();
			sb.append("Error on executing:");
			sb.append(SystemUtils.LINE_SEPARATOR);
			sb.append(SystemUtils.LINE_SEPARATOR);
			sb.append(command);
			sb.append(SystemUtils.LINE_SEPARATOR);
			sb.append(SystemUtils.LINE_SEPARATOR);
			sb.append("The following error occurred: " + e.getLocalizedMessage());
			logger.error(sb.toString());									
		}
	}

	/**
	 * Runs the command on a new thread and waits at most getTimeout milliseconds. An
	 * ExecutionException is unwrapped so the caller sees the command's own exception. On timeout
	 * the task is cancelled with interruption, and the message names the only-connection
	 * requirement when that flag is set.
	 */
	private void executeWithTimeout(Callable<Boolean> callable, SQLCommand command) throws InterruptedException, Throwable, TimeoutException
	{
		FutureTask<Boolean> future = new FutureTask<Boolean>(callable);
		new Thread(future).start();
		try {
			future.get(command.getTimeout(), TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			throw e.getCause();
		}
		catch(TimeoutException e) {
			future.cancel(true);
			if (command.mustBeTheOnlyConnection())
				throw new TimeoutException("There are already other connections to the database. This command requires a connection which is the only connection to the database.");
			else
				throw new TimeoutException(TimeoutException.class.getName());
		}
	}

	/**
	 * For an only-connection command, fails if the shared connection is open and otherwise resets
	 * the connection manager first. It then connects as admin or normally according to
	 * useSuperConnection, runs the command and closes the connection.
	 */
	private Callable<Boolean> getIsolatedCommandCallable(
			final SQLCommand command, final List<Object> params,
			final boolean hasParams, final boolean alreadyConnected) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				if (command.mustBeTheOnlyConnection()) {
					if (alreadyConnected)
						throw new ConnectionBusException("There are already other connections to the database. This command requires a connection which is the only connection to the database.");
					else	
						connectionManager.reset();
				}
				Connection adminCon;
				if (command.useSuperConnection()) 
					adminCon = connectionManager.getAdminConnection();
				else
					adminCon = connectionManager.getConnection();
				try {
					if (hasParams)
						execute(adminCon, command, params);
					else {
						Statement adminSt = adminCon.createStatement();
						try {
							adminSt.execute(command.getValue());
						}
						finally {
							adminSt.close();
						}
					}
				}
				finally {
					adminCon.close();
				}
				return true;
			}
		};
	}

	/**
	 * Binds parameters in list order to 1-based positions, e.g. [a, ts] binds a at 1 and ts at 2.
	 * Timestamp values use setTimestamp and all others setObject. The statement is closed even if
	 * execution fails.
	 */
	private void execute(Connection con, SQLCommand command, List<Object> params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(command.getValue());
		try {
			int paramIx = 0;
			for (Object param : params) {
				paramIx++;
				if (param instanceof Timestamp)
					ps.setTimestamp(paramIx, (Timestamp)param);
				else
					ps.setObject(paramIx, param);
			}
			ps.execute();
		}
		finally {
			ps.close();
		}
	}

	public CurrentSQLCommand currentCommand() {
		return currentCommand;
	}
}

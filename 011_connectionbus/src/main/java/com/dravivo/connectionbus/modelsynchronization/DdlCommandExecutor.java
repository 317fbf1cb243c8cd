/*
 * Runs an ordered list of SQL commands through a ConnectionManager. Ordinary commands share one
 * lazily opened connection with auto-commit off; it is committed after the last command, or
 * earlier where a command demands it, and rolled back when one fails. Commands marked for
 * super-connection or isolated execution each get their own connection outside that transaction,
 * and isolated failures are only logged. On failure, the public execute method turns the
 * SQLException chain and the failing command text into a single ConnectionBusException.
 * currentCommand records the command in progress and is cleared when execute returns.
 */
package com.dravivo.connectionbus.modelsynchronization;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.modelsynchronization.CurrentSQLCommand;
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.connections.jdbc.ConnectionManager;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import scala.collection.JavaConverters;

public class DdlCommandExecutor {
    private final ILogNode logger;
    private final ConnectionManager connectionManager;
    /**
     * Set before each command is run by executeDdlCommands and reset to null in execute's finally
     * block, so it is null whenever no list is being executed.
     */
    private CurrentSQLCommand currentCommand;

    public DdlCommandExecutor(ConnectionManager connectionManager, ILogManager logManager) {
        logger = logManager.getLogNode("ConnectionBus_Validation");
        this.connectionManager = connectionManager;
    }

    /**
     * A null or empty list does nothing. errorTextBuilder is filled by executeDdlCommands with the
     * text of the failing command only, and is then embedded in the exception message.
     */
    public void execute(List<SQLCommand> ddlCommands) throws ConnectionBusException {


       if (ddlCommands != null && ddlCommands.size() > 0) {
            StringBuilder errorTextBuilder = new StringBuilder();
            try {
                executeDdlCommands(ddlCommands, errorTextBuilder);
            } catch (SQLException sqle) {
                StringBuilder exceptionTextBuilder = new StringBuilder();
                boolean firstError = true;

                // Loop through the SQL Exception
                for (Throwable error : sqle) {
                    StringBuilder exceptionInfoTextBuilder = new StringBuilder();
                    if (error instanceof SQLException) {
                        SQLException sqlException = (SQLException) error;
                        exceptionInfoTextBuilder
                            .append("(SQL State: ")
                            .append(sqlException.getSQLState())
                            .append(", Error Code: ")
                            .append(sqlException.getErrorCode())
                            .append(')');
                    }

                    // The first error gives the header, e.g. "Error (SQL State: s, Error Code: c)
                    // on executing:", followed by the failing command text. Later entries add a
                    // "Caused by" line only when they are SQLExceptions; any other throwable
                    // leaves the info builder empty and adds nothing.
                    if (firstError) {
                        firstError = false;
                        exceptionTextBuilder
                            .append("Error ")
                            .append(exceptionInfoTextBuilder)
                            .append(" on executing:")
                            .append(System.lineSeparator())
                            .append(System.lineSeparator())
                            .append(errorTextBuilder);
                    } else {
                        if (exceptionInfoTextBuilder.length() > 0) {
                            exceptionTextBuilder.append(System.lineSeparator())
                                .append("Caused by: ")
                                .append(exceptionInfoTextBuilder);
                        }
                    }
                }

                exceptionTextBuilder
                    .append(System.lineSeparator())
                    .append(System.lineSeparator())
                    .append("All changes are rolled back.");
                throw new ConnectionBusException(exceptionTextBuilder.toString(), sqle);
            } finally {
                // Runs on success and on failure, so currentCommand() never reports a finished
                // command.
                currentCommand = null;
            }
        }
    }

    /**
     * Executes the statement as a prepared statement with the given parameters.
     */
    private void execute(Connection connection, SQLCommand ddlStatement, List<Object> parameters)
            throws SQLException {
        // A fresh PreparedStatement is made for each call and closed by try-with-resources; the
        // caller's connection stays open.
        try (PreparedStatement ps = connection.prepareStatement(ddlStatement.getValue())) {

        // JDBC parameter indexes start at 1, so index is incremented before use: two parameters
        // are bound at 1 and 2. Timestamp values go through setTimestamp and everything else
        // through setObject.
        int index = 0;
        for (Object parameter : parameters) {
            ++index;
            if (parameter instanceof Timestamp) {
                ps.setTimestamp(index, (Timestamp) parameter);
            } else {
                ps.setObject(index, parameter);
            }
        }

        ps.execute();
        }
    }

    private void executeDdlCommands(List<SQLCommand> ddlCommandList, StringBuilder errorTextBuilder)
            throws SQLException {
        // Both are created on the first command that needs the shared transaction and reused for
        // every later one; they stay null if every command is isolated or uses the super
        // connection.
        Connection connection = null;
        Statement statement = null;
        try {
            int counter = 0;
            int size = ddlCommandList.size();
            SQLCommand ddlStatement;
            for (SQLCommand command : ddlCommandList) {
                counter++;
                ddlStatement = command;
                // counter is the 1-based position of the command in the list, e.g. 3 for the third
                // command.
                currentCommand = new CurrentSQLCommand(counter, ddlStatement.toString());
                logExecutingCommand(counter, size, ddlStatement);
                // Parameters arrive as a Scala sequence and are converted to a Java List for JDBC
                // binding.
                List<Object> parameters = JavaConverters.seqAsJavaListConverter(ddlStatement.getParameters()).asJava();
                // A prepared statement is used only when there is at least one parameter;
                // otherwise the SQL text is run as it stands.
                boolean runAsPreparedStatements = (parameters != null && parameters.size() > 0);

                try {
                    if (ddlStatement.mustExecuteIsolated()) {
                        // Passing whether the shared connection is already open lets commands that
                        // must be the only connection fail rather than run alongside it.
                        executeIsolated(ddlStatement, parameters, runAsPreparedStatements, connection != null);
                    } else {
                        boolean requiresSuperconnection = ddlStatement.useSuperConnection();
                        if (requiresSuperconnection) {
                            executeWithSuperconnection(ddlStatement, parameters, runAsPreparedStatements);
                        } else {
                            if (connection == null) {
                                connection = connectionManager.getConnection();
                                // With auto-commit off, every following shared command belongs to
                                // one transaction until commit or rollback.
                                connection.setAutoCommit(false);
                            }

                            if (runAsPreparedStatements) {
                                execute(connection, ddlStatement, parameters);
                            } else {
                                if (statement == null) {
                                    statement = connection.createStatement();
                                }

                                statement.execute(ddlStatement.getValue());
                                // A duplicate index is only reported as a warning; turn it into an error
                                if (hasIndexCreationWarning(statement)) {
                                    // The warning is rethrown as an SQLException with the same
                                    // state and code, so it takes the normal failure path: error
                                    // text, rollback and the exception message.
                                    throw new SQLException("The index was not created because an index with a matching definition already exists.",
                                        "01550", 605);
                                }
                            }

                            // A command that must commit makes the work done so far permanent, so
                            // a later failure's rollback cannot undo it.
                            if (ddlStatement.mustCommit()) {
                                connection.commit();
                            }
                        }
                    }
                } catch (SQLException exception) {
                    // Only the failing command is recorded; the exception is rethrown so the outer
                    // catch rolls back.
                    appendErrorText(errorTextBuilder, ddlStatement);
                    throw exception;
                }
            }

            // Final commit of everything run on the shared connection since the last commit.
            if (connection != null) {
                connection.commit();
            }
        } catch (SQLException e) {
            // Rollback errors are only logged, so the original SQLException is the one rethrown.
            rollback(connection);
            throw e;
        } finally {
            // Close failures are logged rather than thrown, so they cannot replace an exception
            // already propagating.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    logger.error("Error occurred on closing statement: " + e.getLocalizedMessage());
                }
            }
            closeConnection(connection);
        }
    }

    /**
     * Only the first warning returned by getWarnings is checked; a null result means no warning
     * and yields false.
     */
    private boolean hasIndexCreationWarning(Statement statement) throws SQLException {
        return Optional.ofNullable(statement.getWarnings())
            .map(w -> w.getErrorCode() == 605 && w.getSQLState().equals("01550"))
            .orElse(false);
    }

    /**
     * Appends the command, two line breaks and then the command's own exception info text when it
     * has one.
     */
    private void appendErrorText(StringBuilder errorTextBuilder, SQLCommand ddlStatement) {
        errorTextBuilder
            .append(ddlStatement)
            .append(System.lineSeparator())
            .append(System.lineSeparator());
        if (ddlStatement.getExceptionInfoText() != null) {
            errorTextBuilder.append(ddlStatement.getExceptionInfoText());
        }
    }

    /**
     * Auto-commit is set back to true before closing, which undoes the setAutoCommit(false)
     * applied when the connection was opened. Any error is logged, not thrown.
     */
    private void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.setAutoCommit(true);
                connection.close();
            } catch (Exception e) {
                logger.error("Error occurred on closing database connection: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * The message is built only when debug logging is on, e.g. "Executing command 2 of 5 - "
     * followed by the command.
     */
    private void logExecutingCommand(int counter, int size, SQLCommand ddlStatement) {
        if (logger.isDebugEnabled()) {
            StringBuilder fullMessage = new StringBuilder();
            fullMessage.append("Executing command ").append(counter).append(" of ").append(size);
            logger.debug(fullMessage + " - " + ddlStatement);
        }
    }

    /**
     * A null connection means no shared transaction was opened, so there is nothing to roll back.
     */
    private void rollback(Connection connection) {
        if (connection != null) {
            try {
                connection.rollback();
            } catch (Exception e) {
                logger.error("Exception occurred, but rollback also not succeeded: " +
                    e.getLocalizedMessage());
            }
        }
    }


    /**
     * Executes a statement with a new, separate admin connection.
     */
    private void executeWithSuperconnection(SQLCommand ddlStatement, List<Object> parameters,
            boolean runAsPreparedStatements) throws SQLException {
        // A new admin connection is opened for each such command and closed by try-with-resources;
        // it is separate from the shared connection, so a rollback of the shared transaction does
        // not cover it.
        try (Connection superConnection = connectionManager.getAdminConnection()) {
            if (runAsPreparedStatements) {
                execute(superConnection, ddlStatement, parameters);
            } else {
                try (Statement statement = superConnection.createStatement()) {
                    statement.execute(ddlStatement.getValue());
                }
            }
        }
    }

    /**
     * Statements that need to be executed isolated run with a new, separate connection, which is not rolled back if the rest of the command
     * execution fails. Errors are logged, not thrown. Commands that must be the only connection fail if <value>hasOpenConnection</value> is
     * <value>true</value>.
     */
    private void executeIsolated(SQLCommand ddlStatement, List<Object> parameters, boolean runAsPreparedStatements,
            boolean hasOpenConnection) {
        Callable<Boolean> commandCallable = getIsolatedCommandCallable(ddlStatement, parameters, runAsPreparedStatements,
            hasOpenConnection);
        try {
            // A positive timeout runs the command on a separate thread with a millisecond limit;
            // zero or negative runs it on the calling thread with no limit.
            int timeOut = ddlStatement.getTimeout();
            if (timeOut > 0) {
                executeWithTimeout(commandCallable, ddlStatement);
            } else {
                commandCallable.call();
            }
        } catch (Throwable throwable) {
            StringBuilder errorMessageBuilder = new StringBuilder();
            errorMessageBuilder.append("Error on executing:")
                .append(System.lineSeparator())
                .append(System.lineSeparator())
                .append(ddlStatement)
                .append(System.lineSeparator())
                .append(System.lineSeparator())
                .append("The following error occurred: " + throwable.getLocalizedMessage());
            logger.error(errorMessageBuilder.toString());
        }
    }

    private void executeWithTimeout(Callable<Boolean> commandCallable, SQLCommand ddlStatement)
            throws InterruptedException, Throwable, TimeoutException {
        // The callable runs on a new thread and this thread waits at most getTimeout()
        // milliseconds for it.
        FutureTask task = new FutureTask(commandCallable);
        Thread thread = new Thread(task);
        thread.start();

        try {
            task.get(ddlStatement.getTimeout(), TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so the callable's own exception is what
            // executeIsolated logs.
            throw e.getCause();
        } catch (TimeoutException e) {
            // A command that must be the only connection gets a message about other open
            // connections when it times out.
            if (ddlStatement.mustBeTheOnlyConnection()) {
                throw new TimeoutException("There are already other connections to the database. This command requires a connection which is the "
                    + "only connection to the database.");
            }
            // Any other timeout carries the exception class name as its message.
            throw new TimeoutException(TimeoutException.class.getName());
        }
    }

    private Callable<Boolean> getIsolatedCommandCallable(final SQLCommand ddlStatement, final List<Object> parameters,
            final boolean runAsPreparedStatements, final boolean hasOpenConnection) {
        // The flags are captured when the callable is built, so a later change to the shared
        // connection does not affect the check.
        return () -> {
            // If the shared connection is already open the command is refused; otherwise the
            // connection manager is reset before a connection is taken.
            if (ddlStatement.mustBeTheOnlyConnection()) {
                if (hasOpenConnection) {
                    throw new ConnectionBusException("There are already other connections to the database. This command requires a connection which "
                        + "is the only connection to the database.");
                } else {
                    connectionManager.reset();
                }
            }

            Connection connection;
            if (ddlStatement.useSuperConnection()) {
                connection = connectionManager.getAdminConnection();
            } else {
                connection = connectionManager.getConnection();
            }

            try {
                if (runAsPreparedStatements) {
                    execute(connection, ddlStatement, parameters);
                } else {
                    try (Statement statement = connection.createStatement()) {
                        statement.execute(ddlStatement.getValue());
                    }
                }
            } finally {
                // The isolated connection is closed even when the statement fails, and the
                // exception still reaches the caller.
                connection.close();
            }
            // The result only signals success; the callers in this class ignore it.
            return true;
        };
    }

    /**
     * Returns null whenever execute is not running a command list.
     */
    public CurrentSQLCommand currentCommand() {
        return currentCommand;
    }
}

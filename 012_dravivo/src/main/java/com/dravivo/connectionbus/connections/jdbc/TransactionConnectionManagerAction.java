/*
 * Holds one database transaction's JDBC connection and also serves as a scheduled core action that
 * rolls the transaction back when it sits unused. getConnection opens the connection lazily and
 * marks it in use. setInUse(false) schedules this action to run after 10 minutes, and
 * setInUse(true) cancels that schedule. The transaction ends through commitDatabaseTransaction,
 * rollbackDatabaseTransaction or the timed execute, each of which unregisters the transaction id
 * from the TransactionConnectionManager and closes the connection. The savepoint methods use the
 * connection field directly, so getConnection must have run before them.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.DBMSType;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

class TransactionConnectionManagerAction extends CoreAction<Boolean> {
    private final ILogNode logger;

    private final UUID transactionId;
    private final ConnectionManager connectionManager;
    private final TransactionConnectionManager transactionConnectionManager;
    private Connection connection;
    private boolean isInUse;
    private RunnableScheduledFuture<?> scheduledActionFuture;
    /**
     * Maps caller-chosen ids to JDBC savepoints; adding a repeated id replaces the earlier map
     * entry.
     */
    private final Map<UUID, Savepoint> savepoints;
    private final ICore core;
	/**
	 * When true, the connection is wrapped by the configurator as a streaming connection, and its
	 * auto-commit mode is never changed by this class.
	 */
	private boolean useStreaming;

    public TransactionConnectionManagerAction(IContext context, ICore core, UUID transactionId, boolean useStreaming, ConnectionManager connectionManager, TransactionConnectionManager transactionConnectionManager) {
        super(context);
        this.core = core;
		this.useStreaming=useStreaming;
        this.logger = core.getLogger("ConnectionBus");
        this.transactionId = transactionId;
        this.metaInfo = new JSONObject().put("type", "TransactionConnectionManagerAction");
        this.connectionManager = connectionManager;
        this.transactionConnectionManager = transactionConnectionManager;
        this.savepoints = new HashMap<UUID, Savepoint>();
        this.setSystemAction(true);
    }

    public void addSavepoint(UUID savepointId) {
        try {
            Savepoint savepoint = null;
            // HSQLDB gets a savepoint named after the id's string form; other databases get an
            // unnamed savepoint, so the id exists only as the map key.
            if (DBMSType.HSQLDB.equals(connectionManager.getConfigurator().getConfiguration().getDBMSType())) {
                savepoint = connection.setSavepoint(savepointId.toString());
            } else {
                savepoint = connection.setSavepoint();
            }
            savepoints.put(savepointId, savepoint);
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    public void removeSavepoint(UUID id) {
        Savepoint savepoint = savepoints.remove(id);
        // Unknown ids are ignored, so removing the same id twice is harmless.
        if (savepoint == null) {
            // we could not find a correct savepoint
            return;
        }
        try {
            switch (connectionManager.getConfigurator().getConfiguration().getDBMSType()) {
            // savepoints are not released explicitly on these databases
            case ORACLE:
            case SQLSERVER:
                break;
            default:
                connection.releaseSavepoint(savepoint);
            }
        } catch (SQLException e) {
            logger.error(e);
        }
    }

    @Override
    public Boolean execute() {
        // Runs when the 10-minute schedule set by setInUse(false) fires; the result is always
        // true.
        internalRollbackDatabaseTransaction();
        return true;
    }

    public synchronized Connection getConnection() throws SQLException {
        // Marking the action in use first cancels any pending timeout rollback before the
        // connection is handed out, including when the connection already exists.
        setInUse(true);
        if (connection == null) {
        	if (useStreaming) {
            	connection=connectionManager.getConfigurator().createStreamingConnection(connectionManager.getConnection());
        	} else {
        		connection = connectionManager.getConnection();
        		// Turning auto-commit off keeps the statements in one transaction until commit or
        		// rollback; closeConnection turns it back on.
        		connection.setAutoCommit(false);
        	}
        }
        return connection;
    }

    public void commitDatabaseTransaction() {
        // Unregistered before the commit, so a failed commit, which is logged and rethrown, still
        // leaves the transaction removed and the connection closed.
        transactionConnectionManager.unregisterTransaction(transactionId);
        // Cancels the pending timeout so the scheduled action does not later roll back a
        // transaction that has already finished.
        if (scheduledActionFuture != null) {
            core.removeScheduledFuture(scheduledActionFuture);
        }
        try {
            connection.commit();
        } catch (SQLException e) {
            logger.error("Error occurred on commit database transaction. " + e.getLocalizedMessage());
            closeConnection();
            throw new ConnectionBusRuntimeException(e);
        }
        closeConnection();
    }

    public void rollbackDatabaseTransaction() {
        if (scheduledActionFuture != null) {
            core.removeScheduledFuture(scheduledActionFuture);
        }
        internalRollbackDatabaseTransaction();
    }

    public void rollbackSavepoint(UUID savepointId) {
        Savepoint savepoint = savepoints.get(savepointId);
        try {
            // Rolling back to a savepoint leaves its entry in the map, so it can be rolled back to
            // again or removed later.
            if (savepoint != null) {
                connection.rollback(savepoint);
            } else if (connection != null) {
                // no savepoint known, roll back the whole transaction
                connection.rollback();
            }
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    private void internalRollbackDatabaseTransaction() {
        // The transaction is unregistered first and the connection closed last, even when the
        // rollback fails. A rollback error is only logged, so callers never see it.
        transactionConnectionManager.unregisterTransaction(transactionId);
        if (connection != null) {
            try {
                connection.rollback();
            } catch (SQLException e) {
                logger.error("Error occurred on rollback database transaction. " + e.getLocalizedMessage());
            }
        }
        closeConnection();
    }

    private void closeConnection() {
    	if (connection == null) {
    		return;
    	}
    	// This undoes the setAutoCommit(false) from getConnection; streaming connections were
    	// never switched, so they are left alone.
    	if (!useStreaming) {
	        try {
	            connection.setAutoCommit(true);
	        } catch (SQLException e) {
	            logger.error("Error on set transaction mode off. " + e.getLocalizedMessage());
	        }
    	}
        try {
            connection.close();
        } catch (SQLException e) {
            // A connection that fails to close is reported to the ConnectionManager as invalid.
            connectionManager.invalidateConnection(connection);
            logger.error("Error on closing JDBC connection after transaction. " + e.getLocalizedMessage());
        }
    }

    public boolean isInUse() {
        return isInUse;
    }

    public synchronized void setInUse(boolean isInUse) {
        // Repeated calls with the same value return early, so a second setInUse(false) does not
        // schedule a second rollback.
        if (this.isInUse == isInUse) {
            // nothing to change
            return;
        }
        this.isInUse = isInUse;
        if (isInUse) {
            if (scheduledActionFuture != null) {
                core.removeScheduledFuture(scheduledActionFuture);
            }
        } else {
            // After 10 minutes without use, execute rolls back and closes the transaction, unless
            // getConnection, commit or rollback cancels the schedule first.
            scheduledActionFuture = core.schedule(this, 10, TimeUnit.MINUTES);
        }
    }
}

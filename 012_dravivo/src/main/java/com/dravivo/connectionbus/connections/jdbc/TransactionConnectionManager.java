/*
 * Maps each transaction id to a TransactionConnectionManagerAction that holds that transaction's
 * database connection. getConnection creates and registers the action on first use. Savepoint,
 * commit, rollback and release calls then look it up by id and do nothing when none is registered.
 * Each action is given this manager, which offers unregisterTransaction for removing its entry.
 * The map is a ConcurrentHashMap, and registration relies on its putIfAbsent.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.connectionbus.ConnectionBusStatistics;
import com.dravivo.core.component.ICore;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.datastorage.TransactionContext;
import com.dravivo.datastorage.TransactionIsolationLevel;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TransactionConnectionManager {
    protected static final long MINUTES_TO_WAIT_TO_ROLLBACK_TRANSACTION = 10;
    private ICore core;
    private ConnectionManager connectionManager;
    private ConcurrentHashMap<UUID, TransactionConnectionManagerAction> transactions = new ConcurrentHashMap<UUID, TransactionConnectionManagerAction>();

    public TransactionConnectionManager(ICore core, ConnectionManager connectionManager) {
        this.core = core;
        this.connectionManager = connectionManager;
    }

    public Connection getConnection(ExecutionContext ctx) throws SQLException {
        TransactionContext transactionContext = ctx.transactionContext().get();
        UUID transactionId = transactionContext.id();
        TransactionConnectionManagerAction transactionConnectionManager = this.transactions.get(transactionId);
        if (transactionConnectionManager == null) {
            // The underlying context must be an IContext. The action gets a new context created
            // from its session rather than the caller's own, and is flagged as streaming when the
            // isolation level is Streaming.
            IContext underlyingContext = (IContext) ctx.underlyingContext();
            boolean isStreamingContext = transactionContext.isolationLevel() == TransactionIsolationLevel.Streaming();
            transactionConnectionManager = new TransactionConnectionManagerAction(underlyingContext.getSession().createContext(), this.core, transactionId,
                    isStreamingContext, this.connectionManager, this);
            // Two threads may both build an action for a new id, but putIfAbsent keeps only the
            // first. The other thread uses the stored action, and COUNT_TRANSACTIONS is
            // incremented once per registered transaction.
            TransactionConnectionManagerAction oldTransactionConnectionManager = this.transactions.putIfAbsent(transactionId,
                    transactionConnectionManager);
            if (oldTransactionConnectionManager == null) {
                ConnectionBusStatistics.COUNT_TRANSACTIONS.getAndIncrement();
            } else {
                transactionConnectionManager = oldTransactionConnectionManager;
            }
        }
        return transactionConnectionManager.getConnection();
    }

    public void addSavepoint(UUID transactionId, UUID savepointId) {
        TransactionConnectionManagerAction transactionConnectionManager = this.transactions.get(transactionId);
        if (transactionConnectionManager != null) {
            transactionConnectionManager.addSavepoint(savepointId);
        }
    }

    public void removeSavepoint(UUID transactionId, UUID savepointId) {
        TransactionConnectionManagerAction transactionConnectionManager = this.transactions.get(transactionId);
        if (transactionConnectionManager != null) {
            transactionConnectionManager.removeSavepoint(savepointId);
        }
    }

    /**
     * Only marks the action as not in use; the connection is not closed here and the entry stays
     * registered.
     */
    public void closeConnection(TransactionContext transactionContext) {
        TransactionConnectionManagerAction transactionConnectionManagerAction = this.transactions.get(transactionContext.id());
        if (transactionConnectionManagerAction != null) {
            transactionConnectionManagerAction.setInUse(false);
        }
    }

    public void commitTransaction(UUID transactionId) {
        TransactionConnectionManagerAction transactionConnectionManager = this.transactions.get(transactionId);
        if (transactionConnectionManager != null) {
            transactionConnectionManager.commitDatabaseTransaction();
        }
    }

    public void rollbackTransaction(UUID transactionId) {
        TransactionConnectionManagerAction transactionConnectionManager = this.transactions.get(transactionId);
        if (transactionConnectionManager != null) {
            transactionConnectionManager.rollbackDatabaseTransaction();
        }
    }

    public void rollbackSavepoint(UUID transactionId, UUID savepointId) {
        TransactionConnectionManagerAction transactionConnectionManager = this.transactions.get(transactionId);
        if (transactionConnectionManager != null) {
            transactionConnectionManager.rollbackSavepoint(savepointId);
        }
    }

    /**
     * After removal, lookups for this id find nothing, and a later getConnection with the same id
     * registers a new action.
     */
    protected void unregisterTransaction(UUID transactionId) {
        this.transactions.remove(transactionId);
    }

    /**
     * Rolls back each registered transaction. ConcurrentHashMap iteration tolerates entries being
     * added or removed meanwhile, and may or may not see such changes.
     */
    public void rollbackAll() {
        for (TransactionConnectionManagerAction action : this.transactions.values()) {
            action.rollbackDatabaseTransaction();
        }

    }
}

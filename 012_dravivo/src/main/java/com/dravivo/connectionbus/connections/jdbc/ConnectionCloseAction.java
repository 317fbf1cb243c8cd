/*
 * Closes JDBC connections on a separate background thread, so callers can pass a connection to
 * addConnection and return at once. Connections wait in an unbounded queue. run takes them one at
 * a time, turns autocommit back on and closes each one, and asks the ConnectionManager to
 * invalidate any connection whose reset or close fails. start must be called once before queued
 * connections are handled. stop ends the worker either at its next flag check or by interrupting a
 * blocked take.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.core.internal.ICore;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class ConnectionCloseAction implements Runnable {
    private final ConnectionManager connectionManager;
    private final BlockingQueue<Connection> connections = new LinkedBlockingQueue<Connection>();
    private Thread thread;
    private final AtomicBoolean mustStop = new AtomicBoolean();
    /**
     * True from just before the stop check until take returns, so stop interrupts the thread only
     * while it waits for work, not while it is closing a connection.
     */
    private final AtomicBoolean isTaking = new AtomicBoolean();
    private final ILogNode logger;

    public ConnectionCloseAction(ICore core, ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        this.logger = core.getLogger("ConnectionBus");
    }

    public void start() {
        if (this.thread == null) {
            this.thread = new Thread(this, "CB-JDBC-CloseConnections");
        }
        // Thread.start rejects a thread that has already been started, so start is meant to be
        // called once per instance.
        this.thread.start();
    }

    public void stop() {
        if (this.thread != null) {
            this.mustStop.set(true);
            if (this.isTaking.get()) {
                this.thread.interrupt();
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                while (true) {
                    this.isTaking.set(true);
                    if (this.mustStop.get()) {
                        return;
                    }
                    Connection connection = this.connections.take();
                    this.isTaking.set(false);
                    try {
                        // Under JDBC, switching autocommit back on commits any open transaction,
                        // so the connection is closed in autocommit mode.
                        connection.setAutoCommit(true);
                        connection.close();
                    } catch (Throwable e) {
                        this.connectionManager.invalidateConnection(connection);
                        this.logger.error("Error on closing JDBC connection. " + e.getLocalizedMessage(), e);
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (Throwable e) {
                this.logger.error("Error on closing JDBC connection.", e);

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {
                }
            }
        }
    }

    public void addConnection(Connection connection) {
        if (connection != null) {
            this.connections.add(connection);
        }

    }
}

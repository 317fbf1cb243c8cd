/*
 * Closes JDBC statements, and then their connections, on a separate background thread fed by
 * addStatement through an unbounded queue. stop sets a flag that is checked before each take, and
 * interrupts the thread only while it waits in take. A connection whose autocommit reset or close
 * fails is invalidated through the ConnectionManager. Null statements are ignored.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.core.internal.ICore;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class StatementAndConnectionCloseAction implements Runnable {
    private final ConnectionManager connectionManager;
	private final BlockingQueue<Statement> statements = new LinkedBlockingQueue<Statement>();
	private Thread thread;
	private final AtomicBoolean mustStop = new AtomicBoolean();
	private final AtomicBoolean isTaking = new AtomicBoolean();
	private final ILogNode logger;

	public StatementAndConnectionCloseAction(ICore core, ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
		this.logger= core.getLogger("ConnectionBus");
	}

	public void start() {
		if (this.thread == null) {
			this.thread = new Thread(this, "CB-JDBC-CloseStatementsAndConnections");
		}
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
					final Statement statement = this.statements.take();
					this.isTaking.set(false);
					Connection connection = null;
					try {
						// The connection must be read before close, because JDBC statement methods
						// throw once the statement is closed. If getConnection itself fails,
						// connection stays null and only the statement error is logged.
						connection = statement.getConnection();
						statement.close();
					} catch (final Throwable e) {
						this.logger.error("Error on closing JDBC statement: " + e.getMessage());
					}
					if (connection != null) {
						try {
							connection.setAutoCommit(true);
							connection.close();
						} catch (final Throwable e) {
						    this.connectionManager.invalidateConnection(connection);
							this.logger.error("Error on closing JDBC connection: " + e.getMessage());
						}
					}
				}
			} catch (final InterruptedException e) {
				return;
			} catch (final Throwable t) {
				this.logger.error("Error on closing JDBC statement and connection: " + t.getMessage());
				try {
					Thread.sleep(1000);
				} catch (final InterruptedException e) {
				}
			}
		}
	}

	public void addStatement(Statement statement) {
		if (statement != null) {
			this.statements.add(statement);
		}
	}
}

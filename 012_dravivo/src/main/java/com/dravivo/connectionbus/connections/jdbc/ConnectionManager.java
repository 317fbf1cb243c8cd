/*
 * Hands out JDBC connections from the pooled data source built by a JDBCDataStoreConfigurator,
 * retrying failed opens with a growing pause and logging each failure. The constructor picks and
 * initializes the configurator for the DBMS type, so the pool exists before the first
 * getConnection. getConnection and getAdminConnection both open the connection inside
 * AccessController.doPrivileged. They pass any SQLException to a handler that either returns,
 * which means retry, or rethrows, which means give up. lastConnectionFailed is set by a final
 * connection-level failure and cleared, with an info log, on the next successful open.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.JDBCDataStoreConfiguration;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.pool2.ObjectPool;

public class ConnectionManager {
	private final JDBCDataStoreConfigurator configurator;
	private final DataSource dataSource;
	private final ILogNode logger;
	private boolean lastConnectionFailed;

	public ConnectionManager(final JDBCDataStoreConfiguration configuration, final ILogNode logger) {
		final JDBCDataStoreConfigurator configurator = JDBCDataStoreConfigurator.getInstance(configuration, logger);
		configurator.initialize();

		this.configurator = configurator;
		this.dataSource = configurator.getDataSource();
		this.logger = logger;
	}

	/**
	 * The attempt count and the pause work together: each failed attempt sleeps, then doubles the
	 * pause, and the handler rethrows once cnt exceeds 3. Example: attempts 1 to 3 fail and sleep
	 * 100, 200 and 400 ms; attempt 4 fails with cnt 4, so the SQLException reaches the caller
	 * after at most four tries. An InterruptedException during a pause is logged and the loop
	 * keeps retrying.
	 */
	public Connection getConnection() throws SQLException {
		Connection connection = null;
		int cnt = 0;
		int sleep = 100;
		while (connection == null) {
			cnt++;
			try {
				connection = AccessController.doPrivileged(new PrivilegedExceptionAction<Connection>() {
					@Override
					public Connection run() throws SQLException {
						return ConnectionManager.this.dataSource.getConnection();
					}
				});
			} catch (PrivilegedActionException exception) {
				final Throwable cause = exception.getCause();
				if (cause instanceof SQLException) {
					handleSQLException(cnt, (SQLException) cause);
					try {
						Thread.sleep(sleep);
						sleep *= 2;
					} catch (final InterruptedException e) {
						logger.error("InterruptedException while sleeping in ConnectionManager::getConnection:" + e.getMessage());
					}
				} else {
					// A checked cause other than SQLException is not retried; it leaves at once,
					// wrapped in ConnectionBusRuntimeException.
					throw new ConnectionBusRuntimeException(cause);
				}
			}
		}
		if (lastConnectionFailed) {
			logger.info("Successfully reconnected to database.");
			lastConnectionFailed = false;
		}
		return connection;
	}

	public void reset() {
		this.configurator.resetPool();
	}

	public void invalidateConnection(Connection connection) {
		this.configurator.invalidateConnection(connection);
	}

	/**
	 * Follows the same retry schedule as getConnection, but returns null without any attempt when
	 * the configurator has no admin data source, and never touches lastConnectionFailed.
	 */
	public Connection getAdminConnection() throws SQLException {
		Connection connection = null;
		int cnt = 0;
		int sleep = 100;
		boolean done = false;
		while (connection == null && !done) {
			cnt++;
			try {
				if (this.configurator.getAdminDataSource() != null) {
					connection = AccessController.doPrivileged(new PrivilegedExceptionAction<Connection>() {
						@Override
						public Connection run() throws SQLException {
							final Connection c = ConnectionManager.this.configurator.getAdminDataSource().getConnection();
							return c;
						}
					});
				} else {
					done = true;
				}
			} catch (PrivilegedActionException exception) {
				Throwable cause = exception.getCause();
				if (cause instanceof SQLException) {
					handleAdminConnectionSQLException(cnt, (SQLException) cause);
					try {
						Thread.sleep(sleep);
						sleep *= 2;
					} catch (InterruptedException e) {
						logger.error("InterruptedException while sleeping in ConnectionManager::getConnection:" + e.getMessage());
					}
				} else {
					throw new ConnectionBusRuntimeException(cause);
				}
			}
		}
		return connection;
	}

	public void shutdown() {
		configurator.shutdown();
	}

	/**
	 * Get the current configurator instance.
	 *
	 * @return The current configurator instance.
	 */
	public JDBCDataStoreConfigurator getConfigurator() {
		return configurator;
	}

	/**
	 * Chooses between retry and give-up: it returns normally to ask for another attempt and
	 * rethrows to stop. A missing data store, as the DBMS Mapper reports it, and any error for
	 * which the Mapper has a user-friendly message are rethrown on the first attempt, since
	 * retrying cannot help. Other errors first log the pool's active and idle connection counts.
	 */
	private void handleSQLException(int cnt, SQLException exception) throws SQLException {
		Mapper mapper = Mapper.getInstance(this.configurator.getConfiguration().getDBMSType());
		// ObjectUtils.equals compares the SQL states null-safely, so a state that is null on both
		// sides counts as a match.
		if (mapper.getDataStoreNotExistState() != null && mapper.getDataStoreNotExistState().ERROR_CODE == exception.getErrorCode()
				&& ObjectUtils.equals(mapper.getDataStoreNotExistState().SQL_STATE, exception.getSQLState())) {
			throw exception;
		}
		ObjectPool<?> objectPool = this.configurator.getObjectPool();
		if (objectPool != null) {
			StringBuilder builder = new StringBuilder();
			builder.append("Database connections: ");
			builder.append(objectPool.getNumActive());
			builder.append(" active, ");
			builder.append(objectPool.getNumIdle());
			builder.append(" idle.");
			this.logger.warn(builder.toString());
		}
		if (mapper.getUserFriendlyMessage(exception.getErrorCode(), exception.getSQLState()) != null) {
			throw exception;
		}

		if (cnt > 3) {
			this.logger.error("Opening JDBC connection to " + this.configurator.getConfiguration().getHostName() + ":"
					+ this.configurator.getConfiguration().getPortNumber() + " failed with SQLState: " + exception.getSQLState() + " Error code: "
					+ exception.getErrorCode() + " Message: " + exception.getMessage() + ", giving up...(4/4)");
			final String sqlState = exception.getSQLState();
			// Only SQLState class 08, or class 57 other than 57014, marks the connection as lost,
			// so the next successful getConnection logs a reconnect.
			if (sqlState != null && (sqlState.startsWith("08") || (sqlState.startsWith("57") && !sqlState.equals("57014")))) {
				this.lastConnectionFailed = true;
			}
			throw exception;
		}
		this.logger
				.error("Opening JDBC connection to " + this.configurator.getConfiguration().getHostName() + ":" + this.configurator.getConfiguration().getPortNumber()
						+ " failed with SQLState: " + exception.getSQLState() + " Error code: " + exception.getErrorCode() + " Message: " + exception.getMessage()
						+ " Retrying...(" + cnt + "/4)");
	}

	/**
	 * Mirrors handleSQLException, but without the pool statistics and without setting
	 * lastConnectionFailed.
	 */
	private void handleAdminConnectionSQLException(int cnt, SQLException exception) throws SQLException {
		Mapper mapper = Mapper.getInstance(this.configurator.getConfiguration().getDBMSType());
		if (mapper.getDataStoreNotExistState() != null && mapper.getDataStoreNotExistState().ERROR_CODE == exception.getErrorCode()
				&& ObjectUtils.equals(mapper.getDataStoreNotExistState().SQL_STATE, exception.getSQLState())) {
			throw exception;
		}
		if (mapper.getUserFriendlyMessage(exception.getErrorCode(), exception.getSQLState()) != null) {
			throw exception;
		}
		if (cnt > 3) {
			this.logger.error("Opening JDBC connection to " + this.configurator.getConfiguration().getHostName() + ":"
					+ this.configurator.getConfiguration().getPortNumber() + " failed with SQLState: " + exception.getSQLState() + " Error code: "
					+ exception.getErrorCode() + " Message: " + exception.getMessage() + ", giving up...(4/4)");
			throw exception;
		}
		this.logger
				.error("Opening JDBC connection to " + this.configurator.getConfiguration().getHostName() + ":" + this.configurator.getConfiguration().getPortNumber()
						+ " failed with SQLState: " + exception.getSQLState() + " Error code: " + exception.getErrorCode() + " Message: " + exception.getMessage()
						+ " Retrying...(" + cnt + "/4)");
	}
}

/*
 * Builds and owns the JDBC data sources for one database: a plain one and an admin one from the
 * subclass, plus a commons-dbcp2 pool layered over the plain one. getInstance picks the subclass
 * by DBMS type, and initialize must then run once. Until it does, the data source getters and
 * getObjectPool return null. ConnectionManager reads the data sources and uses resetPool,
 * invalidateConnection and shutdown to manage the shared object pool. The class also picks a query
 * renderer for the same DBMS type and supplies empty default SQL command lists.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.HsqldbDataStoreConfigurator;
import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.HsqldbRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.mysql.MySQLDataStoreConfigurator;
import com.dravivo.connectionbus.connections.jdbc.implementations.mysql.MySQLRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.oracle.OracleDataStoreConfigurator;
import com.dravivo.connectionbus.connections.jdbc.implementations.oracle.OracleRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.PostgreSQLDataStoreConfigurator;
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.PostgreSQLRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.SQLServerDataStoreConfigurator;
import com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.SQLServerRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOQLRenderer;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.JDBCDataStoreConfiguration;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.DataSourceConnectionFactory;
import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * JDBC data store configurator. This should be the base class for all data store configurator
 * implementations (e.q. for Oracle, MySQL, etc).
 */
public abstract class JDBCDataStoreConfigurator {
	private ObjectPool<PoolableConnection> objectPool;
	private DataSource nonPoolableDataSource;
	private DataSource dataSource;
	private DataSource adminDataSource;

	private final ILogNode logger;
	protected final JDBCDataStoreConfiguration configuration;

	protected JDBCDataStoreConfigurator(final JDBCDataStoreConfiguration configuration, final ILogNode logger) {
		this.configuration = configuration;
		this.logger = logger;
	}

	/**
	 * Only the five listed DBMS types are accepted; any other value throws
	 * ConnectionBusRuntimeException. The returned configurator is not yet initialized.
	 */
	public static JDBCDataStoreConfigurator getInstance(final JDBCDataStoreConfiguration configuration, final ILogNode logger) {
		switch (configuration.getDBMSType()) {
			case HSQLDB:
				return new HsqldbDataStoreConfigurator(configuration, logger);
			case MYSQL:
				return new MySQLDataStoreConfigurator(configuration, logger);
			case POSTGRESQL:
			   return new PostgreSQLDataStoreConfigurator(configuration, logger);
			case SQLSERVER:
				return new SQLServerDataStoreConfigurator(configuration, logger);
			case ORACLE:
				return new OracleDataStoreConfigurator(configuration, logger);
			default:
				throw new ConnectionBusRuntimeException("Invalid database type: " + configuration.getDBMSType());
		}
	}

	/**
	 * Order matters: the pool setup reads getNonPoolableDataSource, so createDataSource must run
	 * first or the connection factory would wrap null.
	 */
	public void initialize() {
		this.nonPoolableDataSource = createDataSource();
		this.adminDataSource = createAdminDataSource();
		this.dataSource = this.setupAndGetConnectionPoolingDataSource();
	}

	/**
	 * Creates a new data source.
	 *
	 * @return DataSource
	 */
	protected abstract DataSource createDataSource();

	/**
	 * Creates a new admin data source.
	 *
	 * @return DataSource
	 */
	protected abstract DataSource createAdminDataSource();

	/**
	 * GenericObjectPool.clear destroys only idle connections; connections that are borrowed stay
	 * usable and go back to the pool when closed. A failure is logged, not thrown.
	 */
	public void resetPool() {
		if (this.objectPool != null) {
			try {
				this.objectPool.clear();
			} catch (final Exception e) {
				this.logger.error("Error occurred on clearing the JDBC connection pool.", e);
			}
		}
	}

	/**
	 * Create connection.
	 *
	 * @param poolableConnection A connection.
	 * @return A streaming connection wrapping the given connection.
	 */
	public Connection createStreamingConnection(final Connection poolableConnection) {
		return new StreamingConnection(poolableConnection);
	}

	public abstract void createDatabase();

	/**
	 * Retrieve a list of initial SQL commands for the database.
	 *
	 * @param configuration to use to get configuration values.
	 * @return a list of SQL commands.
	 */
	public List<SQLCommand> getInitialDatabaseCommands(final Configuration configuration) {
		// Returns a new, empty, modifiable list on each call, which subclasses can override; the
		// configuration argument is not read here.
		final List<SQLCommand> initialCommands = new ArrayList<SQLCommand>();

		return initialCommands;
	}

	public List<SQLCommand> getPreanalysisMigrationCommands(JDBCDataStore dataStore, Version version) {
		// Likewise returns a new empty list; neither argument is read here.
		final List<SQLCommand> migrationCommands = new ArrayList<SQLCommand>();
		return migrationCommands;
	}

	/**
	 * Chooses from the same DBMS types as getInstance; an unknown type throws.
	 */
	public IOQLRenderer createQueryRenderer(final Mapper mapper) {
		switch (this.getConfiguration().getDBMSType()) {
			case HSQLDB:
				return new HsqldbRenderer(mapper);
			case MYSQL:
				return new MySQLRenderer(mapper);
			case POSTGRESQL:
				return new PostgreSQLRenderer(mapper);
			case SQLSERVER:
				return new SQLServerRenderer(mapper);
			case ORACLE:
				return new OracleRenderer(mapper);
			default:
				throw new ConnectionBusRuntimeException("No query renderer suitable for this database type [" + this.getConfiguration().getDBMSType().name() + "].");
		}
	}

	/**
	 * Removes a still-open connection from the pool so it is destroyed instead of reused. It peels
	 * off the wrappers in order: an optional StreamingConnection, then the pool's
	 * DelegatingConnection, whose delegate is the PoolableConnection the pool tracks. Closed
	 * connections are skipped. A failed cast, a null connection or a pool error is logged, not
	 * thrown. With no pool the call does nothing.
	 */
	public void invalidateConnection(final Connection connection) {
		if (this.objectPool != null) {
			try {
				if (!connection.isClosed()) {
					Connection con = connection;
					if (con instanceof StreamingConnection) {
						StreamingConnection streamingConnection = (StreamingConnection) con;
						con = streamingConnection.getDelegate();
					}
					DelegatingConnection<?> dbconnection = (DelegatingConnection<?>) con;
					PoolableConnection poolablecon = (PoolableConnection) dbconnection.getDelegate();
					this.objectPool.invalidateObject(poolablecon);
				}
			} catch (final Exception e) {
				this.logger.error("Error occurred on invalidating an invalid JDBC connection.", e);
			}
		}
	}

	/**
	 * Setup the datasource and return the ConnectionPoolingDataSource object that can be used to retrieve connections from the pool.
	 *
	 * @return A ConnectionPoolingDataSource object.
	 */
	private PoolingDataSource<PoolableConnection> setupAndGetConnectionPoolingDataSource() {
		// Wires the dbcp2 layers: the plain data source feeds a connection factory, the
		// PoolableConnectionFactory wraps that, and the GenericObjectPool creates its objects
		// through the PoolableConnectionFactory.
		final DataSourceConnectionFactory connectionFactory = new DataSourceConnectionFactory(this.getNonPoolableDataSource());
		final PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory, null);

		final GenericObjectPool<PoolableConnection> connectionPool = ConnectionPoolInitializer.createGenericObjectPool(poolableConnectionFactory);
		this.objectPool = connectionPool;

		// The factory needs a back-reference to the pool, so that closing a PoolableConnection
		// returns it to the pool instead of closing the physical connection.
		poolableConnectionFactory.setPool(connectionPool);

		// With blocking on, a borrow on a full pool waits up to ConnectionPoolingMaxWait ms before
		// it fails. Each configuration field read below must be present, with the exact boxed type
		// it is cast to. Otherwise initialize fails with a ClassCastException or
		// NullPointerException.
		connectionPool.setBlockWhenExhausted(true);
		connectionPool.setMaxWaitMillis((Long) this.configuration.getField("ConnectionPoolingMaxWait"));
		connectionPool.setMaxTotal(((Integer) this.configuration.getField("ConnectionPoolingMaxActive")).intValue());
		connectionPool.setMaxIdle(((Integer) this.configuration.getField("ConnectionPoolingMaxIdle")).intValue());
		connectionPool.setMinIdle(((Integer) this.configuration.getField("ConnectionPoolingMinIdle")).intValue());
		connectionPool.setTimeBetweenEvictionRunsMillis(((Long) this.configuration.getField("ConnectionPoolingTimeBetweenEvictionRunsMillis")).longValue());
		connectionPool.setSoftMinEvictableIdleTimeMillis(((Long) this.configuration.getField("ConnectionPoolingSoftMinEvictableIdleTimeMillis")).longValue());
		connectionPool.setNumTestsPerEvictionRun(((Integer) this.configuration.getField("ConnectionPoolingNumTestsPerEvictionRun")).intValue());

		this.logger.trace("ConnectionPooling successfully setup");
		final PoolingDataSource<PoolableConnection> dataSource = new PoolingDataSource<PoolableConnection>(connectionPool);
		// Lets getDelegate on a borrowed wrapper expose the underlying PoolableConnection, which
		// invalidateConnection depends on.
		dataSource.setAccessToUnderlyingConnectionAllowed(true);
		return dataSource;
	}

	public DataSource getNonPoolableDataSource() {
		return this.nonPoolableDataSource;
	}

	public DataSource getDataSource() {
		return this.dataSource;
	}

	public DataSource getAdminDataSource() {
		return this.adminDataSource;
	}

	/**
	 * Closes the pool and, as commons-pool does on close, its idle connections; errors are logged,
	 * not thrown.
	 */
	public void shutdown() {
		try {
			if (this.objectPool != null) {
				this.objectPool.close();
			}
		} catch (final Exception e) {
			this.logger.error("Error on releasing Connection Bus resources.", e);
		}
	}

	/**
	 * Get the current object pool instance.
	 *
	 * @return The current object pool instance.
	 */
	public ObjectPool<PoolableConnection> getObjectPool() {
		return this.objectPool;
	}

	/**
	 * Get the configuration that is used for this configurator.
	 *
	 * @return {@link JDBCDataStoreConfiguration}
	 */
	public JDBCDataStoreConfiguration getConfiguration() {
		return this.configuration;
	}

	public abstract String getSchemaPattern();

	public ILogNode getLogger() {
		return this.logger;
	}
}

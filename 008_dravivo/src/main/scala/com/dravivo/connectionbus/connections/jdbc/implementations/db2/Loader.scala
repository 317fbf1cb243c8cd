/*
 * Supplies DB2 support: it reports the type name "DB2" and, on each load call, builds a new
 * DB2DataStoreConfigurator from the given configuration, an authenticator built from that same
 * configuration, and the constructor's log node.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.db2

import com.dravivo.connectionbus.connections.jdbc.{DatabaseConfiguration, JdbcDataSourceConnectionFactory, JdbcDataStoreConfigurator, JdbcDataStoreConfiguratorLoader}
import com.dravivo.logging.ILogNode

/** @define param <dl><dt>configuration</dt><dd>Database configuration parameters.</dd></dl> */
class Loader(logNode: ILogNode) extends JdbcDataStoreConfiguratorLoader {

  override val dbmsType = "DB2"

  /** $param
   *
   * @return All required data for DB2.
   */
  override def load(configuration: DatabaseConfiguration): JdbcDataStoreConfigurator = {
    // Nothing is cached, so every call returns a separate configurator and authenticator.
    new DB2DataStoreConfigurator(configuration, new JdbcDataSourceConnectionFactory.ConfigurationAuthenticator(configuration), logNode)
  }
}

/*
 * Supplies the loader for the ORACLE DBMS type; each load call builds a new Oracle configurator
 * that shares the loader's log node.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle

import com.dravivo.connectionbus.connections.jdbc.{DatabaseConfiguration, JdbcDataSourceConnectionFactory, JdbcDataStoreConfigurator, JdbcDataStoreConfiguratorLoader}
import com.dravivo.logging.ILogNode

class Loader(logNode: ILogNode) extends JdbcDataStoreConfiguratorLoader {
  override val dbmsType: String = "ORACLE"

  override def load(configuration: DatabaseConfiguration): JdbcDataStoreConfigurator = {
    // Credentials come from the same configuration passed in.
    new OracleDataStoreConfigurator(configuration, new JdbcDataSourceConnectionFactory.ConfigurationAuthenticator(configuration), logNode)
  }
}

/*
 * Registers the SQLSERVER DBMS type: load builds a SqlServerDataStoreConfigurator from a
 * DatabaseConfiguration, pairing it with a ConfigurationAuthenticator over that same configuration
 * and the logger given at construction.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import com.dravivo.connectionbus.connections.jdbc.{DatabaseConfiguration, JdbcDataSourceConnectionFactory, JdbcDataStoreConfigurator, JdbcDataStoreConfiguratorLoader}
import com.dravivo.logging.ILogNode

class Loader(logNode: ILogNode) extends JdbcDataStoreConfiguratorLoader {
  override val dbmsType: String = "SQLSERVER"

  override def load(configuration: DatabaseConfiguration): JdbcDataStoreConfigurator = {
    new SqlServerDataStoreConfigurator(configuration, new JdbcDataSourceConnectionFactory.ConfigurationAuthenticator(configuration), logNode)
  }
}

/*
 * Builds the SAP HANA data store configurator from a database configuration, passing it a
 * configuration-based authenticator and this loader's log node.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.saphana

import com.dravivo.connectionbus.connections.jdbc.{DatabaseConfiguration, JdbcDataSourceConnectionFactory, JdbcDataStoreConfigurator, JdbcDataStoreConfiguratorLoader}
import com.dravivo.logging.ILogNode

class Loader(logNode: ILogNode) extends JdbcDataStoreConfiguratorLoader {
  override def load(configuration: DatabaseConfiguration): JdbcDataStoreConfigurator = new SapHanaDataStoreConfigurator(configuration, new JdbcDataSourceConnectionFactory.ConfigurationAuthenticator(configuration), logNode)

  /**
   * This DBMS type string is used exactly as written.
   */
  override val dbmsType = "SAPHANA"
}

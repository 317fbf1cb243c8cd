package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb

import com.dravivo.connectionbus.connections.jdbc.{DatabaseConfiguration, JdbcDataStoreConfigurator, JdbcDataStoreConfiguratorLoader}
import com.dravivo.logging.ILogNode

/**
 * Registered under the DBMS type "HSQLDB", and builds an HsqldbDataStoreConfigurator from the
 * given configuration, passing along the log node.
 */
class Loader(logNode: ILogNode) extends JdbcDataStoreConfiguratorLoader {

  override val dbmsType: String = "HSQLDB"

  override def load(configuration: DatabaseConfiguration): JdbcDataStoreConfigurator =
    new HsqldbDataStoreConfigurator(configuration, logNode)
}

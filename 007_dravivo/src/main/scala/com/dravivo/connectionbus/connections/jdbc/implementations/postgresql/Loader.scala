/*
 * Registered under the POSTGRESQL DBMS type, it builds a PostgreSqlDataStoreConfigurator whose
 * authenticator is taken from the same DatabaseConfiguration, and passes both log nodes through
 * unchanged.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql

import com.dravivo.connectionbus.connections.jdbc._
import com.dravivo.logging.ILogNode

class Loader(logNode: ILogNode, queryPlanLogger: ILogNode)
    extends JdbcDataStoreConfiguratorLoader {
  override val dbmsType: String = "POSTGRESQL"

  override def load(configuration: DatabaseConfiguration): JdbcDataStoreConfigurator =
    new PostgreSqlDataStoreConfigurator(configuration, new JdbcDataSourceConnectionFactory.ConfigurationAuthenticator(configuration), logNode, queryPlanLogger)
}

package com.dravivo.connectionbus.connections.jdbc.implementations.mysql

import com.dravivo.connectionbus.connections.jdbc.{DatabaseConfiguration, JdbcDataSourceConnectionFactory, JdbcDataStoreConfigurator, JdbcDataStoreConfiguratorLoader}
import com.dravivo.logging.ILogNode

/**
 * Registered under "MYSQL". Each load builds a MySqlDataStoreConfigurator and gives it an
 * authenticator created from the same configuration, together with the log node.
 */
class Loader(logNode: ILogNode) extends JdbcDataStoreConfiguratorLoader {

  override val dbmsType: String = "MYSQL"

  override def load(configuration: DatabaseConfiguration): JdbcDataStoreConfigurator =
    new MySqlDataStoreConfigurator(configuration, new JdbcDataSourceConnectionFactory.ConfigurationAuthenticator(configuration), logNode)
}

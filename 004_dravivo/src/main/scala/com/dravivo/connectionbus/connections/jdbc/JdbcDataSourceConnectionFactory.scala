package com.dravivo.connectionbus.connections.jdbc

import com.dravivo.connectionbus.connections.jdbc.JdbcDataSourceConnectionFactory.{Authenticator, UserPass}

import java.sql.Connection
import javax.sql.DataSource
import org.apache.commons.dbcp2.ConnectionFactory

/*
This ConnectionFactory will request a new connection from the DataSource provided when being constructed.
The DataSource is provided by the DataStoreConfigurator, which decides the driver to use based on the configuration
 */
object JdbcDataSourceConnectionFactory {

  case class UserPass(userName: String, password: String)

  trait Authenticator {
    def authenticate(): Option[UserPass]
  }

  class ConfigurationAuthenticator(configuration: DatabaseConfiguration) extends Authenticator {
    /**
     * Yields None unless both userName and password are set; a lone user name is never sent.
     */
    override def authenticate(): Option[UserPass] = for {
      userName <- configuration.userName
      password <- configuration.password
    } yield UserPass(userName, password)
  }

}

class JdbcDataSourceConnectionFactory(dataSource: DataSource, authenticator: Authenticator) extends ConnectionFactory {

  override def createConnection(): Connection = {
    authenticator.authenticate() match {
      case Some(UserPass(userName, password)) => dataSource.getConnection(userName, password)
      // Without credentials, the DataSource's own configured login is used.
      case None => dataSource.getConnection()
    }
  }

}

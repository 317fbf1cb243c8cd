/*
 * Builds MariaDB-driver data sources for a MySQL server from a JDBC URL that the companion's
 * constructJdbcUrl assembles, and creates the configured database through an admin source. Before
 * use, getInitialDatabaseCommands probes the server with the companion's SHOW GLOBAL VARIABLES and
 * CONVERT_TZ queries. It rejects STATEMENT binary logging and passes time-zone support on to
 * MySqlRenderer. URL assembly merges the original URL's properties, fixed driver properties and a
 * sessionVariables entry in which the sql_mode default replaces any value from the URL.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.mysql

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.configuration.DataStorageConfiguration
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.connections.jdbc.implementations.mysql.MySqlDataStoreConfigurator.{
  HasInnoDbFilePerTableQuery,
  HasInnoDbFileFormatBarracudaQuery,
  HasInnoDbLargePrefixQuery,
  HasStatementBinlogFormatQuery,
  HasTimeZoneInfoQuery
}
import com.dravivo.connectionbus.connections.jdbc.{DatabaseConfiguration, JdbcDataSourceConnectionFactory, JdbcDataStore, JdbcDataStoreConfigurator}
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.logging.ILogNode
import org.mariadb.jdbc.MariaDbDataSource

import java.sql.{Connection, ResultSet, SQLException}
import java.util
import javax.sql.DataSource
import scala.util.{Try, Using}
import scala.util.matching.Regex

class MySqlDataStoreConfigurator(config: DatabaseConfiguration, authenticator: JdbcDataSourceConnectionFactory.Authenticator, logNode: ILogNode) extends JdbcDataStoreConfigurator(config, authenticator, logNode) {
  /**
   * Vals initialise in declaration order, so getMapper must stay above getDmlRenderer; otherwise
   * MySqlRenderer would receive null.
   */
  override val getMapper: Mapper = new MySqlMapper()
  override val getDmlRenderer: IOqlRenderer = new MySqlRenderer(getMapper)

  override def getDdlRenderer(dataStore: JdbcDataStore): DdlRenderer = new MySqlDdlRenderer(dataStore)

  /**
   * The database name goes into the URL and is also set on the source; if it is None and the
   * configured URL names no database, constructJdbcUrl throws.
   */
  def createDataSource(): DataSource = {
    val dataSource = createDefaultDataSource(configuration.databaseName)
    configuration.databaseName.foreach(dataSource.setDatabaseName)
    dataSource
  }

  def createAdminDataSource(): Option[DataSource] = {
    // No database in the URL: the driver refuses a connection to a database that does not exist yet.
    Some(createDefaultDataSource(Some("")))
  }

  /**
   * READ COMMITTED is why getInitialDatabaseCommands refuses STATEMENT binlog format.
   */
  override def getDefaultTransactionIsolation: Option[Int] = Some(Connection.TRANSACTION_READ_COMMITTED)

  override def createStreamingConnection(connection: Connection): Connection =
    new MySqlStreamingConnection(connection)

  /**
   * Lists all schemas and fails if the configured name already exists, then creates it with utf8
   * and utf8_unicode_ci. An unset name makes the .get below throw, and that error is wrapped like
   * the others.
   */
  def createDatabase(): Unit = {
    def create: Boolean = {
      val databaseName: String = getConfiguration.databaseName.get

      Using.resource(getAdminDataSource.getConnection()) { con =>
        Using.resource(con.createStatement()) { stmt =>
          val databaseNames = stmt.executeQuery("SELECT SCHEMA_NAME AS `Database` FROM INFORMATION_SCHEMA.SCHEMATA;")

          while (databaseNames.next()) {
            // The match is exact and case-sensitive string equality against SCHEMA_NAME.
            if (databaseNames.getString(1) == databaseName) {
              throw new ConnectionBusRuntimeException(
                s"Error occurred. Database '$databaseName' must be created, but it exists already.")
            }
          }
        }

        Using.resource(con.createStatement()) { stmt =>
          stmt.execute(
            s"CREATE DATABASE `$databaseName` DEFAULT CHARACTER SET utf8 COLLATE utf8_unicode_ci;")
        }
      }
    }

    // Every exception from create, including the "exists already" one, is rethrown wrapped in a
    // new ConnectionBusRuntimeException; .get is reached only on success.
    Try {
      create
    }.recoverWith { case e: Exception =>
      throw new ConnectionBusRuntimeException(e)
    }.get
  }

  def getSchemaPattern(): String = null

  private def createDefaultDataSource(databaseName: Option[String]) = {
    // A port must be configured, because toOption.get throws when it is absent; SSL is off unless
    // useSsl is set.
    val jdbcUrl = MySqlDataStoreConfigurator.constructJdbcUrl(configuration.jdbcUrl, configuration.hostName,
      configuration.portNumber.toOption.get, databaseName, configuration.useSsl.getOrElse(false))

    val dataSource = new MariaDbDataSource(jdbcUrl)

    configuration.userName.foreach(dataSource.setUserName)
    configuration.password.foreach(dataSource.setPassword)
    dataSource
  }

  /**
   * Opens one connection for both probes and closes it before deciding; SQL errors become
   * ConnectionBusRuntimeException.
   */
  override def getInitialDatabaseCommands(dataStorageConfiguration: DataStorageConfiguration): util.List[SQLCommand] = {
    val (hasStatementBinlogFormat, hasTimeZoneInfo) =
      try {
        Using.resource(getDataSource.getConnection) { c =>
          (checkHasStatementBinlogFormat(c), checkHasTimeZoneInfo(c))
        }
      } catch {
        case e: SQLException =>
          throw new ConnectionBusRuntimeException(e)
      }
    if (hasStatementBinlogFormat) {
      throw new ConnectionBusRuntimeException(
        "The binary log format of your database is STATEMENT. Dravivo uses the Read Committed transaction isolation level by default. Only row-based logging can be used in case of this transaction isolation level. Please set the binlog_format database configuration value to ROW or MIXED instead of STATEMENT.")
    }
    // The result is stored through the MySqlRenderer companion rather than on this instance's
    // getDmlRenderer.
    MySqlRenderer.setHasTimeZoneInfo(hasTimeZoneInfo)
    // Nothing needs to run at start-up, so the list is empty; the method only validates and
    // records settings.
    new util.ArrayList[SQLCommand]
  }

  /**
   * CONVERT_TZ yields NULL when the server has no time-zone tables loaded, so the single row holds
   * false in that case.
   */
  private def checkHasTimeZoneInfo(connection: Connection) =
    withResultSet(connection, HasTimeZoneInfoQuery) { rs =>
      rs.next()
      rs.getBoolean(1)
    }

  /**
   * The filtered SHOW GLOBAL VARIABLES returns a row only when the variable has the given value,
   * so next() alone gives the answer; the three InnoDB checks below work the same way.
   */
  private def checkHasStatementBinlogFormat(connection: Connection) =
    withResultSet(connection, HasStatementBinlogFormatQuery) { rs => rs.next() }

  private[connectionbus] def hasInnoDbBarracudaFileFormat(connection: Connection) = {
    withResultSet(connection, HasInnoDbFileFormatBarracudaQuery) { rs => rs.next() }
  }

  private[connectionbus] def hasInnoDbLargePrefix(connection: Connection) = {
    withResultSet(connection, HasInnoDbLargePrefixQuery) { rs => rs.next() }
  }

  private[connectionbus] def hasInnoDbFilePerTable(connection: Connection) = {
    withResultSet(connection, HasInnoDbFilePerTableQuery) { rs => rs.next() }
  }

  /**
   * Using closes the result set and then the statement, even if f throws, so f must finish reading
   * inside the call.
   */
  private def withResultSet[A](connection: Connection, query: String)(f: ResultSet => A) = {
    Using.resource(connection.createStatement()) { statement =>
      Using.resource(statement.executeQuery(query)) { resultSet =>
        f(resultSet)
      }
    }
  }

  /**
   * Integer.MIN_VALUE is the MySQL drivers' signal to stream rows one at a time instead of
   * buffering the whole result.
   */
  override def getFetchSize(): Int = Integer.MIN_VALUE
}

object MySqlDataStoreConfigurator {
  val HasTimeZoneInfoQuery = "SELECT CASE WHEN CONVERT_TZ(now(), 'UTC', 'UTC') IS NOT NULL THEN true ELSE false END"
  val HasStatementBinlogFormatQuery = "SHOW GLOBAL VARIABLES WHERE Variable_name = 'binlog_format' AND Value = 'STATEMENT'"
  val HasInnoDbFileFormatBarracudaQuery = "SHOW GLOBAL VARIABLES WHERE Variable_name = 'innodb_file_format' and Value = 'Barracuda'"
  val HasInnoDbLargePrefixQuery = "SHOW GLOBAL VARIABLES WHERE Variable_name = 'innodb_large_prefix' and Value = 'ON'"
  val HasInnoDbFilePerTableQuery = "SHOW GLOBAL VARIABLES WHERE Variable_name = 'innodb_file_per_table' AND Value = 'ON'"

  private val JdbcUrlRegex: Regex = "([^/]+)//([^/]*)(?:/([^\\?]+))?(?:\\?(.*))?".r
  /**
   * The greedy prefix means only text after the last '?' is captured.
   */
  private val JdbcPropertiesRegex: Regex = ".*\\?(.*)".r
  private val sessionVariablesName: String = "sessionVariables"

  def constructJdbcUrl(originalUrl: Option[String], hostName: Option[String], portNumber: Option[Int],
                       database: Option[String], useSsl: Boolean): String = {
    case class OriginalValues(protocol: String, hosts: String, database: Option[String], properties: Option[String])

    val originalValues = originalUrl.map {
      case JdbcUrlRegex(origProtocol, origHosts, origDatabase, origProperties) =>
        OriginalValues(origProtocol, origHosts, Option(origDatabase), Option(origProperties))
      case url => throw new ConnectionBusRuntimeException(s"Cannot parse JDBC URL $url")
    }
    val protocol = originalValues.map(_.protocol).getOrElse("jdbc:mysql:")
    val hosts = hostName
      .map(portNumber.map(p => (h: String) => s"$h:$p").getOrElse((h: String) => h))
      .orElse(originalValues.map(_.hosts))
      .getOrElse("localhost")
    val databaseName = database
      .orElse(originalValues.flatMap(_.database))
      .getOrElse(throw new ConnectionBusRuntimeException("Database name is not set."))

    // PIPES_AS_CONCAT makes || concatenate strings in every session opened through this URL.
    val defaultSessionValues = Map("sql_mode" -> "'PIPES_AS_CONCAT'")
    val updatedSessionProperty = extractSessionVariables(originalUrl, defaultSessionValues)

    val properties: List[String] = List(
      "rewriteBatchedStatements=true",
      "allowMultiQueries=true",
      "serverTimezone=UTC",
      "useLegacyDatetimeCode=false",
      // session properties
      updatedSessionProperty
    ) ::: (if (useSsl) List("useSSL=true") else Nil)

    // properties of the original URL come first
    val allProperties = originalValues.flatMap(_.properties).foldRight(properties.mkString("&"))(_ + "&" + _)
    s"$protocol//$hosts/$databaseName?$allProperties"
  }

  type PropertyValues = List[String]

  /**
   * Only the first sessionVariables property is read. "?sessionVariables=a=1,sql_mode=X&y=2"
   * yields a=1 plus sql_mode='PIPES_AS_CONCAT', because defaults are added last.
   */
  private[mysql] def extractSessionVariables(jdbcUrl: Option[String], defaultSessionValues: Map[String, String]): String = {
    val urlPropertiesStringPart = jdbcUrl.collect { case JdbcPropertiesRegex(propertyString) => propertyString }
    val propertiesFromUrl = urlPropertiesStringPart.map(_.split("&")).getOrElse(Array.empty[String])
    val sessionValuesFromUrl = propertiesFromUrl
      .map { property =>
        // Splitting at the first '=' keeps '=' signs inside the value; a property with no '='
        // fails this pattern with a MatchError.
        val Array(name, value) = property.split("=", 2)
        name -> value.split(",").toList
      }
      .collectFirst { case (`sessionVariablesName`, values) => values }
      .map(_.map { s =>
        // Here there is no limit, so each session entry must contain exactly one '='.
        val Array(name, value) = s.split("=")
        name -> value
      }.toMap)
      .getOrElse(Map.empty)

    // defaults win over values given in the URL
    val requiredSessionValues = sessionValuesFromUrl ++ defaultSessionValues
    val finalSessionVariableValues = requiredSessionValues.map { case (k, v) => s"$k=$v" }
    // constructJdbcUrl always passes a sql_mode default, so the empty branch is never reached from
    // there.
    if (finalSessionVariableValues.nonEmpty)
      finalSessionVariableValues.mkString(s"$sessionVariablesName=", ",", "")
    else ""
  }
}

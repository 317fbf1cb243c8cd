/*
 * Builds SAP HANA JDBC data sources and the SQL mapper and renderers for them, and can create the
 * configured schema. Both data source factories go through createDefaultDataSource, which either
 * parses a configured JDBC URL into a host part and driver properties, or uses the configured host
 * and port. The properties then get credentials, SSL and transactional-LOB settings through the
 * implicit Properties helpers before being merged into the driver's own properties. The regular
 * data source is bound to the configured schema, while the admin source and createDatabase use it
 * without one.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.saphana

import scala.jdk.CollectionConverters.MapHasAsJava
import scala.util.Using

import java.util.Properties
import javax.sql.DataSource
import java.sql.Connection

import com.sap.db.jdbc.ConnectionProperty
import com.sap.db.jdbcext.DataSourceSAP
import com.dravivo.shared.util.StringUtils
import com.dravivo.logging.ILogNode
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.basis.connectionbus.ConnectionBusException
import com.dravivo.connectionbus.connections.jdbc.DatabaseConfiguration
import com.dravivo.connectionbus.connections.jdbc.JdbcDataSourceConnectionFactory
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreConfigurator
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer

class SapHanaDataStoreConfigurator(
    configuration: DatabaseConfiguration,
    authenticator: JdbcDataSourceConnectionFactory.Authenticator,
    logger: ILogNode
) extends JdbcDataStoreConfigurator(configuration, authenticator, logger) {

    /**
     * The DML renderer on the next line is built from this mapper, so this val must stay declared
     * before it.
     */
    override val getMapper: Mapper = new SapHanaMapper(this)

    override val getDmlRenderer: IOqlRenderer = new SapHanaDmlRenderer(getMapper, logger)

    def getDdlRenderer(dataStore: JdbcDataStore): DdlRenderer =
        new SapHanaDdlRenderer(dataStore)

    /**
     * The returned source is bound to the configured database name, used as the HANA schema, and
     * it fails fast if that name is missing or empty.
     */
    def createDataSource(): DataSource = {
        val dataSource = createDefaultDataSource
        val databaseName = configuration.databaseName
            .filter(_.nonEmpty)
            .getOrElse(throw new ConnectionBusRuntimeException("Database name is not set."))
        dataSource.setSchema(databaseName)
        dataSource
    }

    /**
     * Always present, and not bound to a schema, so it can reach a server where the target schema
     * does not exist yet.
     */
    def createAdminDataSource(): Option[DataSource] = Some(createDefaultDataSource)

    override def createStreamingConnection(connection: Connection): Connection =
        SapHanaStreamingConnection(connection)

    /**
     * Fails if the schema already exists, otherwise issues CREATE SCHEMA with the configured user
     * as owner. Name and user are put into the SQL unquoted.
     */
    override def createDatabase(): Unit = {
        val adminDataSource = createDefaultDataSource
        val databaseName = configuration.databaseName
            .filter(_.nonEmpty)
            .getOrElse(throw new ConnectionBusRuntimeException("Database name is not set."))
        val username = configuration.userName
            .filter(_.nonEmpty)
            .getOrElse(throw new ConnectionBusRuntimeException("Username is not set"))
        Using.resource(adminDataSource.getConnection()) { connection =>
            if (isSchemaPresent(connection, databaseName)) {
                throw new ConnectionBusException(
                    s"Error occurred. Database '$databaseName' must be created, but it exists already."
                )
            }
            // This statement closes before the enclosing connection does.
            Using.resource(connection.createStatement()) { s =>
                s.execute(s"CREATE SCHEMA $databaseName OWNED BY $username")
            }
        }
    }

    /**
     * The name is passed as a JDBC metadata pattern, so '_' and '%' act as wildcards.
     * isBeforeFirst is true only if the result has at least one row.
     */
    private def isSchemaPresent(connection: Connection, schemaName: String): Boolean =
        connection.getMetaData
            .getSchemas(null, schemaName)
            .isBeforeFirst()

    private def createDefaultDataSource: DataSourceSAP = {
        // Used only when no JDBC URL is configured, so host and port are both required here.
        def createSchemaBasedSource(): DataSourceSAP = {
            val port = configuration.portNumber.toOption.get
                .getOrElse(throw new ConnectionBusRuntimeException("Port number is not set."))
            val hostName = configuration.hostName
                .filter(_.nonEmpty)
                .getOrElse(throw new ConnectionBusRuntimeException("Host name is not set."))
            val dataSource = new DataSourceSAP()
            dataSource.setPort(port)
            dataSource.setServerName(hostName)
            dataSource
        }

        def createUrlBasedSource(url: String): (DataSourceSAP, Properties) = {
            val (hostNames, parameters) = splitUrlComponents(url)
            val dataSource = new DataSourceSAP()
            dataSource.setUrl(hostNames)
            (dataSource, parameters)
        }

        // A configured URL takes precedence; otherwise the host/port source starts with an empty
        // property set.
        val (dataSource, propertiesToAdd) = configuration.jdbcUrl
            .map(createUrlBasedSource)
            .getOrElse(createSchemaBasedSource() -> new Properties())
        // The helpers mutate and return the same Properties, so the order matters: credentials
        // from configuration overwrite any user or password taken from the URL, and transactional
        // LOBs default to false only if the URL did not set them.
        propertiesToAdd
            .addCredentials()
            .configureSsl()
            .configureTransactionalLobs()
        val properties = dataSource.getProperties()
        // The added properties overwrite matching keys that the driver source already had.
        properties.putAll(propertiesToAdd)
        dataSource.setProperties(properties)
        dataSource
    }

    def getSchemaPattern(): String =
        configuration.databaseName
            .filter(_.nonEmpty)
            .getOrElse(throw new ConnectionBusRuntimeException("Database name is not set."))

    private def splitUrlComponents(url: String): (String, Properties) = {
        val connectionURL = StringUtils.substringBeforeLast(url, "?")
        val urlProperties: Map[String, String] =
            StringUtils
                .substringAfterLast(url, "?")
                .split("[&;]")
                .filterNot(_.isEmpty())
                .map(_.split('='))
                .flatMap {
                    case Array(key, value) =>
                        val canonicalKey = ConnectionProperty.getCanonicalName(key)
                        if (ConnectionProperty.getConnectionProperty(canonicalKey) != null) {
                            Some(canonicalKey -> value)
                        } else {
                            logger.warn(s"Unknown parameter found in JDBC URL and will be ignored: $key")
                            None
                        }
                    // A segment without '=', or with more than one, such as "a=b=c", is rejected
                    // rather than skipped.
                    case e =>
                        throw new ConnectionBusRuntimeException(
                            s"Malformed option found in JDBC URL: ${e.mkString("=")}"
                        )
                }
                .toMap
        val properties = new Properties()
        properties.putAll(urlProperties.asJava)
        connectionURL -> properties
    }

    implicit class ConfigurableDataSource(props: Properties) {

        def configureSsl(): Properties = {
            // Only ever switches encryption on; an unset or false flag leaves any URL value in
            // place.
            if (configuration.useSsl.getOrElse(false)) {
                props.setProperty(ConnectionProperty.ENCRYPT.getName(), "true")
            }
            props
        }

        def configureTransactionalLobs(): Properties = {
            val transactionalLobs = ConnectionProperty.TRANSACTIONAL_LOBS.getName()
            if (!props.containsKey(transactionalLobs)) {
                props.setProperty(transactionalLobs, "false")
            }
            props
        }

        def addCredentials(): Properties = {
            configuration.userName.foreach(props.setProperty(ConnectionProperty.USER.getName(), _))
            configuration.password.foreach(props.setProperty(ConnectionProperty.PASSWD.getName(), _))
            props
        }

    }

}

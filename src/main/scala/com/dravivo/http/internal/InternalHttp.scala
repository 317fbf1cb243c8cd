package com.dravivo.http.internal

import java.nio.file.Paths

import com.dravivo.configuration.ConfigTypes.asParam
import com.dravivo.configuration.{ConfigParam, ConfigTypes, ConfigValue, Configuration, ConfigurationEventHandler}
import com.dravivo.http.configuration.{CertificateInfo, InternalProxyConfiguration, MapUnrestrictedType, NoProxy, ProxyWithCredentials, ProxyWithoutCredentials}
import com.dravivo.http.{HttpClientBuilder, IHttpRequestInterceptor, SslContext}
import com.dravivo.logging.{ILogManager, ILogNode}

import scala.collection.concurrent.TrieMap
import scala.util.matching.Regex

/** The runtime's outgoing HTTP: shared settings, the client builder and the request interceptors. */
trait InternalHttp {
  def configuration: HttpConfiguration
  def httpClientBuilder: HttpClientBuilder
  /** Interceptors with the host pattern they apply to, in the order they were added. */
  def httpRequestInterceptors: Seq[(Regex, IHttpRequestInterceptor)]
}

/** The settings shared by all outgoing HTTP clients. */
trait HttpConfiguration {
  def getMaxConnPerRoute: Option[Int]
  def getMaxConnTotal: Option[Int]
  /** Seconds after which an unused cached client is closed. */
  def getCleanupAfterSeconds: Int
  def proxyConfiguration: InternalProxyConfiguration
  /** The SSL context with the client certificate set for hostname, if one is set (the same instance until the settings change). */
  def sslContext(hostname: String): Option[SslContext]
}

/**
 * InternalHttp on the runtime's settings: Http.Client.MaxConnectionsPerRoute and
 * Http.Client.MaxConnectionsTotal (0: Apache's default), Http.Client.CleanupAfterSeconds,
 * Http.Proxy.Host/Port/User/Password (no host: no proxy) and Http.ClientCertificates /
 * Http.ClientCertificatePasswords (maps of host name to a PKCS12 file and its password).
 */
class InternalHttpImpl(logManager: ILogManager) extends InternalHttp with HttpConfiguration
  with Configuration with ConfigurationEventHandler {

  override val logger: ILogNode = logManager.getLogNode("HttpClient")

  private val MaxConnPerRoute = asParam("Http.Client.MaxConnectionsPerRoute")
  private val MaxConnTotal = asParam("Http.Client.MaxConnectionsTotal")
  private val CleanupAfterSeconds = asParam("Http.Client.CleanupAfterSeconds")
  private val ProxyHost = asParam("Http.Proxy.Host")
  private val ProxyPort = asParam("Http.Proxy.Port")
  private val ProxyUser = asParam("Http.Proxy.User")
  private val ProxyPassword = asParam("Http.Proxy.Password")
  private val ClientCertificates = asParam("Http.ClientCertificates")
  private val ClientCertificatePasswords = asParam("Http.ClientCertificatePasswords")

  override val config: scala.collection.mutable.Map[ConfigParam, ConfigValue] = scala.collection.mutable.Map(
    MaxConnPerRoute -> ConfigValue(ConfigTypes.Int, 0),
    MaxConnTotal -> ConfigValue(ConfigTypes.Int, 0),
    CleanupAfterSeconds -> ConfigValue(ConfigTypes.Int, 300),
    ProxyHost -> ConfigValue(ConfigTypes.String, ""),
    ProxyPort -> ConfigValue(ConfigTypes.Int, 8080),
    ProxyUser -> ConfigValue(ConfigTypes.String, ""),
    ProxyPassword -> ConfigValue(ConfigTypes.String, ""),
    ClientCertificates -> ConfigValue(MapUnrestrictedType, Map.empty[String, String]),
    ClientCertificatePasswords -> ConfigValue(MapUnrestrictedType, Map.empty[String, String])
  )

  private def value[T](param: ConfigParam): T = config(param).value.asInstanceOf[T]

  private val sslContexts = TrieMap.empty[String, Option[SslContext]]

  override val httpClientBuilder: HttpClientBuilder = new HttpClientBuilder(this)

  override def configuration: HttpConfiguration = this

  override def getConfiguration: Configuration = this

  override protected def afterConfigurationUpdated(configKeys: Set[ConfigParam]): Unit =
    if (configKeys.contains(ClientCertificates) || configKeys.contains(ClientCertificatePasswords)) sslContexts.clear()

  /** Nothing in this runtime adds request interceptors. */
  override def httpRequestInterceptors: Seq[(Regex, IHttpRequestInterceptor)] = Nil

  override def getMaxConnPerRoute: Option[Int] = Some(value[Int](MaxConnPerRoute)).filter(_ > 0)

  override def getMaxConnTotal: Option[Int] = Some(value[Int](MaxConnTotal)).filter(_ > 0)

  override def getCleanupAfterSeconds: Int = value[Int](CleanupAfterSeconds)

  override def proxyConfiguration: InternalProxyConfiguration =
    Option(value[String](ProxyHost)).filter(_.trim.nonEmpty) match {
      case None => NoProxy
      case Some(host) =>
        val port = value[Int](ProxyPort)
        Option(value[String](ProxyUser)).filter(_.nonEmpty) match {
          case Some(user) => ProxyWithCredentials(host.trim, port, user, Option(value[String](ProxyPassword)).getOrElse(""))
          case None => ProxyWithoutCredentials(host.trim, port)
        }
    }

  override def sslContext(hostname: String): Option[SslContext] =
    sslContexts.getOrElseUpdate(hostname,
      value[Map[String, String]](ClientCertificates).get(hostname).map { file =>
        val info = CertificateInfo(Some(Paths.get(file)), value[Map[String, String]](ClientCertificatePasswords).get(hostname))
        SslContext(info, null, hostname, logger)
      })
}

/*
 * Holds the settings for a JDBC database connection and its pool, and derives values from them.
 * The host string may carry a port. The companion's parseHost splits it, and hostName and
 * portNumber expose the two parts, with port errors returned as Left messages. databaseIdentifier
 * names the database, masking passwords in a JDBC URL through sanitizeJdbcUrl, and validate
 * reports missing required settings.
 */
package com.dravivo.connectionbus.connections.jdbc

import java.io.File

import com.dravivo.configuration.Configuration
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.DatabaseConfiguration._
import com.dravivo.shared.util.MiscUtils.MatchEx

import scala.util.matching.Regex

trait DatabaseConfiguration extends Configuration {
  def dbmsType: Option[DbmsType]

  def jdbcUrl: Option[String]

  def host: Option[String]

  def databaseName: Option[String]

  def useSsl: Option[Boolean]

  def oracleServiceName: Option[String]

  def userName: Option[String]

  def password: Option[String]

  def useIntegratedSecurity: Boolean

  def builtInDatabasePath: File

  def disableBulkInsert: Boolean

  def connectionPoolingMaxWait
  : scala.concurrent.duration.FiniteDuration

  def connectionPoolingMaxActive: Int

  def connectionPoolingMaxIdle: Int

  def connectionPoolingMinIdle: Int

  def connectionPoolingTimeBetweenEvictionRuns
  : scala.concurrent.duration.FiniteDuration

  def connectionPoolingSoftMinEvictableIdleTime
  : scala.concurrent.duration.FiniteDuration

  def connectionPoolingNumTestsPerEvictionRun: Int

  final def hostName: Option[String] =
    host.map(parseHost).flatMap(t => Option(t._1))

  /**
   * Right(None) when no host is set or it has no port part; a Left carries parseHost's error text.
   */
  final def portNumber
  : scala.util.Either[String, scala.Option[Int]] =
    host.map(parseHost).map(_._2).getOrElse(scala.util.Right(None))

  /**
   * A JDBC URL wins; otherwise Oracle is keyed by user name and others by database name, each
   * prefixed by "host/" when a host is set. The .get calls throw when the needed field is absent;
   * e.g. host "db:5432" with databaseName "sales" gives "db:5432/sales".
   */
  def databaseIdentifier: String =
    (dbmsType, jdbcUrl) match {
      case (_, Some(url)) => sanitizeJdbcUrl(url)
      case (Some(DbmsType.ORACLE), _) => hostOrNot + userName.get
      case _ => hostOrNot + databaseName.get
    }

  private def hostOrNot: String = host.fold("")(_ + "/")

  def validate: Option[String] =
    // Cases are tried in order, so a missing type is reported before a missing URL and name;
    // either URL or name alone passes the second check.
    MatchEx((dbmsType, jdbcUrl, databaseName)) whenMatch {
      case (None, _, _) =>
        "DatabaseType has no value."
      case (_, None, None) =>
        "DatabaseJdbcUrl or DatabaseName has no value."
    }

  /**
   * Stays unset until a subclass assigns it; the getter throws until then, and assigning null
   * leaves it unset.
   */
  private var _basePath: Option[File] = None

  protected def basePath: File =
    _basePath.getOrElse(throw new ConnectionBusRuntimeException("No base path has been configured."))

  protected def basePath_=(basePath: File): Unit =
    _basePath = Option(basePath)
}

object DatabaseConfiguration {
  /**
   * Splits at the last colon, but for a bracketed IPv6 address only when that colon follows the
   * closing ']'. E.g. "db:5432" gives ("db", Right(Some(5432))), "[::1]" keeps the whole string
   * with Right(None), and "db:" gives a Left because the port is empty.
   */
  private[jdbc] def parseHost(databaseHost: String): (String, scala.util.Either[String, scala.Option[Int]]) = {
    val lastcolon = databaseHost.lastIndexOf(':')

    def containsPort: Boolean = {
      val ipv6end = databaseHost.indexOf(']')
      val isIPv6Address = ipv6end != -1

      def isValidPortSeparator: Boolean =
        if (isIPv6Address) {
          lastcolon > ipv6end
        }
        else {
          lastcolon != -1
        }

      isValidPortSeparator
    }

    if (containsPort) {
      val hostName = databaseHost.substring(0, lastcolon)
      val portString = databaseHost.substring(lastcolon + 1)

      def evaluatePortNumber: Either[String, Option[Int]] = {
        def isValidNumber: Boolean =
          portString.nonEmpty && portString.forall(char => Character.isDigit(char))

        def parseNumber: scala.util.Either[String, Int] =
          if (isValidNumber) {
            // Digit strings of any length are capped at Int.MaxValue, so huge ports reach the
            // too-high check instead of overflowing.
            scala.util.Right(BigInt(portString).min(BigInt(Int.MaxValue)).toInt)
          }
          else {
            scala.util.Left(s"Invalid port number in database host: '$portString'.")
          }

        def checkValidity(a: Int): scala.util.Either[String, Int] =
          if (a < 0 || a > 65535) {
            scala.util.Left(s"Too high port number in database host: '$portString'.")
          }
          else {
            scala.util.Right(a)
          }

        parseNumber.flatMap(a => checkValidity(a)) match {
          case scala.util.Left(problem) => scala.util.Left(problem)
          case scala.util.Right(value) => scala.util.Right(Some(value))
        }
      }

      (hostName, evaluatePortNumber)
    }
    else {
      (databaseHost, scala.util.Right(None))
    }
  }

  // Patterns that locate password values inside JDBC URLs
  private val jdbcUrlRegexes: List[Regex] = List[Regex](
    "(?<=(?i:password)=)[^&);]+".r,
    "(?<=:(//)?[^/:]+[/:])[^/:@]+(?=@)".r
  )

  /**
   * foldRight applies the last pattern first; each match becomes asterisks, e.g. "password=abc;"
   * turns into "password=********;".
   */
  def sanitizeJdbcUrl(url: String): String =
    jdbcUrlRegexes.foldRight(url) { case (regex, urlValue) =>
      regex.replaceAllIn(urlValue, "********")
    }
}

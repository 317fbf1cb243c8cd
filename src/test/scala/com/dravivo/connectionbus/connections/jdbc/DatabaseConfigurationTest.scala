/*
 * Checks two values produced by a configuration from TestDataStores.configuration. The first is
 * the database identifier, which must mask the credential in every JDBC URL style. The second is
 * the host and port read from the DatabaseHost setting. The port comes back as Right of an
 * optional number, or as Left of an error message.
 */
package com.dravivo.connectionbus.connections.jdbc

import com.dravivo.connectionbus.TestDataStores
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DatabaseConfigurationTest {

  /**
   * Covers four credential styles: a query parameter, a semicolon-separated setting,
   * user/credential@ and user:credential@. An URL without any credential must come back unchanged.
   */
  @Test
  def databaseIdentifierNeverShowsThePassword(): Unit = Seq(
    "jdbc:postgresql://db:5432/app?user=u&password=s3cret&ssl=true" -> "jdbc:postgresql://db:5432/app?user=u&password=********&ssl=true",
    "jdbc:sqlserver://db;databaseName=app;Password=s3cret;user=u" -> "jdbc:sqlserver://db;databaseName=app;Password=********;user=u",
    "jdbc:oracle:thin:scott/s3cret@//db:1521/orcl" -> "jdbc:oracle:thin:scott/********@//db:1521/orcl",
    "jdbc:mysql://u:s3cret@db/app" -> "jdbc:mysql://u:********@db/app",
    "jdbc:oracle:thin:@db:1521/orcl" -> "jdbc:oracle:thin:@db:1521/orcl"
  ).foreach { case (url, identifier) =>
    assertEquals(identifier, TestDataStores.configuration("POSTGRESQL", url).databaseIdentifier, url)
  }

  @Test
  def hostAndPortAreParsedFromTheHostSetting(): Unit = {
    // The URL is empty, so hostName and portNumber are driven only by the DatabaseHost setting
    // given here.
    def hostAndPort(host: String) = {
      val c = TestDataStores.configuration("POSTGRESQL", "")
      c.updateConfiguration(Map("DatabaseHost" -> host))
      (c.hostName, c.portNumber)
    }
    assertEquals((Some("db"), Right(Some(5432))), hostAndPort("db:5432"))
    // A bracketed IPv6 address keeps its brackets, and the colons inside them are not read as the
    // port separator.
    assertEquals((Some("[::1]"), Right(Some(5432))), hostAndPort("[::1]:5432"))
    // Without a port after the brackets, the port is Right(None), not an error.
    assertEquals((Some("[::1]"), Right(None)), hostAndPort("[::1]"))
    assertEquals((Some("db"), Left("Too high port number in database host: '70000'.")), hostAndPort("db:70000"))
    // A port too long to fit an Int still gives the too-high message, not the invalid one.
    assertEquals((Some("db"), Left("Too high port number in database host: '54320000000'.")), hostAndPort("db:54320000000"))
    assertEquals((Some("db"), Left("Invalid port number in database host: 'x'.")), hostAndPort("db:x"))
  }
}

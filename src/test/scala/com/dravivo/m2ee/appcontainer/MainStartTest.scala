package com.dravivo.m2ee.appcontainer

import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{Assumptions, Test}

import java.io.File
import java.net.{HttpURLConnection, InetSocketAddress, Socket, URL}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.sql.{Connection, DriverManager}
import java.util.UUID
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.{Try, Using}

/**
 * Starts the program as the README says (Main with a settings file, the sample model), in a temporary folder and
 * on free loopback ports, and finds the tables of the sample model's entities in the database; the admin port
 * answers the runtime status. It runs on the embedded HSQLDB, and on the PostgreSQL and MariaDB servers on the
 * loopback address (as .ci/run starts them, with the user dravivo/dravivo), each time in a new database that the
 * start creates; without such a server the check is skipped, except under CI, where it fails.
 */
class MainStartTest {
  import MainStartTest._

  @Test
  def startCreatesTheModelsTables(): Unit = {
    startAndCheck(Map("DatabaseType" -> "HSQLDB", "DatabaseName" -> "start")) { running =>
      val database = new File(running.settings.basePath, "data/database/hsqldb/start/start")
      tables(DriverManager.getConnection(s"jdbc:hsqldb:file:$database;ifexists=true", "SA", ""))
    }
  }

  @Test
  def startCreatesTheModelsTablesOnPostgreSql(): Unit = startOnServer(PostgreSql)

  @Test
  def startCreatesTheModelsTablesOnMariaDb(): Unit = startOnServer(MariaDb)

  private def startOnServer(server: Server): Unit = {
    val name = freshDatabase(server, server.databaseType, "start_")
    try startAndCheck(server.settings(name))(_ => tables(server.connect(name)))
    finally server.drop(name)
  }

  private def startAndCheck(settings: Map[String, Any])(databaseTables: Main.Running => Set[String]): Unit =
    withStarted(_ => settings) { running =>
      val component = running.runtime.getMainComponent
      val entities = component.core.getMetaObjects.asScala.toSeq.filter(_.isPersistable())
      assertFalse(entities.isEmpty, "the sample model has entities")
      val expected = entities.map(e => component.connectionBus.getDatabaseTableName(e).toLowerCase).toSet

      val found = databaseTables(running)
      assertTrue(expected.subsetOf(found), s"tables of the model ${expected -- found} missing in ${found.toSeq.sorted}")

      val status = admin(running.adminPort, "runtime_status")
      assertEquals(0, status.getInt("result"), status.toString)
      assertEquals("running", status.getJSONObject("feedback").getString("status"))
    }

  /** The names of the tables of the connection's database (in lower case); closes the connection. */
  private def tables(connection: Connection): Set[String] = {
    val tables = mutable.Set.empty[String]
    Using.resource(connection) { c =>
      Using.resource(c.getMetaData.getTables(c.getCatalog, null, "%", Array("TABLE"))) { rs =>
        while (rs.next()) tables += rs.getString("TABLE_NAME").toLowerCase
      }
    }
    tables.toSet
  }
}

object MainStartTest {
  val Host = "127.0.0.1"
  val User = "dravivo"
  val Password = "dravivo"

  /** Starts the program in the folder on a settings file there: the settings, free ports and the log level WARNING. */
  def startIn(folder: File, settings: Map[String, Any]): Main.Running = {
    val settingsFile = new File(folder, "settings.json")
    val all = settings ++ Map("AdminPort" -> 0, "RuntimePort" -> 0, "LogLevel" -> "WARNING")
    Files.write(settingsFile.toPath, new JSONObject(all.asJava).toString.getBytes(StandardCharsets.UTF_8))
    Main.start(Some(settingsFile))
  }

  /**
   * Starts the program in a new temporary folder, its RuntimePath, on the settings (which may write files into the
   * folder), runs the test on it, then stops it and deletes the folder.
   */
  def withStarted(settings: File => Map[String, Any])(test: Main.Running => Unit): Unit = {
    val folder = Files.createTempDirectory("runtime-start").toFile
    val running = startIn(folder, settings(folder) + ("RuntimePath" -> folder.getPath))
    try test(running)
    finally {
      running.stop()
      deleteFolder(folder)
    }
  }

  /** Deletes the folder with all it holds. */
  def deleteFolder(folder: File): Unit =
    Files.walk(folder.toPath).sorted(java.util.Comparator.reverseOrder()).forEach(p => Files.deleteIfExists(p))

  /** The answer of the admin port to the action with its parameters (none by default). */
  def admin(port: Int, action: String, params: JSONObject = new JSONObject()): JSONObject = {
    val connection = new URL(s"http://127.0.0.1:$port/").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    connection.setRequestProperty("Content-Type", "application/json")
    Using.resource(connection.getOutputStream)(_.write(new JSONObject().put("action", action).put("params", params)
      .toString.getBytes(StandardCharsets.UTF_8)))
    val stream = if (connection.getResponseCode < 400) connection.getInputStream else connection.getErrorStream
    new JSONObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8))
  }

  /** A fresh database name with the prefix; skips (fails on CI) when the server does not answer. */
  def freshDatabase(server: Server, label: String, prefix: String): String = {
    val reachable = Try(Using.resource(new Socket())(_.connect(new InetSocketAddress(Host, server.port), 2000))).isSuccess
    if (!reachable && sys.env.get("CI").contains("true")) fail(s"No $label server on $Host:${server.port}.")
    Assumptions.assumeTrue(reachable, s"No $label server on $Host:${server.port}.")
    prefix + UUID.randomUUID().toString.replace("-", "").take(12)
  }

  /** A database server on the loopback address: the settings of a start on it, and a connection to a database. */
  abstract class Server(val databaseType: String, val port: Int, url: String, adminDatabase: String, dropSql: String => String) {
    def settings(database: String): Map[String, Any] = Map("DatabaseType" -> databaseType, "DatabaseHost" -> s"$Host:$port",
      "DatabaseName" -> database, "DatabaseUserName" -> User, "DatabasePassword" -> Password)

    def connect(database: String): Connection = DriverManager.getConnection(s"$url//$Host:$port/$database", User, Password)

    /** Drops the database when it exists; tries again while a server process of its own (autovacuum) still holds it. */
    def drop(database: String, attempts: Int = 20): Unit =
      Try(Using.resource(connect(adminDatabase))(c => Using.resource(c.createStatement())(_.execute(dropSql(database))))).recover {
        case _: java.sql.SQLException if attempts > 1 => Thread.sleep(250); drop(database, attempts - 1)
      }.get
  }

  object PostgreSql extends Server("POSTGRESQL", 5432, "jdbc:postgresql:", "postgres",
    name => s"""DROP DATABASE IF EXISTS "$name" WITH (FORCE)""")

  object MariaDb extends Server("MYSQL", 3306, "jdbc:mariadb:", "", name => s"DROP DATABASE IF EXISTS `$name`")
}

package com.dravivo.m2ee.appcontainer

import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.File
import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.sql.DriverManager
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * Starts the program as the README says (Main with a settings file, embedded HSQLDB, the sample model), in a
 * temporary folder and on free loopback ports, and finds the tables of the sample model's entities in the
 * database; the admin port answers the runtime status.
 */
class MainStartTest {

  @Test
  def startCreatesTheModelsTables(): Unit = {
    val folder = Files.createTempDirectory("runtime-start").toFile
    val settingsFile = new File(folder, "settings.json")
    Files.write(settingsFile.toPath, new JSONObject()
      .put("RuntimePath", folder.getPath)
      .put("DatabaseType", "HSQLDB")
      .put("DatabaseName", "start")
      .put("AdminPort", 0)
      .put("RuntimePort", 0)
      .put("LogLevel", "WARNING")
      .toString.getBytes(StandardCharsets.UTF_8))

    val running = Main.start(Some(settingsFile))
    try {
      val component = running.runtime.getMainComponent
      val entities = component.core.getMetaObjects.asScala.toSeq.filter(_.isPersistable())
      assertFalse(entities.isEmpty, "the sample model has entities")
      val expected = entities.map(e => component.connectionBus.getDatabaseTableName(e).toLowerCase).toSet

      val database = new File(folder, "data/database/hsqldb/start/start")
      val tables = mutable.Set.empty[String]
      Using.resource(DriverManager.getConnection(s"jdbc:hsqldb:file:$database;ifexists=true", "SA", "")) { connection =>
        Using.resource(connection.getMetaData.getTables(null, null, "%", Array("TABLE"))) { rs =>
          while (rs.next()) tables += rs.getString("TABLE_NAME").toLowerCase
        }
      }
      assertTrue(expected.subsetOf(tables), s"tables of the model ${expected -- tables} missing in ${tables.toSeq.sorted}")

      val status = admin(running.adminPort, "runtime_status")
      assertEquals(0, status.getInt("result"), status.toString)
      assertEquals("running", status.getJSONObject("feedback").getString("status"))
    } finally {
      running.stop()
      Files.walk(folder.toPath).sorted(java.util.Comparator.reverseOrder()).forEach(p => Files.deleteIfExists(p))
    }
  }

  private def admin(port: Int, action: String): JSONObject = {
    val connection = new URL(s"http://127.0.0.1:$port/").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    connection.setRequestProperty("Content-Type", "application/json")
    Using.resource(connection.getOutputStream)(_.write(new JSONObject().put("action", action).put("params", new JSONObject())
      .toString.getBytes(StandardCharsets.UTF_8)))
    new JSONObject(new String(connection.getInputStream.readAllBytes(), StandardCharsets.UTF_8))
  }
}

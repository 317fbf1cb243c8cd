package com.dravivo.connectionbus.modelsynchronization.datacopy

import com.dravivo.m2ee.appcontainer.Main
import com.dravivo.m2ee.appcontainer.MainStartTest.{admin, deleteFolder, startIn}
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.File
import java.nio.file.{Files, Paths}
import java.sql.DriverManager
import scala.util.Using

/**
 * Copy from a source database through the start of the program: a first start on an embedded HSQLDB "source"
 * creates the tables of the model and rows are stored; a start on an empty main database with the Source* settings
 * pointing at the source (ExecuteDatabaseChanges=false) copies the structure and the data: on a new database the
 * start runs both itself (the program runs the changes of a database it has just created); on an existing empty one
 * it stops before each step (structure copy, data copy, then the model's indexes and constraints): get_ddl_commands
 * lists it, execute_ddl_commands runs it and start resumes the start. The main database then has the source's
 * tables and rows.
 */
class CopyFromSourceThroughStartTest {

  @Test
  def newMainDatabase(): Unit = copyFromSource(existingMainDatabase = false)

  @Test
  def existingEmptyMainDatabase(): Unit = copyFromSource(existingMainDatabase = true)

  private def copyFromSource(existingMainDatabase: Boolean): Unit = {
    val folder = Files.createTempDirectory("copy-from-source").toFile
    val sourceFolder = new File(folder, "source")
    val mainFolder = new File(folder, "main")
    def url(runtime: File, name: String) = s"jdbc:hsqldb:file:${new File(runtime, s"data/database/hsqldb/$name/$name")}"
    def start(runtime: File, settings: Map[String, Any]): Main.Running = {
      runtime.mkdirs()
      startIn(runtime, settings ++ Map("DatabaseType" -> "HSQLDB", "RuntimePath" -> runtime.getPath,
        "ModelFile" -> Paths.get(getClass.getResource("/modelsync/model-v1.json").toURI).toString,
        "ExecuteDatabaseChanges" -> false))
    }
    def rows(jdbcUrl: String, sql: String): Seq[Seq[Any]] = Using.resource(DriverManager.getConnection(jdbcUrl + ";ifexists=true", "SA", "")) { c =>
      Using.resource(c.createStatement().executeQuery(sql)) { rs =>
        Iterator.continually(rs.next()).takeWhile(identity).map(_ => (1 to rs.getMetaData.getColumnCount).map(rs.getObject)).toList
      }
    }
    def tables(jdbcUrl: String): Set[String] = rows(jdbcUrl,
      "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'").map(_.head.toString.toLowerCase).toSet

    try {
      // the source: the first start creates the tables; two items are stored
      val source = start(sourceFolder, Map("DatabaseName" -> "source", "ExecuteDatabaseChanges" -> true))
      val (item, columns) = try {
        val bus = source.runtime.getMainComponent.connectionBus
        val meta = source.runtime.getMainComponent.core.getMetaObject("Sync.Item")
        val columns = Seq("Name", "Code", "Note").map(a => bus.getDatabaseColumnName(meta.getMetaPrimitive(a)))
        val entityId = bus.getEntityIdsByUUID.get(meta.getModelGUID)
        Using.resource(DriverManager.getConnection(url(sourceFolder, "source"), "SA", "")) { c =>
          Using.resource(c.prepareStatement(s"INSERT INTO \"${bus.getDatabaseTableName(meta)}\" (${("id" +: columns).map("\"" + _ + "\"")
            .mkString(", ")}) VALUES (?, ?, ?, ?)")) { insert =>
            for ((name, code, note) <- Seq(("Ann", 7, "short"), ("Bob", 123456, "a longer note"))) {
              insert.setLong(1, bus.newIdentifier(entityId)); insert.setString(2, name); insert.setInt(3, code)
              insert.setString(4, note); insert.executeUpdate()
            }
          }
        }
        (bus.getDatabaseTableName(meta), columns)
      } finally source.stop()
      val select = s"SELECT ${("id" +: columns).map("\"" + _ + "\"").mkString(", ")} FROM \"$item\" ORDER BY \"id\""
      val sourceRows = rows(url(sourceFolder, "source"), select)
      assertEquals(2, sourceRows.size)

      // the main database: empty, with the source settings; changes still pending are listed and run by admin actions
      if (existingMainDatabase) DriverManager.getConnection(url(mainFolder, "main") + ";shutdown=true", "SA", "").close()
      val main = start(mainFolder, Map("DatabaseName" -> "main", "SourceDatabaseType" -> "HSQLDB",
        "SourceDatabaseJdbcUrl" -> url(sourceFolder, "source"), "SourceDatabaseUserName" -> "SA", "SourceDatabasePassword" -> ""))
      try {
        var listed = admin(main.adminPort, "get_ddl_commands")
        var rounds = 0
        while (!listed.getJSONObject("feedback").getJSONArray("ddl_commands").isEmpty) {
          rounds += 1
          assertTrue(rounds <= 4, listed.toString)
          val executed = admin(main.adminPort, "execute_ddl_commands")
          assertEquals(0, executed.getInt("result"), executed.toString)
          admin(main.adminPort, "start")
          listed = admin(main.adminPort, "get_ddl_commands")
          assertEquals(0, listed.getInt("result"), listed.toString)
        }
        // the structure copy, the data copy, then the model's indexes and constraints the copied structure lacks
        assertEquals(if (existingMainDatabase) 3 else 0, rounds)
        assertEquals("running", admin(main.adminPort, "runtime_status").getJSONObject("feedback").getString("status"))
      } finally main.stop()

      val sourceTables = tables(url(sourceFolder, "source"))
      assertTrue(sourceTables.contains(item.toLowerCase), sourceTables.toString)
      assertEquals(sourceTables, tables(url(mainFolder, "main")))
      assertEquals(sourceRows, rows(url(mainFolder, "main"), select))

      // the main database is complete: a start without the source settings that may not change it runs
      val again = start(mainFolder, Map("DatabaseName" -> "main"))
      try assertEquals("running", admin(again.adminPort, "runtime_status").getJSONObject("feedback").getString("status"))
      finally again.stop()
    } finally deleteFolder(folder)
  }
}

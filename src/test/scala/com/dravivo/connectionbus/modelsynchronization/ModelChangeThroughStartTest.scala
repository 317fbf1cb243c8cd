package com.dravivo.connectionbus.modelsynchronization

import com.dravivo.m2ee.appcontainer.Main
import com.dravivo.m2ee.appcontainer.MainStartTest.{Server, admin, deleteFolder, freshDatabase, startIn}
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import java.io.File
import java.nio.file.{Files, Paths}
import java.sql.{Connection, DriverManager}
import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * A model change between two starts of the program (Main with a settings file): the first start creates the tables
 * of model v1 and rows are stored; the start with model v2 (an entity, an attribute, an association and an index
 * added, an attribute removed, one changed from integer to string, one from long to decimal, string lengths changed,
 * an entity and an attribute renamed (same ids; the entity's attribute without id keeps its data), an entity given a
 * generalization, one losing it and one changing it) and
 * ExecuteDatabaseChanges=false stops with the changes pending; get_ddl_commands lists them, execute_ddl_commands runs
 * them and the admin action start resumes the start; the database then matches v2 with the rows kept or moved, and a
 * further start finds nothing to change.
 */
class ModelChangeThroughStartTest {

  @Test
  def hsqldb(): Unit = {
    val folder = Files.createTempDirectory("model-change").toFile
    try modelChangeThroughStart(folder, Map("DatabaseType" -> "HSQLDB", "DatabaseName" -> "sync"), () =>
      DriverManager.getConnection(s"jdbc:hsqldb:file:${new File(folder, "data/database/hsqldb/sync/sync")};ifexists=true", "SA", ""))
    finally deleteFolder(folder)
  }

  /** The job on the database the settings name; connect opens a plain JDBC connection to that database. */
  def modelChangeThroughStart(folder: File, database: Map[String, Any], connect: () => Connection): Unit = {
    def start(model: String, executeChanges: Boolean): Main.Running = {
      startIn(folder, database ++ Map("RuntimePath" -> folder.getPath,
        "ModelFile" -> Paths.get(getClass.getResource(s"/modelsync/$model.json").toURI).toString,
        "ExecuteDatabaseChanges" -> executeChanges))
    }
    lazy val quote = Using.resource(connect())(_.getMetaData.getIdentifierQuoteString)
    def q(name: String): String = quote + name + quote
    def rows(sql: String): Seq[Seq[Any]] = Using.resource(connect()) { c =>
      Using.resource(c.createStatement().executeQuery(sql)) { rs =>
        Iterator.continually(rs.next()).takeWhile(identity).map(_ => (1 to rs.getMetaData.getColumnCount).map(rs.getObject)).toList
      }
    }
    /** Column name -> (type name, size) of a table, names in lower case. */
    def columns(table: String): Map[String, (String, Int)] = Using.resource(connect()) { c =>
      val md = c.getMetaData
      val name = Seq(table, table.toUpperCase).find(t => Using.resource(md.getTables(null, null, t, null))(_.next())).getOrElse(table)
      Using.resource(md.getColumns(null, null, name, "%")) { rs =>
        Iterator.continually(rs.next()).takeWhile(identity)
          .map(_ => rs.getString("COLUMN_NAME").toLowerCase -> (rs.getString("TYPE_NAME").toUpperCase, rs.getInt("COLUMN_SIZE"))).toMap
      }
    }

    /** (index name, column name) of the indexes of a table, in lower case. */
    def indexColumns(table: String): Seq[(String, String)] = Using.resource(connect()) { c =>
      Seq(table, table.toUpperCase).distinct.flatMap(t => Using.resource(c.getMetaData.getIndexInfo(null, null, t, false, false)) { rs =>
        Iterator.continually(rs.next()).takeWhile(identity).filter(_ => rs.getString("INDEX_NAME") != null)
          .map(_ => (rs.getString("INDEX_NAME").toLowerCase, String.valueOf(rs.getString("COLUMN_NAME")).toLowerCase)).toList
      })
    }
    def indexes(table: String): Seq[String] = indexColumns(table).map(_._1)

    // v1: the first start creates the tables; two items are stored
    val v1 = start("model-v1", executeChanges = true)
    val (item, itemColumns) = try {
      val bus = v1.runtime.getMainComponent.connectionBus
      val meta = v1.runtime.getMainComponent.core.getMetaObject("Sync.Item")
      val table = bus.getDatabaseTableName(meta)
      val column = Seq("Name", "Code", "Note", "Obsolete").map(a => a -> bus.getDatabaseColumnName(meta.getMetaPrimitive(a))).toMap
      val entityId = bus.getEntityIdsByUUID.get(meta.getModelGUID)
      Using.resource(connect()) { c =>
        Using.resource(c.prepareStatement(s"INSERT INTO ${q(table)} (${("id" +: Seq("Name", "Code", "Note", "Obsolete").map(column)).map(q)
          .mkString(", ")}) VALUES (?, ?, ?, ?, ?)")) { insert =>
          for ((name, code, note) <- Seq(("Ann", 7, "short"), ("Bob", 123456, "a longer note"))) {
            insert.setLong(1, bus.newIdentifier(entityId)); insert.setString(2, name); insert.setInt(3, code)
            insert.setString(4, note); insert.setString(5, "old"); insert.executeUpdate()
          }
        }
      }
      // a product (renamed to article in v2), a dog (gets the generalization animal), a cat (loses it) and a bird
      // (animal in v1, pet in v2)
      val core = v1.runtime.getMainComponent.core
      val context = core.createSystemContext()
      def create(entity: String, values: (String, Any)*): IDravivoObject = {
        val o = core.instantiate(context, entity)
        values.foreach { case (name, value) => o.setValue(context, name, value) }
        o
      }
      core.commit(context, java.util.List.of(create("Sync.Product", "Title" -> "Lamp", "Amount" -> 1234567890123L),
        create("Sync.Dog", "Breed" -> "Collie"), create("Sync.Cat", "Name" -> "Tom", "Lives" -> 9),
        create("Sync.Bird", "Name" -> "Tweety", "Wings" -> 2)))
      (table, column)
    } finally v1.stop()

    // v2 with ExecuteDatabaseChanges=false: the start stops with the changes pending, listed and run by admin actions
    val v2 = start("model-v2", executeChanges = false)
    try {
      assertNotEquals("running", admin(v2.adminPort, "runtime_status").getJSONObject("feedback").getString("status"))
      val bus = v2.runtime.getMainComponent.connectionBus
      val core = v2.runtime.getMainComponent.core
      val meta = core.getMetaObject("Sync.Item")
      val tag = bus.getDatabaseTableName(core.getMetaObject("Sync.Tag"))
      val association = core.getMetaAssociation("Sync.Item_Box")
      val price = bus.getDatabaseColumnName(meta.getMetaPrimitive("Price"))

      val listed = admin(v2.adminPort, "get_ddl_commands")
      assertEquals(0, listed.getInt("result"), listed.toString)
      val ddl = listed.getJSONObject("feedback").getJSONArray("ddl_commands").asScala.map(_.toString.toLowerCase).toSeq
      for (expected <- Seq(tag, bus.getDatabaseTableName(association), price, itemColumns("Obsolete"), itemColumns("Code"), itemColumns("Note")))
        assertTrue(ddl.exists(_.contains(expected.toLowerCase)), s"no DDL command names $expected in ${ddl.mkString("\n")}")

      assertTrue(columns(item).contains(itemColumns("Obsolete")), "nothing is changed before execute_ddl_commands")
      val executed = admin(v2.adminPort, "execute_ddl_commands")
      assertEquals(0, executed.getInt("result"), executed.toString)
      val started = admin(v2.adminPort, "start")
      assertEquals("running", started.getJSONObject("feedback").getString("status"), started.toString)

      val itemTable = columns(item)
      assertEquals(Set("id", itemColumns("Name"), itemColumns("Code"), itemColumns("Note"), price), itemTable.keySet)
      assertEquals(200, itemTable(itemColumns("Name"))._2)
      assertTrue(itemTable(itemColumns("Code"))._1.contains("CHAR"), itemTable.toString)
      assertEquals(20, itemTable(itemColumns("Code"))._2)
      assertEquals(5, itemTable(itemColumns("Note"))._2)
      assertTrue(columns(tag).contains(bus.getDatabaseColumnName(core.getMetaObject("Sync.Tag").getMetaPrimitive("Text"))), tag)
      val associationTable = columns(bus.getDatabaseTableName(association))
      assertTrue(associationTable.contains(bus.getDatabaseParentColumnName(association)) &&
        associationTable.contains(bus.getDatabaseChildColumnName(association)), associationTable.toString)
      assertTrue(indexes(bus.getDatabaseTableName(association)).exists(_.startsWith("idx_")), "the association's index")

      assertEquals(Seq(Seq("Ann", "7", "short", 1.5), Seq("Bob", "123456", "a lon", 1.5)),
        rows(s"SELECT ${(Seq("Name", "Code", "Note").map(itemColumns) :+ price).map(q).mkString(", ")} FROM ${q(item)} ORDER BY ${q("id")}")
          .map(r => r.take(3) :+ r(3).asInstanceOf[java.math.BigDecimal].doubleValue))

      // the index on Name; the renamed entity and attribute keep their rows; the long is now a decimal;
      // the dog is an animal now, the cat is no longer one, the bird is a pet
      assertTrue(indexColumns(item).exists { case (index, column) => column == itemColumns("Name").toLowerCase && index.startsWith("idx_") },
        indexColumns(item).toString)
      val context = core.createSystemContext()
      def all(xpath: String): Seq[IDravivoObject] = core.retrieveXPathQuery(context, xpath).asScala.toSeq
      val article = all("//Sync.Article")
      assertEquals(Seq("Lamp"), article.map(_.getValue[String](context, "Heading")))
      assertEquals(0, new java.math.BigDecimal(1234567890123L).compareTo(article.head.getValue[java.math.BigDecimal](context, "Amount")))
      assertEquals(Seq("Sync.Dog"), all("//Sync.Animal").map(_.getType()))
      assertEquals(Seq("Collie"), all("//Sync.Dog").map(_.getValue[String](context, "Breed")))
      assertEquals(Seq(9), all("//Sync.Cat").map(_.getValue[Integer](context, "Lives").intValue))
      assertEquals(Seq("Sync.Bird"), all("//Sync.Pet").map(_.getType()))
      assertEquals(Seq(2), all("//Sync.Bird").map(_.getValue[Integer](context, "Wings").intValue))
    } finally v2.stop()

    // the database matches v2: a start that may not change it runs
    val again = start("model-v2", executeChanges = false)
    try assertEquals("running", admin(again.adminPort, "runtime_status").getJSONObject("feedback").getString("status"))
    finally again.stop()
  }
}

object ModelChangeThroughStartTest {
  /** The job on a fresh database of the server, in a temporary folder; drops the database afterwards. */
  def onServer(server: Server): Unit = {
    val name = freshDatabase(server, server.databaseType, "sync_")
    val folder = Files.createTempDirectory("model-change").toFile
    try new ModelChangeThroughStartTest().modelChangeThroughStart(folder, server.settings(name), () => server.connect(name))
    finally {
      deleteFolder(folder)
      server.drop(name)
    }
  }
}

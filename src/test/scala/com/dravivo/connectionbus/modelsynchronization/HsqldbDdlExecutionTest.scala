/*
 * Runs renderer output against a real in-memory HSQLDB database. withDatabase gives each test
 * three things: a renderer, a run function that executes commands through DdlCommandExecutor, and
 * a rows function that returns query results as lists of column values. Each test creates its
 * table from a description and inserts rows with plain SQL. It then applies renderer changes and
 * checks both the stored values and what the database reports about its columns.
 */
package com.dravivo.connectionbus.modelsynchronization

import java.sql.Types

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.TestDataStores
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, PrimaryKey, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._
import scala.util.Using

/** The DDL the HSQLDB renderer produces for model changes, run by DdlCommandExecutor on an in-memory database. */
class HsqldbDdlExecutionTest {

  /**
   * Each name gives a separate mem: database. SHUTDOWN in the finally block closes that database
   * even when the test fails, so no tables are left for a later test that reuses the name.
   */
  private def withDatabase(name: String)(test: (DdlRenderer, Seq[SQLCommand] => Unit, String => Seq[Seq[Any]]) => Unit): Unit = {
    val manager = TestDataStores.connectionManager("HSQLDB", s"jdbc:hsqldb:mem:$name")
    val renderer = DdlRenderer.getInstance(TestDataStores.dataStore(manager))
    val executor = new DdlCommandExecutor(manager, TestDataStores.logManager)
    def run(commands: Seq[SQLCommand]): Unit = executor.execute(commands.asJava)
    // Opens a new connection for each query; the result set and the connection are closed through
    // Using.
    def rows(sql: String): Seq[Seq[Any]] = Using.resource(manager.getConnection) { c =>
      Using.resource(c.createStatement().executeQuery(sql)) { rs =>
        // Reads rows until next returns false. Each row becomes its column values in order,
        // fetched with getObject and 1-based indices.
        Iterator.continually(rs.next()).takeWhile(identity)
          .map(_ => (1 to rs.getMetaData.getColumnCount).map(rs.getObject).toSeq).toList
      }
    }
    try test(renderer, run, rows)
    finally Using.resource(manager.getConnection)(_.createStatement().execute("SHUTDOWN"))
  }

  /**
   * The extra columns are added to the table itself, after id. createTable therefore renders them
   * in that order, and the INSERTs can list their values by position.
   */
  private def orderTable(columns: (String, Int, Int, Int, Int)*): Table = {
    val table = new Table("shop$order")
    val id = new Column(table, "id", Types.BIGINT, 0, 0, 0, null, false, true)
    table.addColumn(id)
    columns.foreach { case (name, sqlType, length, precision, scale) =>
      table.addColumn(new Column(table, name, sqlType, length, precision, scale, null, false, false))
    }
    val pk = new PrimaryKey
    pk.addColumn(id)
    table.setPrimaryKey(pk)
    table
  }

  /**
   * Describes a column as it should be after the model change, as the target of columnTypeChange
   * or addAndFillColumn. It is not added to the table.
   */
  private def modelColumn(table: Table, name: String, sqlType: Int, length: Int, precision: Int = 0, scale: Int = 0,
                          default: String = null, autoNumber: Boolean = false): Column =
    new Column(table, name, sqlType, length, precision, scale, default, autoNumber, false)

  @Test
  def columnTypeChangesKeepTheValuesThatFit(): Unit = withDatabase("typechange") { (renderer, run, rows) =>
    val table = orderTable(("qty", Types.INTEGER, 0, 0, 0), ("name", Types.NVARCHAR, 200, 0, 0), ("price", Types.DECIMAL, 0, 20, 8))
    run(renderer.createTable(table))
    // Row 1 fits every target type except that its name is longer than 3 characters. Row 2 has a
    // NULL qty and a price with 9 integral digits, too many for DECIMAL(10, 2).
    run(Seq(new SqlCommandImpl("""INSERT INTO "shop$order" VALUES (1, 7, 'Alexander', 123.45), (2, NULL, 'Bo', 123456789.5)""")))

    val commands = renderer.columnTypeChange(table.getColumn("qty"), modelColumn(table, "qty", Types.NVARCHAR, 200)) ++
      renderer.columnTypeChange(table.getColumn("name"), modelColumn(table, "name", Types.NVARCHAR, 3)) ++
      renderer.columnTypeChange(table.getColumn("price"), modelColumn(table, "price", Types.DECIMAL, 0, 10, 2))
    // All three type changes run in a single call, in the order they were rendered.
    run(commands)

    // integer -> string(200) is cast, string(200) -> string(3) is cut, and a decimal that no longer fits becomes NULL
    assertEquals(Seq(Seq(1L, "7", "Ale", new java.math.BigDecimal("123.45")), Seq(2L, null, "Bo", null)),
      rows("""SELECT "id", "qty", "name", "price" FROM "shop$order" ORDER BY "id""""))
    // Rows are sorted by column name in descending order (qty, price, name). COLUMN_SIZE is
    // compared as a long, whatever Number type it comes back as.
    assertEquals(Seq(Seq("qty", "VARCHAR", 200L), Seq("price", "DECIMAL", 10L), Seq("name", "VARCHAR", 3L)),
      rows("""SELECT COLUMN_NAME, TYPE_NAME, COLUMN_SIZE FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS WHERE TABLE_NAME = 'shop$order'
             | AND COLUMN_NAME IN ('qty', 'name', 'price') ORDER BY COLUMN_NAME DESC""".stripMargin)
        .map(r => Seq(r(0), r(1), r(2).asInstanceOf[Number].longValue)))
  }

  @Test
  def addedColumnsAreFilledAndRenamesKeepTheValues(): Unit = withDatabase("addandrename") { (renderer, run, rows) =>
    val table = orderTable(("name", Types.NVARCHAR, 200, 0, 0))
    run(renderer.createTable(table))
    // The rows are inserted with only an id and a name, before status and nr exist.
    run(Seq(new SqlCommandImpl("""INSERT INTO "shop$order" VALUES (281474976710661, 'Ann'), (281474976710662, 'Bo')""")))

    // Adds and fills two columns, then renames name to title and the table to shop$purchase. The
    // query below must therefore use the new names.
    run(renderer.addAndFillColumn(modelColumn(table, "status", Types.NVARCHAR, 20, default = "New")) ++
      renderer.addAndFillColumn(modelColumn(table, "nr", Types.BIGINT, 0, default = "100", autoNumber = true)) ++
      renderer.alterColumnName(table.getColumn("name"), "title") ++
      renderer.alterTableName(table, "shop$purchase"))

    // existing rows get the default, and an autonumber counts on from its default by the object sequence number of the id
    assertEquals(Seq(Seq("Ann", "New", 104L), Seq("Bo", "New", 105L)),
      rows("""SELECT "title", "status", "nr" FROM "shop$purchase" ORDER BY "id""""))
  }
}

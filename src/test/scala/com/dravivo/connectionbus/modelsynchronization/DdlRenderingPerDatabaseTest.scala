/*
 * Builds table and column descriptions in memory and passes them to each database's DdlRenderer,
 * then compares the command text with the expected text per database. check runs one rendering
 * function against all seven renderers, in the order of databases. text turns commands into
 * comparable strings: it replaces random temporary column names with TMP and appends bound
 * parameters. Each test describes a model change once and lists the expected commands for every
 * database. Renderers differ in quoting, type names, and whether a change happens in place or
 * through a temporary column.
 */
package com.dravivo.connectionbus.modelsynchronization

import java.sql.Types

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.TestDataStores
import com.dravivo.connectionbus.connections.jdbc.implementations.oracle.OracleMapper
import com.dravivo.connectionbus.modelsynchronization.analysis.SortDirection
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, ForeignKeyConstraint, Index, IndexColumn, PrimaryKey, Sequence, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The DDL each database's renderer (as its configurator, loaded by ConnectionMinibus, creates it) produces for one
 * model change. Only the text is checked: none of these databases but HSQLDB is reached.
 */
class DdlRenderingPerDatabaseTest {

  /**
   * Every expected map passed to check must have a key for each of these names, since a missing
   * one makes expected(db) throw.
   */
  private val databases = Seq("HSQLDB", "POSTGRESQL", "MYSQL", "SQLSERVER", "ORACLE", "DB2", "SAPHANA")
  /**
   * Lazy, so the renderers are created on the first check of a test instead of when the instance
   * is constructed.
   */
  private lazy val renderers: Map[String, DdlRenderer] =
    databases.map(db => db -> DdlRenderer.getInstance(TestDataStores.dataStore(db))).toMap

  /**
   * A shop$order table whose only column is the BIGINT key id. The last Column flag set to true
   * marks id as required, and id is made the primary key. Tests describe further columns against
   * this table.
   */
  private def orderTable(): Table = {
    val table = new Table("shop$order")
    val id = new Column(table, "id", Types.BIGINT, 0, 0, 0, null, false, true)
    table.addColumn(id)
    val pk = new PrimaryKey
    pk.addColumn(id)
    table.setPrimaryKey(pk)
    table
  }

  /**
   * Describes a nullable, non-autonumber column with the given length and no precision or scale.
   * The last three Column arguments are the default, the autonumber flag and the required flag.
   */
  private def column(table: Table, name: String, sqlType: Int, length: Int, default: String = null): Column =
    new Column(table, name, sqlType, length, 0, 0, default, false, false)

  /** The rendered commands as "sql" or "sql | parameters"; the random temporary column name becomes TMP. */
  private def text(commands: Seq[SQLCommand]): Seq[String] =
    commands.map { c =>
      // A temporary name is 30 to 32 hex characters, so that it fits Oracle's 30-character limit.
      // Both lengths are reduced to TMP so one expected text serves every database.
      val sql = c.getValue.replaceAll("[0-9A-Fa-f]{30,32}", "TMP")
      // Parameters are shown after a bar, as in "= ? | New". This makes a bound value visible in
      // the expected text, and distinguishes it from an inlined one.
      if (c.getParameters.isEmpty) sql else sql + " | " + c.getParameters.mkString(",")
    }

  private def check(expected: Map[String, Seq[String]])(render: DdlRenderer => Seq[SQLCommand]): Unit =
    // The database name is the assertion message, so a failure shows which renderer differs.
    databases.foreach(db => assertEquals(expected(db), text(render(renderers(db))), db))

  /**
   * Shrinks name from 200 to 50 characters. Most renderers first cut the stored values to 50 and
   * then change the type, and DB2 reorganizes the table afterwards. SAP HANA instead renames the
   * column away, adds the new one, copies the cut values and drops the old column.
   */
  @Test
  def shorterStringColumnCutsTheValuesFirst(): Unit = check(Map(
    "HSQLDB" -> Seq("""UPDATE "shop$order" SET "name" = SUBSTRING("name" FROM 1 FOR 50)""",
      """ALTER TABLE "shop$order" ALTER COLUMN "name" SET DATA TYPE VARCHAR_IGNORECASE(50)"""),
    "POSTGRESQL" -> Seq("""UPDATE "shop$order" SET "name" = SUBSTRING("name" FROM 1 FOR 50)""",
      """ALTER TABLE "shop$order" ALTER COLUMN "name" TYPE varchar(50)"""),
    "MYSQL" -> Seq("UPDATE `shop$order` SET `name` = SUBSTRING(`name` FROM 1 FOR 50)",
      "ALTER TABLE `shop$order` MODIFY `name` NVARCHAR(50) NULL"),
    "SQLSERVER" -> Seq("UPDATE [shop$order] SET [name] = LEFT([name], 50)",
      "ALTER TABLE [shop$order] ALTER COLUMN [name] nvarchar(50) NULL"),
    "ORACLE" -> Seq("""UPDATE "shop$order" SET "name" = SUBSTR("name", 0, 50)""",
      """ALTER TABLE "shop$order" MODIFY ("name" nvarchar2(50))"""),
    "DB2" -> Seq("""UPDATE "shop$order" SET "name" = SUBSTRING("name" FROM 1 FOR 50)""",
      """ALTER TABLE "shop$order" ALTER "name" SET DATA TYPE NVARCHAR(50)""",
      """CALL Sysproc.admin_cmd('REORG TABLE "shop$order"')"""),
    "SAPHANA" -> Seq("""RENAME COLUMN "shop$order"."name" TO "TMP"""",
      """ALTER TABLE "shop$order" ADD ("name" NVARCHAR(50) NULL)""",
      """UPDATE "shop$order" SET "name" = SUBSTRING("TMP" FROM 1 FOR 50)""",
      """ALTER TABLE "shop$order" DROP("TMP")""")
  )) { r =>
    val table = orderTable()
    r.columnTypeChange(column(table, "name", Types.NVARCHAR, 200), column(table, "name", Types.NVARCHAR, 50))
  }

  @Test
  def integerColumnBecomesStringThroughATemporaryColumn(): Unit = {
    // Every database follows the same four steps. It renames the old column to a temporary name,
    // adds the new one, copies the values cast to the new type and drops the temporary column. DB2
    // appends a table reorganization.
    def copy(rename: String, add: String, update: String, drop: String, more: String*) = Seq(rename, add, update, drop) ++ more
    check(Map(
      "HSQLDB" -> copy("""ALTER TABLE "shop$order" ALTER COLUMN "qty" RENAME TO "TMP"""",
        """ALTER TABLE "shop$order" ADD "qty" VARCHAR_IGNORECASE(200) NULL""",
        """UPDATE "shop$order" SET "qty" = CAST("TMP" AS VARCHAR_IGNORECASE(200))""",
        """ALTER TABLE "shop$order" DROP COLUMN "TMP""""),
      "POSTGRESQL" -> copy("""ALTER TABLE "shop$order" RENAME COLUMN "qty" TO "TMP"""",
        """ALTER TABLE "shop$order" ADD "qty" varchar(200) NULL""",
        """UPDATE "shop$order" SET "qty" = CAST("TMP" AS varchar(200))""",
        """ALTER TABLE "shop$order" DROP COLUMN "TMP""""),
      "MYSQL" -> copy("ALTER TABLE `shop$order` CHANGE `qty` `TMP` INT NULL",
        "ALTER TABLE `shop$order` ADD `qty` NVARCHAR(200) NULL",
        "UPDATE `shop$order` SET `qty` = CAST(`TMP` AS CHAR(200))",
        "ALTER TABLE `shop$order` DROP COLUMN `TMP`"),
      "SQLSERVER" -> copy("EXEC sp_rename '[shop$order].[qty]', 'TMP', 'COLUMN'",
        "ALTER TABLE [shop$order] ADD [qty] nvarchar(200) NULL",
        "UPDATE [shop$order] SET [qty] = CAST([TMP] AS nvarchar(200))",
        "ALTER TABLE [shop$order] DROP COLUMN [TMP]"),
      "ORACLE" -> copy("""ALTER TABLE "shop$order" RENAME COLUMN "qty" TO "TMP"""",
        """ALTER TABLE "shop$order" ADD "qty" nvarchar2(200) NULL""",
        """UPDATE "shop$order" SET "qty" = CAST("TMP" AS nvarchar2(200))""",
        """ALTER TABLE "shop$order" DROP COLUMN "TMP""""),
      "DB2" -> copy("""ALTER TABLE "shop$order" RENAME COLUMN "qty" TO "TMP"""",
        """ALTER TABLE "shop$order" ADD "qty" NVARCHAR(200) NULL""",
        """UPDATE "shop$order" SET "qty" = CAST("TMP" AS NVARCHAR(200))""",
        """ALTER TABLE "shop$order" DROP COLUMN "TMP"""",
        """CALL Sysproc.admin_cmd('REORG TABLE "shop$order"')"""),
      "SAPHANA" -> copy("""RENAME COLUMN "shop$order"."qty" TO "TMP"""",
        """ALTER TABLE "shop$order" ADD ("qty" NVARCHAR(200) NULL)""",
        """UPDATE "shop$order" SET "qty" = CAST("TMP" AS NVARCHAR(200))""",
        """ALTER TABLE "shop$order" DROP("TMP")""")
    )) { r =>
      val table = orderTable()
      // The commands are inspected here, before check compares the text, because text hides the
      // temporary name.
      val commands = r.columnTypeChange(column(table, "qty", Types.INTEGER, 0), column(table, "qty", Types.NVARCHAR, 200))
      // the temporary name is one name, and short enough for the database (Oracle: 30)
      val temporaryNames = commands.flatMap(c => "[0-9A-Fa-f]{30,32}".r.findAllIn(c.getValue)).distinct
      // Every command must use the same temporary name. Otherwise the copy and the drop would
      // refer to a column the rename did not create.
      assertEquals(1, temporaryNames.size)
      // Oracle is recognised by its mapper; every other database is allowed 64 characters.
      val maxNameLength = if (r.mapper().isInstanceOf[OracleMapper]) 30 else 64
      assertTrue(temporaryNames.head.length <= maxNameLength, temporaryNames.head)
      commands
    }
  }

  @Test
  def addedColumnGetsItsDefaultInExistingRows(): Unit = {
    // Most databases add the column without a default and then fill the existing rows through a
    // bound parameter.
    def addAndUpdate(add: String, update: String) = Seq(add, update + " | New")
    // PostgreSQL instead adds the column with a DEFAULT, which fills the existing rows, and then
    // drops the default so the column keeps none.
    check(Map(
      "HSQLDB" -> addAndUpdate("""ALTER TABLE "shop$order" ADD "status" VARCHAR_IGNORECASE(20) NULL""", """UPDATE "shop$order" SET "status" = ?"""),
      "POSTGRESQL" -> Seq("""ALTER TABLE "shop$order" ADD "status" varchar(20) NULL DEFAULT 'New'""",
        """ALTER TABLE "shop$order" ALTER "status" DROP DEFAULT"""),
      "MYSQL" -> addAndUpdate("ALTER TABLE `shop$order` ADD `status` NVARCHAR(20) NULL", "UPDATE `shop$order` SET `status` = ?"),
      "SQLSERVER" -> addAndUpdate("ALTER TABLE [shop$order] ADD [status] nvarchar(20) NULL", "UPDATE [shop$order] SET [status] = ?"),
      "ORACLE" -> addAndUpdate("""ALTER TABLE "shop$order" ADD "status" nvarchar2(20) NULL""", """UPDATE "shop$order" SET "status" = ?"""),
      "DB2" -> addAndUpdate("""ALTER TABLE "shop$order" ADD "status" NVARCHAR(20) NULL""", """UPDATE "shop$order" SET "status" = ?"""),
      "SAPHANA" -> addAndUpdate("""ALTER TABLE "shop$order" ADD ("status" NVARCHAR(20) NULL)""", """UPDATE "shop$order" SET "status" = ?""")
    ))(r => r.addAndFillColumn(column(orderTable(), "status", Types.NVARCHAR, 20, default = "New")))
  }

  /**
   * Renames a column and then the table. MySQL's CHANGE must repeat the full column type,
   * NVARCHAR(200) NULL, and SQL Server uses sp_rename for both renames.
   */
  @Test
  def columnAndTableRenames(): Unit = check(Map(
    "HSQLDB" -> Seq("""ALTER TABLE "shop$order" ALTER COLUMN "name" RENAME TO "title"""", """ALTER TABLE "shop$order" RENAME TO "shop$purchase""""),
    "POSTGRESQL" -> Seq("""ALTER TABLE "shop$order" RENAME COLUMN "name" TO "title"""", """ALTER TABLE "shop$order" RENAME TO "shop$purchase""""),
    "MYSQL" -> Seq("ALTER TABLE `shop$order` CHANGE `name` `title` NVARCHAR(200) NULL", "ALTER TABLE `shop$order` RENAME TO `shop$purchase`"),
    "SQLSERVER" -> Seq("EXEC sp_rename '[shop$order].[name]', 'title', 'COLUMN'", "EXEC sp_rename 'shop$order', 'shop$purchase'"),
    "ORACLE" -> Seq("""ALTER TABLE "shop$order" RENAME COLUMN "name" TO "title"""", """ALTER TABLE "shop$order" RENAME TO "shop$purchase""""),
    "DB2" -> Seq("""ALTER TABLE "shop$order" RENAME COLUMN "name" TO "title"""", """RENAME TABLE "shop$order" TO "shop$purchase""""),
    "SAPHANA" -> Seq("""RENAME COLUMN "shop$order"."name" TO "title"""", """RENAME TABLE "shop$order" TO "shop$purchase"""")
  )) { r =>
    val table = orderTable()
    // The column rename is concatenated before the table rename, and the expected sequences follow
    // that order.
    r.alterColumnName(column(table, "name", Types.NVARCHAR, 200), "title") ++ r.alterTableName(table, "shop$purchase")
  }

  @Test
  def oracleRequiredConstraintSetsAndDropsNotNull(): Unit = {
    // Only Oracle is checked, because there the required flag is toggled with MODIFY. A Column
    // built with the last flag set to true renders NOT NULL; the column helper's false renders
    // NULL.
    val oracle = renderers("ORACLE")
    val table = orderTable()
    assertEquals(Seq("""ALTER TABLE "shop$order" MODIFY ("name" nvarchar2(200) NOT NULL)"""),
      text(oracle.alterColumnRequiredConstraint(new Column(table, "name", Types.NVARCHAR, 200, 0, 0, null, false, true))))
    assertEquals(Seq("""ALTER TABLE "shop$order" MODIFY ("name" nvarchar2(200) NULL)"""),
      text(oracle.alterColumnRequiredConstraint(column(table, "name", Types.NVARCHAR, 200))))
  }

  /**
   * A long attribute becomes a decimal (always precision 28, scale 8): widened in place, except on SAP HANA, which
   * copies the values that fit (between -10^20 and 10^20) into a new column; an index of the model is created and dropped.
   */
  @Test
  def longColumnBecomesDecimalAndAnIndexIsCreatedAndDropped(): Unit = {
    // Produces the index commands shared by databases that render them alike. q quotes each name,
    // and suffix carries DB2's ALLOW REVERSE SCANS.
    def index(q: String => String, suffix: String = "") =
      Seq(s"CREATE INDEX ${q("idx_shop$order_name_asc")} ON ${q("shop$order")} (${q("name")} ASC,${q("id")} ASC)$suffix",
        s"DROP INDEX ${q("idx_shop$order_name_asc")}")
    // The double-quoted form is used as-is by HSQLDB, PostgreSQL, Oracle and SAP HANA. MySQL and
    // SQL Server reuse only its CREATE INDEX, since their DROP INDEX also names the table.
    val doubleQuoted = index(n => s""""$n"""")
    check(Map(
      "HSQLDB" -> ("""ALTER TABLE "shop$order" ALTER COLUMN "amount" SET DATA TYPE DECIMAL(28, 8)""" +: doubleQuoted),
      "POSTGRESQL" -> ("""ALTER TABLE "shop$order" ALTER COLUMN "amount" TYPE decimal(28, 8)""" +: doubleQuoted),
      "MYSQL" -> Seq("ALTER TABLE `shop$order` MODIFY `amount` DECIMAL(28, 8) NULL", index(n => s"`$n`").head,
        "DROP INDEX `idx_shop$order_name_asc` ON `shop$order`"),
      "SQLSERVER" -> Seq("ALTER TABLE [shop$order] ALTER COLUMN [amount] decimal(28, 8) NULL", index(n => s"[$n]").head,
        "DROP INDEX [idx_shop$order_name_asc] ON [shop$order]"),
      "ORACLE" -> ("""ALTER TABLE "shop$order" MODIFY ("amount" number(28, 8))""" +: doubleQuoted),
      "DB2" -> (Seq("""ALTER TABLE "shop$order" ALTER "amount" SET DATA TYPE DECIMAL(28, 8)""",
        """CALL Sysproc.admin_cmd('REORG TABLE "shop$order"')""") ++ index(n => s""""$n"""", " ALLOW REVERSE SCANS")),
      "SAPHANA" -> (Seq("""RENAME COLUMN "shop$order"."amount" TO "TMP"""",
        """ALTER TABLE "shop$order" ADD ("amount" DECIMAL(28, 8) NULL)""",
        """UPDATE "shop$order" SET "amount" = CAST(CASE WHEN 1.0E20 > "TMP" THEN CASE WHEN "TMP" > -1.0E20 THEN "TMP" ELSE NULL END ELSE NULL END AS DECIMAL(28, 8))""",
        """ALTER TABLE "shop$order" DROP("TMP")""") ++ doubleQuoted)
    )) { r =>
      val table = orderTable()
      val name = column(table, "name", Types.NVARCHAR, 200)
      table.addColumn(name)
      // The index covers name and then id, both ascending, matching the expected column list.
      val nameIndex = new Index(table, "idx_shop$order_name_asc")
      nameIndex.addColumn(new IndexColumn(name, SortDirection.ASC))
      nameIndex.addColumn(new IndexColumn(table.getColumn("id"), SortDirection.ASC))
      // The target is DECIMAL(28, 8), which leaves 28 - 8 = 20 integral digits; that is where SAP
      // HANA's bound of 10^20 comes from. The type change, index creation and index drop are
      // concatenated, so DB2's reorganization falls between the ALTER and the CREATE INDEX.
      r.columnTypeChange(column(table, "amount", Types.BIGINT, 0), new Column(table, "amount", Types.DECIMAL, 0, 28, 8, null, false, false)) ++
        r.createIndex(nameIndex) ++ r.dropIndex(nameIndex)
    }
  }

  /**
   * A float attribute becomes a decimal(10, 2): only values strictly between -10^8 and 10^8 are kept, the others
   * become NULL (no default); PostgreSQL converts in place, the others copy the values through a temporary column.
   */
  @Test
  def doubleColumnBecomesDecimalKeepingOnlyValuesThatFit(): Unit = {
    // Keeps a value only when it lies strictly between -1.0E8 and 1.0E8. For example, 123.45 is
    // kept, while 1.0E8 fails the first test and becomes NULL.
    def fit(c: String) = s"CASE WHEN 1.0E8 > $c THEN CASE WHEN $c > -1.0E8 THEN $c ELSE NULL END ELSE NULL END"
    // In these interpolated strings, shop$$order yields shop$order, because a single $ would start
    // an interpolation.
    check(Map(
      "HSQLDB" -> Seq("""ALTER TABLE "shop$order" ALTER COLUMN "price" RENAME TO "TMP"""",
        """ALTER TABLE "shop$order" ADD "price" DECIMAL(10, 2) NULL""",
        s"""UPDATE "shop$$order" SET "price" = ${fit("\"TMP\"")}""",
        """ALTER TABLE "shop$order" DROP COLUMN "TMP""""),
      "POSTGRESQL" -> Seq(s"""ALTER TABLE "shop$$order" ALTER COLUMN "price" TYPE decimal(10, 2) USING ${fit("\"price\"")}"""),
      "MYSQL" -> Seq("ALTER TABLE `shop$order` CHANGE `price` `TMP` DOUBLE NULL",
        "ALTER TABLE `shop$order` ADD `price` DECIMAL(10, 2) NULL",
        s"UPDATE `shop$$order` SET `price` = ${fit("`TMP`")}",
        "ALTER TABLE `shop$order` DROP COLUMN `TMP`"),
      "SQLSERVER" -> Seq("EXEC sp_rename '[shop$order].[price]', 'TMP', 'COLUMN'",
        "ALTER TABLE [shop$order] ADD [price] decimal(10, 2) NULL",
        s"UPDATE [shop$$order] SET [price] = ${fit("[TMP]")}",
        "ALTER TABLE [shop$order] DROP COLUMN [TMP]"),
      "ORACLE" -> Seq("""ALTER TABLE "shop$order" RENAME COLUMN "price" TO "TMP"""",
        """ALTER TABLE "shop$order" ADD "price" number(10, 2) NULL""",
        s"""UPDATE "shop$$order" SET "price" = ${fit("\"TMP\"")}""",
        """ALTER TABLE "shop$order" DROP COLUMN "TMP""""),
      "DB2" -> Seq("""ALTER TABLE "shop$order" RENAME COLUMN "price" TO "TMP"""",
        """ALTER TABLE "shop$order" ADD "price" DECIMAL(10, 2) NULL""",
        s"""UPDATE "shop$$order" SET "price" = ${fit("\"TMP\"")}""",
        """ALTER TABLE "shop$order" DROP COLUMN "TMP"""",
        """CALL Sysproc.admin_cmd('REORG TABLE "shop$order"')"""),
      "SAPHANA" -> Seq("""RENAME COLUMN "shop$order"."price" TO "TMP"""",
        """ALTER TABLE "shop$order" ADD ("price" DECIMAL(10, 2) NULL)""",
        s"""UPDATE "shop$$order" SET "price" = CAST(${fit("\"TMP\"")} AS DECIMAL(28, 8))""",
        """ALTER TABLE "shop$order" DROP("TMP")""")
    )) { r =>
      val table = orderTable()
      // DOUBLE becomes DECIMAL(10, 2), which leaves 10 - 2 = 8 integral digits; that is the source
      // of the 10^8 bound in fit.
      r.columnTypeChange(column(table, "price", Types.DOUBLE, 0), new Column(table, "price", Types.DECIMAL, 0, 10, 2, null, false, false))
    }
  }

  /**
   * Only HSQLDB, PostgreSQL, Oracle, DB2 and SAP HANA get a CREATE SEQUENCE starting at 5. MySQL
   * and SQL Server render nothing here.
   */
  @Test
  def autonumberSequenceOnlyWhereTheDatabaseHasSequences(): Unit = check(Map(
    "HSQLDB" -> Seq("""CREATE SEQUENCE "shop$order_nr_mxseq" AS BIGINT START WITH 5"""),
    "POSTGRESQL" -> Seq("""CREATE SEQUENCE "shop$order_nr_mxseq" START WITH 5"""),
    "MYSQL" -> Nil,
    "SQLSERVER" -> Nil,
    "ORACLE" -> Seq("""CREATE SEQUENCE "shop$order_nr_mxseq" START WITH 5"""),
    "DB2" -> Seq("""CREATE SEQUENCE "shop$order_nr_mxseq" AS BIGINT START WITH 5"""),
    "SAPHANA" -> Seq("""CREATE SEQUENCE "shop$order_nr_mxseq"  START WITH 5""")
  )) { r =>
    // renderCreateSequence adds its commands to the given Java list instead of returning them. The
    // list is therefore collected here and converted to a Scala Seq for check.
    val commands = new java.util.ArrayList[SQLCommand]()
    r.renderCreateSequence(commands, new Sequence(column(orderTable(), "nr", Types.BIGINT, 0), "shop$order_nr_mxseq", 5, null))
    scala.jdk.CollectionConverters.ListHasAsScala(commands).asScala.toSeq
  }

  @Test
  def foreignKeyConstraintAddedAndDropped(): Unit = {
    // The standard text adds a foreign key from order.customer to customer.id with ON DELETE
    // CASCADE, then drops it by name.
    def standard(q: String => String) = Seq(
      s"ALTER TABLE ${q("shop$order")} ADD CONSTRAINT ${q("fk_order_customer")} FOREIGN KEY (${q("customer")}) REFERENCES ${q("shop$customer")} (${q("id")}) ON DELETE CASCADE",
      s"ALTER TABLE ${q("shop$order")} DROP CONSTRAINT ${q("fk_order_customer")}")
    val doubleQuoted = standard(n => s""""$n"""")
    // Every database except MySQL uses the standard text and differs only in how names are quoted.
    check(Map("HSQLDB" -> doubleQuoted, "POSTGRESQL" -> doubleQuoted, "ORACLE" -> doubleQuoted, "DB2" -> doubleQuoted, "SAPHANA" -> doubleQuoted,
      "SQLSERVER" -> standard(n => s"[$n]"),
      // MySQL before 8.0.19 cannot DROP CONSTRAINT a foreign key
      "MYSQL" -> Seq(standard(n => s"`$n`").head, "ALTER TABLE `shop$order` DROP FOREIGN KEY `fk_order_customer`")
    )) { r =>
      val order = orderTable()
      val customer = new Table("shop$customer")
      // The final argument, true, is rendered as ON DELETE CASCADE.
      val constraint = ForeignKeyConstraint("fk_order_customer", column(order, "customer", Types.BIGINT, 0),
        new Column(customer, "id", Types.BIGINT, 0, 0, 0, null, false, true), true)
      r.addForeignKeyConstraint(constraint) ++ r.dropForeignKeyConstraint(constraint)
    }
  }
}

/*
 * Parses OQL text with OqlTextToOqlConverter and renders it through the DML renderer of each of
 * five databases, comparing the SQL and its bound parameters with one expected string per
 * database. render converts the text, optionally sets a lock type, renders the query and appends
 * the parameter values. check runs render for every database in turn and names the database and
 * the OQL in a failing assertion. The expected strings keep the renderer's exact spacing, such as
 * the two spaces after SELECT in the aggregate query and the trailing spaces after ROWS and ONLY.
 */
package com.dravivo.queryparser.oql

import com.dravivo.basis.connectionbus.requests.types.GetRequest
import com.dravivo.connectionbus.TestDataStores
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** OQL text parsed and rendered by the query renderer each database's configurator (loaded by ConnectionMinibus) holds. */
class OqlRenderingPerDatabaseTest {

  private val logger = TestDataStores.logManager.getLogNode("test")
  private val databases = Seq("HSQLDB", "POSTGRESQL", "MYSQL", "SQLSERVER", "ORACLE")
  /**
   * Lazy, so the connection managers are built only when the first check renders; the map is keyed
   * by the names in databases.
   */
  private lazy val renderers =
    databases.map(db => db -> TestDataStores.connectionManager(db, TestDataStores.urls(db)).getConfigurator.getDmlRenderer).toMap

  /** The SQL, then " | " and the parameter values when there are any. */
  private def render(db: String, oql: String, lockForUpdate: Boolean = false): String = {
    val query = OqlTextToOqlConverter.convert(logger, oql)
    // The lock type has to be on the query before rendering, because the renderer reads it while
    // producing the SQL.
    if (lockForUpdate) query.setLockType(GetRequest.LockForUpdate(false))
    val sql = renderers(db).render(query)
    // Parameter values are listed in bind order, which differs by database for the same OQL (see
    // the paging case).
    val parameters = sql.getParameterValues.asScala.map(_.getParameterValue)
    // For example, HSQLDB paging gives "... LIMIT ? OFFSET ? | 10,20", while a query without bound
    // values has no " | " part.
    if (parameters.isEmpty) sql.toString else sql.toString + " | " + parameters.mkString(",")
  }

  private def check(oql: String, expected: Map[String, String], lockForUpdate: Boolean = false): Unit =
    // expected(db) throws NoSuchElementException when a map lacks one of the five database names,
    // so every check must cover all of them.
    databases.foreach(db => assertEquals(expected(db), render(db, oql, lockForUpdate), s"$db: $oql"))

  @Test
  def pagingPutsLimitAndOffsetInTheDatabasesForm(): Unit = {
    // limit 10 offset 20 binds 10,20 for HSQLDB and PostgreSQL, but 20,10 for MySQL (LIMIT offset,
    // count) and for SQL Server and Oracle (OFFSET before FETCH FIRST). In the offset-only case,
    // MySQL gets Long.MaxValue as its row count.
    check("select c.name from customer c order by c.name limit 10 offset 20", Map(
      "HSQLDB" -> """SELECT "c"."name" FROM "customer" "c" ORDER BY "c"."name" ASC LIMIT ? OFFSET ? | 10,20""",
      "POSTGRESQL" -> """SELECT "c"."name" FROM "customer" "c" ORDER BY "c"."name" ASC LIMIT ? OFFSET ? | 10,20""",
      "MYSQL" -> "SELECT `c`.`name` FROM `customer` `c` ORDER BY `c`.`name` ASC LIMIT ?, ? | 20,10",
      "SQLSERVER" -> "SELECT [c].[name] FROM [customer] [c] ORDER BY [c].[name] ASC OFFSET ? ROWS  FETCH FIRST ? ROWS ONLY  | 20,10",
      "ORACLE" -> """SELECT "c"."name" FROM "customer" "c" ORDER BY "c"."name" ASC OFFSET ? ROWS  FETCH FIRST ? ROWS ONLY  | 20,10"""))
    // an offset alone: MySQL needs a row count, SQL Server an ORDER BY; HSQLDB orders by the first column
    check("select c.name from customer c offset 5", Map(
      "HSQLDB" -> """SELECT "c"."name" FROM "customer" "c" ORDER BY "c"."name" ASC OFFSET ? | 5""",
      "POSTGRESQL" -> """SELECT "c"."name" FROM "customer" "c" OFFSET ? | 5""",
      "MYSQL" -> s"SELECT `c`.`name` FROM `customer` `c` LIMIT ?, ? | 5,${Long.MaxValue}",
      "SQLSERVER" -> "SELECT [c].[name] FROM [customer] [c] ORDER BY (SELECT NULL)  OFFSET ? ROWS  | 5",
      "ORACLE" -> """SELECT "c"."name" FROM "customer" "c" OFFSET ? ROWS  | 5"""))
  }

  /**
   * PostgreSQL and MySQL append FOR UPDATE. SQL Server puts a table hint after the table and
   * renders limit 3 as OFFSET 0 with FETCH FIRST 3, hence the parameters 0,3. Oracle selects the
   * limited ids in a subquery and locks the outer query. HSQLDB gets no lock clause.
   */
  @Test
  def lockForUpdate(): Unit =
    // HSQLDB locks through HsqldbLockForUpdateExecutor, Oracle cannot lock rows of a FETCH FIRST query directly
    check("select c.name from customer c order by c.name limit 3", Map(
      "HSQLDB" -> """SELECT "c"."name" FROM "customer" "c" ORDER BY "c"."name" ASC LIMIT ? | 3""",
      "POSTGRESQL" -> """SELECT "c"."name" FROM "customer" "c" ORDER BY "c"."name" ASC LIMIT ? FOR UPDATE | 3""",
      "MYSQL" -> "SELECT `c`.`name` FROM `customer` `c` ORDER BY `c`.`name` ASC LIMIT ? FOR UPDATE | 3",
      "SQLSERVER" -> "SELECT [c].[name] FROM [customer] [c] WITH (UPDLOCK, ROWLOCK) ORDER BY [c].[name] ASC OFFSET ? ROWS  FETCH FIRST ? ROWS ONLY  | 0,3",
      "ORACLE" -> """SELECT "c"."name"  FROM "customer" "c" WHERE "id" IN (SELECT "id" FROM "customer" "c" ORDER BY "c"."name" ASC FETCH FIRST ? ROWS ONLY ) ORDER BY "c"."name" ASC FOR UPDATE | 3"""),
      lockForUpdate = true)

  @Test
  def aggregatesWithGroupByHavingAndDistinct(): Unit = {
    // SQL Server and Oracle drop AS before column aliases while the others keep it. The literal 2
    // in HAVING is written into the SQL rather than bound, so no parameter part follows.
    check("select c.city, count(*) as n, sum(c.total) as t from customer c group by c.city having count(*) > 2 order by c.city", Map(
      "HSQLDB" -> """SELECT  "c"."city", COUNT(*) AS "n", SUM("c"."total") AS "t" FROM "customer" "c" GROUP BY "c"."city" HAVING COUNT(*) > 2 ORDER BY "c"."city" ASC""",
      "POSTGRESQL" -> """SELECT  "c"."city", COUNT(*) AS "n", SUM("c"."total") AS "t" FROM "customer" "c" GROUP BY "c"."city" HAVING COUNT(*) > 2 ORDER BY "c"."city" ASC""",
      "MYSQL" -> "SELECT  `c`.`city`, COUNT(*) AS `n`, SUM(`c`.`total`) AS `t` FROM `customer` `c` GROUP BY `c`.`city` HAVING COUNT(*) > 2 ORDER BY `c`.`city` ASC",
      "SQLSERVER" -> "SELECT  [c].[city], COUNT(*) [n], SUM([c].[total]) [t] FROM [customer] [c] GROUP BY [c].[city] HAVING COUNT(*) > 2 ORDER BY [c].[city] ASC",
      "ORACLE" -> """SELECT  "c"."city", COUNT(*) "n", SUM("c"."total") "t" FROM "customer" "c" GROUP BY "c"."city" HAVING COUNT(*) > 2 ORDER BY "c"."city" ASC"""))
    // DISTINCT over a plain column is rendered the same way by every database, apart from quoting.
    check("select distinct c.city from customer c", Map(
      "HSQLDB" -> """SELECT DISTINCT "c"."city" FROM "customer" "c"""",
      "POSTGRESQL" -> """SELECT DISTINCT "c"."city" FROM "customer" "c"""",
      "MYSQL" -> "SELECT DISTINCT `c`.`city` FROM `customer` `c`",
      "SQLSERVER" -> "SELECT DISTINCT [c].[city] FROM [customer] [c]",
      "ORACLE" -> """SELECT DISTINCT "c"."city" FROM "customer" "c""""))
    // DISTINCT inside COUNT stays inside the function call; the alias follows each database's AS
    // rule from the aggregate case.
    check("select count(distinct c.city) as n from customer c", Map(
      "HSQLDB" -> """SELECT COUNT(DISTINCT "c"."city") AS "n" FROM "customer" "c"""",
      "POSTGRESQL" -> """SELECT COUNT(DISTINCT "c"."city") AS "n" FROM "customer" "c"""",
      "MYSQL" -> "SELECT COUNT(DISTINCT `c`.`city`) AS `n` FROM `customer` `c`",
      "SQLSERVER" -> "SELECT COUNT(DISTINCT [c].[city]) [n] FROM [customer] [c]",
      "ORACLE" -> """SELECT COUNT(DISTINCT "c"."city") "n" FROM "customer" "c""""))
  }

  @Test
  def textLeftAfterACompleteQueryIsAnError(): Unit =
    Seq("select c.name from customer c extra words" -> "Error on line 1 character 30: missing EOF at 'extra'",
      "select c.name from customer c\nwhere c.age > 1 #" -> "Error on line 2 character 16: extraneous input '#' expecting EOF",
      "select c.name from customer c limit x" -> "Error on line 1 character 36: mismatched input 'x' expecting NATURAL"
    ).foreach { case (oql, error) =>
      val e = assertThrows(classOf[DravivoRuntimeException], () => OqlTextToOqlConverter.convert(logger, oql))
      // The message begins with a fixed prefix followed by the OQL text itself, and the position
      // detail comes later in the message.
      assertTrue(e.getMessage.startsWith(s"OQL query cannot be parsed: $oql"), e.getMessage)
      assertTrue(e.getMessage.contains(error), e.getMessage)
    }
}

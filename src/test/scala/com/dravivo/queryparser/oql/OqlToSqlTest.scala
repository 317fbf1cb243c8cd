/*
 * Parses OQL text and renders it with an HsqldbRenderer built directly on an HsqldbMapper, so no
 * database connection is needed. The tests check the resulting SQL text and that unparsable OQL
 * raises a DravivoRuntimeException naming its position.
 */
package com.dravivo.queryparser.oql

import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.{HsqldbMapper, HsqldbRenderer}
import com.dravivo.logging.LogManager
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class OqlToSqlTest {

  private val logger = new LogManager().getLogNode("test")

  private def toSql(oql: String): String =
    new HsqldbRenderer(new HsqldbMapper).render(OqlTextToOqlConverter.convert(logger, oql)).toString

  @Test
  def oqlTextIsParsedAndRenderedForHsqldb(): Unit = {
    val sql = toSql("select c.name, count(*) as n from customer c where c.age >= 18 and c.name like 'A%' group by c.name order by c.name desc")
    // The number 18 is written inline, while the LIKE pattern becomes a bound ?; toString shows
    // only the SQL, not the bound value. The column is cast to VARCHAR_IGNORECASE before LIKE.
    assertEquals("""SELECT  "c"."name", COUNT(*) AS "n" FROM "customer" "c" WHERE "c"."age" >= 18 AND CAST("c"."name" AS VARCHAR_IGNORECASE(29)) LIKE ? GROUP BY "c"."name" ORDER BY "c"."name" DESC""", sql)
  }

  @Test
  def malformedOqlIsReportedWithItsPosition(): Unit = {
    // "select from where" has no column list, so parsing fails before rendering begins.
    val e = assertThrows(classOf[DravivoRuntimeException], () => toSql("select from where"))
    assertTrue(e.getMessage.contains("OQL query cannot be parsed"), e.getMessage)
    assertTrue(e.getMessage.contains("Error on line 1"), e.getMessage)
  }
}

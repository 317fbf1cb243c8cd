package com.dravivo.connectionbus.connections.jdbc.rendering

import com.dravivo.connectionbus.TestDataStores
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.connectionbus.retrieve.query.oql.{ExtendedFunction, SelectColumns, SelectQuery, ValueString}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/**
 * The next value of an auto number, as the query converter hands it to the renderers (nextvalue over the
 * sequence's name, no FROM), rendered by the renderer of each database's configurator.
 */
class AutoNumberRenderingPerDatabaseTest {

  private def render(db: String): String = {
    val query = new SelectQuery()
    query.setSelectColumns(new SelectColumns().addColumns(
      new ExtendedFunction("nextvalue").addItem(new ValueString("shop$order_number_mxseq")).setPrimitiveType(PrimitiveType.Long)))
    val sql = TestDataStores.connectionManager(db, TestDataStores.urls(db)).getConfigurator.getDmlRenderer.render(query)
    val parameters = sql.getParameterValues.asScala.map(_.getParameterValue)
    if (parameters.isEmpty) sql.toString else sql.toString + " | " + parameters.mkString(",")
  }

  @Test
  def nextValueOfASequencePerDatabase(): Unit = {
    assertEquals("CALL NEXT VALUE FOR \"shop$order_number_mxseq\"", render("HSQLDB"))
    assertEquals("SELECT nextval(?) | shop$order_number_mxseq", render("POSTGRESQL"))
    // MySQL has no sequences: the row of the sequence in the sequence table is counted up and read back
    val mysql = render("MYSQL")
    assertTrue(mysql.matches("UPDATE `[^`]+\\$sequence` SET `current_value` = last_insert_id\\(`current_value` \\+ 1\\) " +
      "WHERE `name` = \\?; SELECT last_insert_id\\(\\); \\| shop\\$order_number_mxseq"), mysql)
    assertEquals("DECLARE @NewSeqVal bigint;EXECUTE @NewSeqVal = usp_nextsequencevalue @SeqName=N'shop$order_number_mxseq';" +
      "SELECT @NewSeqVal;", render("SQLSERVER"))
    assertEquals("SELECT \"shop$order_number_mxseq\".NEXTVAL FROM \"DUAL\"", render("ORACLE"))
  }
}

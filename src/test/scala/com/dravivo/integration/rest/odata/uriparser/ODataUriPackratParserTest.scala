/*
 * Builds two published services in memory, an OData 3 service at shop/v1 and an OData 4 service at
 * shop/v2, and hands them to the query parser and the path parser. The query tests compare parsed
 * filters, paging, ordering and count options with expected trees. The path tests check the
 * service and metadata paths, a 404 for an extra segment, and failures for bad option values.
 */
package com.dravivo.integration.rest.odata.uriparser

import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.integration.model.odata.BinaryOperations._
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.rest.ModelPublishedODataService
import com.dravivo.integration.rest.odata.ODataPathParser
import com.dravivo.integration.rest.odata.ODataPathParser.{ODataEntities, ODataWrongPath}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Reading the paths and query options of requests to published OData services, and their errors. */
class ODataUriPackratParserTest {

  /**
   * Sets the private fields path and oDataVersion by reflection. The version string must be a
   * constant name of ModelPublishedODataVersion, or valueOf throws.
   */
  private def service(path: String, version: String): ModelPublishedODataService = {
    val s = new ModelPublishedODataService
    Seq("path" -> path, "oDataVersion" -> com.dravivo.integration.model.rest.ModelPublishedODataVersion.valueOf(version)).foreach { case (name, value) =>
      val field = classOf[ModelPublishedODataService].getDeclaredField(name)
      field.setAccessible(true)
      field.set(s, value)
    }
    s
  }

  private val v3 = service("shop/v1", "ODATA3")
  private val v4 = service("shop/v2", "ODATA4")

  @Test
  def filterPrecedenceAndLiterals(): Unit = {
    val parser = new ODataUriPackratParser(List(v3, v4))
    // get fails the test if parsing fails. The options cover filter, top, skip and orderby in a
    // single query string.
    val ops = parser.parseODataQuery(v3, "$filter=Name eq 'O''Brien' or Total gt 5 and not Active&$top=2&$skip=1&$orderby=Total desc,Name").get
    // and/or bind left to right at one level: ((Name eq ..) or (Total gt 5)) and not Active
    assertEquals(Some(Filter(BinaryExp(And,
      BinaryExp(Or, BinaryExp(Equal, Property("Name"), StringLiteral("O'Brien")), BinaryExp(Greater, Property("Total"), Number("5", DataTypes.Integer))),
      UnaryExp(UnaryOperations.Not, Property("Active"))))), ops.filter)
    // top and skip are read as separate options, each with its own number.
    assertEquals((Some(Top(2)), Some(Skip(1))), (ops.top, ops.skip))
    // Total carries desc, so it sorts descending, and Name has no direction, so it sorts
    // ascending.
    assertEquals(Some(OrderByList(Seq(OrderByItem(Property("Total"), ascending = false), OrderByItem(Property("Name"), ascending = true)))), ops.orderBy)
    // OData 4 reads numbers as Long and substring as contains(whole, part)
    val v4ops = parser.parseODataQuery(v4, "$filter=contains(Name,'nn') and Total ge 5&$count=true").get
    assertEquals(Some(Filter(BinaryExp(And, BinaryExp(Substring, StringLiteral("nn"), Property("Name")),
      BinaryExp(GreaterOrEqual, Property("Total"), Number("5", DataTypes.Long))))), v4ops.filter)
    // $count=true gives InlineCount(true) in OData 4.
    assertEquals(Some(InlineCount(true)), v4ops.inlineCount)
  }

  @Test
  def pathsAndTheirErrors(): Unit = {
    val paths = new ODataPathParser(List(v3, v4))
    // A bare service path gives the service document. The second argument is None in every call
    // here.
    assertEquals(ODataServicePath(v3), paths.parse("shop/v1", None))
    assertEquals(ODataMetadataPath(v4), paths.parse("shop/v2/$metadata", None))
    // A segment after $metadata is refused as a wrong path with status 404.
    val wrongQuery = paths.parse("shop/v1/$metadata/x", None)
    assertTrue(wrongQuery.isInstanceOf[ODataWrongPath], wrongQuery.toString)
    assertEquals(404, wrongQuery.asInstanceOf[ODataWrongPath].error.statusCode)
    val parser = new ODataUriPackratParser(List(v3, v4))
    // A non-numeric $top and a comparison with no right side both give a failure instead of a
    // thrown exception.
    assertTrue(parser.parseODataQuery(v3, "$top=x").isFailure)
    assertTrue(parser.parseODataQuery(v3, "$filter=Name eq").isFailure)
  }
}

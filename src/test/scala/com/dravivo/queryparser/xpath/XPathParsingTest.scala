/*
 * Parses XPath text with QueryParserImpl and compares the text form of the resulting query plan
 * with an expected string. check takes pairs of XPath and plan and labels each failure with its
 * XPath. The tests cover attribute constraints, association paths, functions, tokens, variables
 * and malformed input.
 */
package com.dravivo.queryparser.xpath

import com.dravivo.connectionbus.TestDataStores
import com.dravivo.connectionbus.configuration.DataStorageConfiguration
import com.dravivo.datastorage.model.Model
import com.dravivo.queryparser.QueryParserImpl
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** XPath text through QueryParserImpl.parseXPathQuery (MxPath grammar, optimizer, conversion to the query plan). */
class XPathParsingTest {

  /**
   * The model holds no entities, yet the expected plans carry the entity and member names just as
   * the XPath text wrote them.
   */
  private val parser = new QueryParserImpl(new DataStorageConfiguration, new Model(Nil), TestDataStores.logManager)

  /**
   * Only the plan's query is compared, as text.
   */
  private def parse(xpath: String): String = parser.parseXPathQuery(xpath, null).query.toString

  private def check(cases: (String, String)*): Unit =
    cases.foreach { case (xpath, plan) => assertEquals(plan, parse(xpath), xpath) }

  /**
   * Separate bracketed predicates are joined with AND. `empty` becomes IS NULL or IS NOT NULL,
   * `id` becomes ID, `div` becomes / and `mod` becomes %. In string literals a doubled quote
   * stands for one quote, so "say ""hi""" becomes 'say "hi"', while 'O''Brien' keeps its doubled
   * quote in the plan's single-quoted form.
   */
  @Test
  def attributeConstraintsWithAndOrNot(): Unit = check(
    "//Shop.Customer" -> "SELECT Shop.Customer.* FROM Shop.Customer",
    "//Shop.Customer[Name = 'Ann' and (Age > 18 or not(Vip = true()))]" ->
      "SELECT Shop.Customer.* FROM Shop.Customer WHERE (Shop.Customer/Name = 'Ann' AND (Shop.Customer/Age > 18 OR NOT (Shop.Customer/Vip = true)))",
    // and binds closer than or; * closer than +
    "//Shop.Order[Total > 1 and Total < 5 or Total = 9]" ->
      "SELECT Shop.Order.* FROM Shop.Order WHERE ((Shop.Order/Total > 1 AND Shop.Order/Total < 5) OR Shop.Order/Total = 9)",
    "//Shop.Order[Total + 2 * 3 > 10][Total div 2 != Total mod 3]" ->
      "SELECT Shop.Order.* FROM Shop.Order WHERE ((Shop.Order/Total + (2 * 3)) > 10 AND (Shop.Order/Total / 2) != (Shop.Order/Total % 3))",
    "//Shop.Customer[Name = empty][Email != empty][id = 5][Total > -1.5]" ->
      "SELECT Shop.Customer.* FROM Shop.Customer WHERE (Shop.Customer/Name IS NULL AND Shop.Customer/Email IS NOT NULL AND Shop.Customer/ID = 5 AND Shop.Customer/Total > -1.5)",
    "//Shop.Customer[Name = 'O''Brien' or Name = \"say \"\"hi\"\"\"]" ->
      "SELECT Shop.Customer.* FROM Shop.Customer WHERE (Shop.Customer/Name = 'O''Brien' OR Shop.Customer/Name = 'say \"hi\"')"
  )

  /**
   * A constraint through an association becomes Shop.Order/id IN a subquery on alias x1, with an
   * INNER JOIN along the path. A second predicate on the same path gets its own alias x2. A
   * negated path becomes NOT EXISTS, correlated by x1/id = Shop.Order/id.
   */
  @Test
  def associationPathsBecomeJoinsInASubquery(): Unit = check(
    "//Shop.Order[Shop.Order_Customer/Shop.Customer/Shop.Customer_Country/Shop.Country/Code = 'NL']" ->
      ("SELECT Shop.Order.* FROM Shop.Order WHERE Shop.Order/id IN (SELECT x1/id FROM Shop.Order AS x1 " +
        "INNER JOIN x1/Shop.Order_Customer/Shop.Customer/Shop.Customer_Country/Shop.Country AS Shop.Country WHERE Shop.Country/Code = 'NL')"),
    "//Shop.Order[Shop.Order_Customer/Shop.Customer[Name = 'Ann' or Age < 3]]" ->
      ("SELECT Shop.Order.* FROM Shop.Order WHERE Shop.Order/id IN (SELECT x1/id FROM Shop.Order AS x1 " +
        "INNER JOIN x1/Shop.Order_Customer/Shop.Customer AS Shop.Customer WHERE (Shop.Customer/Name = 'Ann' OR Shop.Customer/Age < 3))"),
    // each predicate has its own join, so they may be met by different objects
    "//Shop.Order[Shop.Order_Customer/Shop.Customer/Name = 'Ann'][Shop.Order_Customer/Shop.Customer/Age > 3]" ->
      ("SELECT Shop.Order.* FROM Shop.Order WHERE Shop.Order/id IN (SELECT x1/id FROM Shop.Order AS x1 " +
        "INNER JOIN x1/Shop.Order_Customer/Shop.Customer AS Shop.Customer INNER JOIN x1/Shop.Order_Customer/Shop.Customer AS x2 " +
        "WHERE (Shop.Customer/Name = 'Ann' AND x2/Age > 3))"),
    "//Shop.Order[not(Shop.Order_Customer/Shop.Customer)]" ->
      ("SELECT Shop.Order.* FROM Shop.Order WHERE NOT (EXISTS (SELECT x1/id FROM Shop.Order AS x1 " +
        "INNER JOIN x1/Shop.Order_Customer/Shop.Customer AS Shop.Customer WHERE x1/id = Shop.Order/id))")
  )

  /**
   * contains, starts-with and ends-with become LIKE with % added at the open ends, and
   * year-from-dateTime becomes DATEPART(YEAR, ...). Quoted text holding [%...%] becomes
   * Token(...), and $Limit stays a variable. Comparing an association to a token takes the
   * subquery form with no join.
   */
  @Test
  def functionsTokensAndVariables(): Unit = check(
    // the LIKE wildcards in the searched text are escaped
    "//Shop.Customer[contains(Name, '50%_x')][starts-with(Name, 'A')][ends-with(Name, 'z')]" ->
      """SELECT Shop.Customer.* FROM Shop.Customer WHERE (Shop.Customer/Name LIKE '%50\%\_x%' AND Shop.Customer/Name LIKE 'A%' AND Shop.Customer/Name LIKE '%z')""",
    "//Shop.Order[year-from-dateTime(Date) = 2020]" ->
      "SELECT Shop.Order.* FROM Shop.Order WHERE DATEPART(YEAR, Shop.Order/Date) = 2020",
    "//Shop.Order[Date > '[%BeginOfCurrentDay%] - 1 * [%DayLength%]'][Total = $Limit]" ->
      "SELECT Shop.Order.* FROM Shop.Order WHERE (Shop.Order/Date > Token([%BeginOfCurrentDay%] - 1 * [%DayLength%]) AND Shop.Order/Total = $Limit)",
    "//Shop.Order[Shop.Order_Customer = '[%CurrentUser%]']" ->
      "SELECT Shop.Order.* FROM Shop.Order WHERE Shop.Order/id IN (SELECT x1/id FROM Shop.Order AS x1 WHERE x1/Shop.Order_Customer = Token([%CurrentUser%]))"
  )

  @Test
  def malformedXPathIsReportedWithItsPosition(): Unit = {
    // Character positions count from 0. In "//Shop.Customer[Name =]" the ']' is at offset 22, and
    // in "//Shop.Customer[", which is 16 characters long, the end of input is at 16. Unlike the
    // OQL parser, these messages start with "Query cannot be parsed".
    Seq("//Shop.Customer[Name =]" -> "Error on line 1 character 22: mismatched input ']'",
      "//Shop.Order[Name = 'abc]" -> "Error on line 1 character 20: token recognition error at: ''abc]'",
      "Shop.Customer/Name" -> "Error on line 1 character 4: mismatched input '.'",
      "//Shop.Customer[" -> "Error on line 1 character 16: mismatched input '<EOF>'"
    ).foreach { case (xpath, error) =>
      val e = assertThrows(classOf[DravivoRuntimeException], () => parse(xpath))
      assertTrue(e.getMessage.startsWith(s"Query cannot be parsed: $xpath"), e.getMessage)
      assertTrue(e.getMessage.contains(error), e.getMessage)
    }
    // An unknown function parses but is rejected later; the test only requires some
    // RuntimeException, not DravivoRuntimeException.
    val e = assertThrows(classOf[RuntimeException], () => parse("//Shop.Order[unknownfn(Name)]"))
    assertTrue(e.getMessage.contains("Unsupported function 'unknownfn'"), e.getMessage)
  }
}

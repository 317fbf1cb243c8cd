/*
 * Starts the program through ThroughStart, then a @BeforeAll stores four customers, four orders
 * and 505 inactive bulk customers under one system context that every test shares. Each test
 * retrieves through the bus: xpath and oql build and run text requests, values reads one column
 * from the non-aggregate rows, and totals and dec strip trailing zeros so decimals compare by
 * value. No test writes, so each test relies only on the data that store leaves.
 */
package com.dravivo.connectionbus.retrieve

import com.dravivo.basis.connectionbus.data.{DataRow, DataTable}
import com.dravivo.basis.connectionbus.requests.{AggregateFunction, ResultType, RetrievalSchema}
import com.dravivo.connectionbus.ConnectionBusImpl
import com.dravivo.datastorage.QueryBuilder
import com.dravivo.datastorage.QueryBuilder.{AssociationColumn, Descending, EntityColumn, SortColumn}
import com.dravivo.m2ee.appcontainer.ThroughStart
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

import java.math.BigDecimal
import scala.jdk.CollectionConverters._

/**
 * Starts the program on the sample model, stores customers (one of them premium) and their orders through the core,
 * and retrieves them through the public calls of the bus the start created: XPath (full and limited) with sorting,
 * paging, count and aggregates, OQL with joins, GROUP BY and HAVING, ids in batches, subtypes, associations as
 * dependent queries, and the query builder.
 */
class RetrieveThroughStartTest extends ThroughStart {

  /**
   * Settings for the start: HSQLDB with a database name of its own.
   */
  def database: Map[String, Any] = Map("DatabaseType" -> "HSQLDB", "DatabaseName" -> "retrieve")

  /**
   * Set by store before any test runs; the helpers and every test read with it.
   */
  private var context: IContext = _

  /** Order totals by customer name, stored in this order. */
  private val orders = Seq(("Ann", "10.50", 1L, "Open"), ("Ann", "20.00", 2L, "Closed"), ("Bob", "30.25", 3L, "Open"),
    ("Dee", "40.00", 4L, "Open"))
  /**
   * Filled by store after the bulk commit; idsInBatches asks for all of these ids.
   */
  private var bulkIds: Seq[IDravivoIdentifier] = Nil

  /** Runs after the start (the superclass's @BeforeAll). */
  @BeforeAll
  def store(): Unit = {
    context = core.createSystemContext()
    // Builds an uncommitted object, sets Name and then the further members; nothing is stored
    // until a commit.
    def customer(entity: String, name: String, values: (String, Any)*): IDravivoObject = {
      val c = core.instantiate(context, entity)
      c.setValue(context, "Name", name)
      values.foreach { case (member, value) => c.setValue(context, member, value) }
      c
    }
    // The tests expect Ann and Bob among the active customers and Cid not; Dee is a
    // PremiumCustomer, so Shop.Customer queries return her as a subtype object.
    val customers = Seq(customer("Shop.Customer", "Ann"), customer("Shop.Customer", "Bob"),
      customer("Shop.Customer", "Cid", "Active" -> false),
      customer("Shop.PremiumCustomer", "Dee", "Discount" -> new BigDecimal("10.00"), "Level" -> 2))
    // If a name is missing here, byName(name) throws NoSuchElementException.
    val byName = customers.map(c => c.getValue[String](context, "Name") -> c).toMap
    val orderObjects = orders.map { case (name, total, quantity, status) =>
      val o = core.instantiate(context, "Shop.Order")
      o.setValue(context, "Total", new BigDecimal(total))
      o.setValue(context, "Quantity", quantity)
      o.setValue(context, "Status", status)
      o.setValue(context, "Shop.Order_Customer", byName(name))
      o
    }
    core.commit(context, (customers ++ orderObjects).asJava)

    // More customers than one id batch (500) holds; inactive, so the other tests' constraints leave them out.
    val bulk = (1 to 505).map(i => customer("Shop.Customer", f"Bulk$i%03d", "Active" -> false))
    // The %03d format gives the names Bulk001 to Bulk505.
    core.commit(context, bulk.asJava)
    bulkIds = bulk.map(_.getId())
  }

  /**
   * Uses the limited request when limited is set, lets the schema callback fill a fresh retrieval
   * schema (sorts, paging, aggregates, distinct) and returns the table. Setting count makes the
   * table carry getTotalRowCount, and the no-op default lets callers write xpath(q)().
   */
  private def xpath(query: String, limited: Boolean = false, count: Boolean = false, resultType: ResultType = ResultType.ENTITY)(schema: RetrievalSchema => Unit = _ => ()): DataTable = {
    val request = if (limited) bus.createLimitedXPathTextGetRequest else bus.createXPathTextGetRequest
    request.setQuery(query)
    request.setResultType(resultType)
    val retrievalSchema = bus.createRetrievalSchema
    schema(retrievalSchema)
    request.setRetrievalSchema(retrievalSchema)
    request.setRetrieveCount(count)
    bus.doRequest(context, request).get
  }

  /**
   * Results are RAW; the parameter map is made only when parameters are given, and each name
   * matches a $name in the query.
   */
  private def oql(query: String, parameters: (String, AnyRef)*): DataTable = {
    val request = bus.createOQLTextGetRequest
    request.setQuery(query)
    if (parameters.nonEmpty) {
      val map = request.createParameterMap()
      parameters.foreach { case (name, value) => map.put(name, value) }
      request.setParameters(map)
    }
    request.setResultType(ResultType.RAW)
    bus.doRequest(context, request).get
  }

  /**
   * Leaves out the aggregate row, so an aggregate definition never adds a value to the list.
   */
  private def values[A](table: DataTable, column: String): Seq[A] =
    table.getRows.asScala.toSeq.filterNot(_.isAggregateRow).map(_.getValue[A](context, column))

  /**
   * BigDecimal.equals compares scale, so 40.00 and 40 differ until both are stripped, here and in
   * dec.
   */
  private def totals(table: DataTable): Seq[BigDecimal] = values[BigDecimal](table, "Total").map(_.stripTrailingZeros)

  private def dec(s: String*): Seq[BigDecimal] = s.map(new BigDecimal(_).stripTrailingZeros)

  /**
   * Open and over 15 gives 30.25 and 40. Not Open or Quantity under 2 gives 20 and Ann's 10.5.
   * 'pe' or 'Cl' matches all four, and 40, 30.25, 20, 10.5 paged at offset 1 with amount 2 leaves
   * 30.25 and 20.
   */
  @Test
  def xpathConstraintsSortingPagingAndCount(): Unit = {
    val open = xpath("//Shop.Order[Status = 'Open' and Total > 15]")(_.addSortExpression("Total", SortDirection.ASC))
    assertEquals(dec("30.25", "40"), totals(open))
    val notOpenOrSmall = xpath("//Shop.Order[not(Status = 'Open') or Quantity < 2]")(_.addSortExpression("Total", SortDirection.DESC))
    assertEquals(dec("20", "10.5"), totals(notOpenOrSmall))
    assertEquals(dec("30.25", "20"), totals(xpath("//Shop.Order[contains(Status, 'pe') or starts-with(Status, 'Cl')]")(s => {
      s.addSortExpression("Total", SortDirection.DESC); s.setOffset(1); s.setAmount(2)
    })))

    // The count is of all rows the constraint gives, not of the page.
    val page = xpath("//Shop.Order", count = true)(s => { s.addSortExpression("Quantity", SortDirection.ASC); s.setAmount(1) })
    assertEquals(dec("10.5"), totals(page))
    assertEquals(4L, page.getTotalRowCount)

    // Cid and the bulk customers are inactive, which leaves Ann, Bob and Dee.
    val limited = xpath("//Shop.Customer[Active = true()]", limited = true)(_.addSortExpression("Name", SortDirection.ASC))
    assertEquals(Seq("Ann", "Bob", "Dee"), values[String](limited, "Name"))
  }

  /**
   * The Open orders sum to 10.50 + 30.25 + 40.00 = 80.75, and their largest quantity is 4.
   */
  @Test
  def xpathAggregatesAndDistinct(): Unit = {
    val definition = new java.util.LinkedHashMap[String, AggregateFunction]()
    definition.put("Total", AggregateFunction.SUM)
    definition.put("Quantity", AggregateFunction.MAX)
    val table = xpath("//Shop.Order[Status = 'Open']")(_.addAggregateRowDefinition(definition))
    val aggregate = table.getRows.asScala.find(_.isAggregateRow).getOrElse(fail(s"no aggregate row in ${table.getRowCount} rows"))
    // The value is read as AnyRef and rebuilt through toString, so any numeric type the bus
    // returns compares as a decimal.
    assertEquals(new BigDecimal("80.75"), new BigDecimal(aggregate.getValue[AnyRef](context, "Total").toString).stripTrailingZeros)
    assertEquals(4L, aggregate.getValue[Number](context, "Quantity").longValue)

    // Distinct over the single Status column turns four orders into two values.
    val statuses = xpath("//Shop.Order", resultType = ResultType.RAW)(s => { s.addMetaPrimitiveName("Status"); s.setDistinct(true); s.addSortExpression("Status", SortDirection.ASC) })
    assertEquals(Seq("Closed", "Open"), values[String](statuses, "Status"))
  }

  @Test
  def oqlJoinsGroupByAndHaving(): Unit = {
    // Quantity >= 2 keeps 20 (Ann), 30.25 (Bob) and 40 (Dee); by Total descending that is Dee,
    // Bob, Ann.
    val joined = oql("SELECT c.Name AS Name, o.Total AS Total FROM Shop.\"Order\" AS o " +
      "INNER JOIN o/Shop.Order_Customer/Shop.Customer AS c WHERE o.Quantity >= 2 ORDER BY o.Total DESC")
    assertEquals(Seq("Dee", "Bob", "Ann"), values[String](joined, "Name"))

    // Open has three orders and Closed one, so HAVING leaves only Open.
    val grouped = oql("SELECT o.Status AS Status, COUNT(*) AS N, SUM(o.Total) AS S, AVG(o.Quantity) AS A, " +
      "MIN(o.Total) AS Lo, MAX(o.Total) AS Hi FROM Shop.\"Order\" AS o GROUP BY o.Status HAVING COUNT(*) > 1")
    assertEquals(1, grouped.getRowCount)
    val row = grouped.getRows.get(0)
    assertEquals("Open", row.getValue[String](context, "Status"))
    assertEquals(3L, row.getValue[Number](context, "N").longValue)
    assertEquals(new BigDecimal("80.75"), new BigDecimal(row.getValue[AnyRef](context, "S").toString).stripTrailingZeros)
    // Quantities 1, 3 and 4 average 8/3, about 2.67; the 0.5 tolerance accepts a rounded 3 but not
    // a truncated 2.
    assertEquals(8.0 / 3, row.getValue[Number](context, "A").doubleValue, 0.5)
    assertEquals(new BigDecimal("10.5"), new BigDecimal(row.getValue[AnyRef](context, "Lo").toString).stripTrailingZeros)
    assertEquals(new BigDecimal("40").stripTrailingZeros, new BigDecimal(row.getValue[AnyRef](context, "Hi").toString).stripTrailingZeros)
  }

  @Test
  def oqlPathFromAnEntityNamedTable(): Unit =
    // Bob's single order gives 30.25 over the path from the customer table.
    assertEquals(dec("30.25"), totals(oql("SELECT Shop.Customer.Shop.Order_Customer/Shop.Order/Total AS Total FROM Shop.Customer WHERE Name = 'Bob'")))

  @Test
  def parametersSubtypesAndPagingInOql(): Unit = {
    // The entity of a generalization holds the rows of its specializations.
    assertEquals(Seq("Ann", "Bob", "Dee"), values[String](oql("SELECT Name FROM Shop.Customer WHERE Active = true ORDER BY Name"), "Name"))
    // The parameter map binds $min to 5, and Dee's discount of 10 passes.
    assertEquals(Seq("Dee"), values[String](oql("SELECT Name, Discount FROM Shop.PremiumCustomer WHERE Discount > $min", "min" -> new BigDecimal("5")), "Name"))
    // Of Ann, Bob and Dee, OFFSET 1 LIMIT 2 leaves Bob and Dee.
    assertEquals(Seq("Bob", "Dee"), values[String](oql("SELECT Name FROM Shop.Customer WHERE Active = true ORDER BY Name LIMIT 2 OFFSET 1"), "Name"))
  }

  /**
   * Both sides are stripped of trailing zeros, so only the value has to survive, not its scale.
   */
  @Test
  def decimalParameterWithMoreDecimalsThanDigitsAsAColumn(): Unit =
    // 0.05 has precision 1 and scale 2
    assertEquals(dec("0.05"), values[BigDecimal](oql("SELECT Name, $rate AS Rate FROM Shop.Customer WHERE Name = 'Ann'", "rate" -> new BigDecimal("0.05")), "Rate").map(_.stripTrailingZeros))

  @Test
  def xpathParametersSortsOverAnAssociationAndParseErrors(): Unit = {
    // Dee's id is bound to $customer below and selects her one order of 40.
    val dee = xpath("//Shop.Customer[Name = 'Dee']")().getRows.get(0).getPrimaryKeyValue[IDravivoIdentifier]
    val request = bus.createXPathTextGetRequest
    request.setQuery("//Shop.Order[Shop.Order_Customer = $customer]")
    request.setResultType(ResultType.ENTITY)
    val parameters = request.createParameterMap()
    parameters.put("customer", dee)
    request.setParameters(parameters)
    assertEquals(dec("40"), totals(bus.doRequest(context, request).get))

    val byCustomer = xpath("//Shop.Order")(s => {
      s.addSortExpression("Shop.Order_Customer/Shop.Customer/Name", SortDirection.DESC); s.addSortExpression("Total", SortDirection.ASC)
    })
    // Sorted by customer name descending, then by Total: Dee's 40, Bob's 30.25, then Ann's 10.5
    // and 20.
    assertEquals(dec("40", "30.25", "10.5", "20"), totals(byCustomer))

    val error = assertThrows(classOf[Exception], () => xpath("//Shop.Order[Total >]")())
    assertNotNull(error.getMessage)
    val unknown = assertThrows(classOf[Exception], () => xpath("//Shop.Nothing")())
    // Walks the cause chain until null, since the entity name may be in a wrapped cause.
    assertTrue(Iterator.iterate[Throwable](unknown)(_.getCause).takeWhile(_ != null).exists(e => Option(e.getMessage).exists(_.contains("Shop.Nothing"))),
      "the error names the unknown entity")
  }

  @Test
  def notOverAnAssociationPathIsCorrelatedWithTheOuterObject(): Unit = {
    // Ann alone has a closed order; Bob has an open one, Cid none.
    val byName = (s: RetrievalSchema) => { s.addSortExpression("Name", SortDirection.ASC); () }
    // Bulk customers have no orders and would also match the not(...), so the second predicate
    // drops them.
    assertEquals(Seq("Bob", "Cid", "Dee"), values[String](xpath("//Shop.Customer[not(Shop.Order_Customer/Shop.Order/Status = 'Closed')]" +
      "[not(starts-with(Name, 'Bulk'))]")(byName), "Name"))
    assertEquals(Seq("Ann"), values[String](xpath("//Shop.Customer[Shop.Order_Customer/Shop.Order/Status = 'Closed']")(byName), "Name"))
  }

  @Test
  def idsInBatches(): Unit = {
    val request = bus.createIdentifierGetRequest
    bulkIds.foreach(request.addIdentifier)
    request.setResultType(ResultType.ENTITY)
    val table = bus.doRequest(context, request).get
    // 505 ids exceed one batch of 500; the set shows that every id came back, and the count shows
    // that none came twice.
    assertEquals(bulkIds.map(_.toLong()).toSet, table.getRows.asScala.map(_.getPrimaryKeyValue[IDravivoIdentifier].toLong()).toSet)
    assertEquals(505, table.getRowCount)
  }

  @Test
  def idsOfSeveralEntities(): Unit = {
    val fresh = core.createSystemContext()
    val ids = Seq("Dee", "Ann").map(name => xpath(s"//Shop.Customer[Name = '$name']")().getRows.get(0).getPrimaryKeyValue[IDravivoIdentifier])
    // The names come back in the order of the ids given, Dee before Ann.
    assertEquals(Seq("Dee", "Ann"), core.retrieveIdList(fresh, ids.asJava).asScala.map(_.getValue[String](fresh, "Name")))

    val order = xpath("//Shop.Order[Total = 40]")().getRows.get(0).getPrimaryKeyValue[IDravivoIdentifier]
    val request = bus.createIdentifierGetRequest
    Seq(order, ids(1)).foreach(request.addIdentifier)
    request.setResultType(ResultType.ENTITY)
    val rows = bus.doRequest(context, request).get.getRows.asScala
    assertEquals(Set(order.toLong(), ids(1).toLong()), rows.map(_.getPrimaryKeyValue[IDravivoIdentifier].toLong()).toSet)
    // One Order id and one Customer id in a single request give rows of both entities.
    assertEquals(Set("Shop.Order", "Shop.Customer"), rows.map(_.getPrimaryKeyValue[IDravivoIdentifier].getObjectType).toSet)
  }

  @Test
  def subtypesAndAssociationsAsDependentQueries(): Unit = {
    val customers = xpath("//Shop.Customer[Active = true()]")(_.addSortExpression("Name", SortDirection.ASC))
    val dee = customers.getRows.asScala.find(_.getValue[String](context, "Name") == "Dee").get
    // Queried as Shop.Customer, Dee keeps the subtype's object type and its Level value.
    assertEquals("Shop.PremiumCustomer", dee.getPrimaryKeyValue[IDravivoIdentifier].getObjectType)
    assertEquals(2, dee.getValue[Number](context, "Level").intValue)
    assertEquals(2, core.retrieveXPathQuery(context, "//Shop.Customer[Name = 'Dee']").get(0).getValue[Integer](context, "Level"))
    val premium = xpath("//Shop.PremiumCustomer[Discount > 5]")()
    assertEquals(Seq("Dee"), values[String](premium, "Name"))
    assertEquals(2, premium.getRows.get(0).getValue[Number](context, "Level").intValue)

    // Orders of premium customers, each with its customer (a subtype object) retrieved as dependent query.
    val withCustomer = xpath("//Shop.Order[Shop.Order_Customer/Shop.PremiumCustomer/Level > 1]")(
      _.addMetaAssociationSchema(bus.createMetaAssociationSchema("Shop.Order_Customer", bus.createRetrievalSchema)))
    // Only Dee is premium, with Level 2 > 1, so there is one order: 40.
    assertEquals(dec("40"), totals(withCustomer))
    // The association schema fills this column with a nested DataTable holding the order's
    // customer.
    val customerOfOrder = withCustomer.getRows.get(0).getValue[DataTable](context, "Shop.Order_Customer")
    assertEquals(Seq("Dee"), values[String](customerOfOrder, "Name"))
    assertEquals("Shop.PremiumCustomer", customerOfOrder.getRows.get(0).getPrimaryKeyValue[IDravivoIdentifier].getObjectType)
  }

  @Test
  def queryBuilder(): Unit = {
    // The cast reaches createExecutionContext and execute on the implementation.
    val bus = this.bus.asInstanceOf[ConnectionBusImpl]
    // Open orders by Total descending, limit 2, give 40 (Dee) and 30.25 (Bob); the association
    // column brings each customer's Name in a nested table.
    val builder = QueryBuilder("//Shop.Order[Status = 'Open']", bus.createExecutionContext(context),
      columns = Seq(EntityColumn("ID"), EntityColumn("Total"), AssociationColumn("Shop.Order_Customer", None, Seq(EntityColumn("Name")))),
      sorts = Seq(SortColumn("Total", Descending)), limit = 2, offset = 0)
    val rows = bus.execute(builder).map(_.asInstanceOf[DataRow])
    assertEquals(dec("40", "30.25"), rows.map(_.getValue[BigDecimal](context, "Total").stripTrailingZeros))
    assertEquals(Seq("Dee", "Bob"), rows.map(r => values[String](r.getValue[DataTable](context, "Shop.Order_Customer"), "Name").head))
  }
}

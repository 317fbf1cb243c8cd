/*
 * Retrieves objects through the real ConnectionBusImpl against an in-memory HSQLDB. The model is
 * hand-built: Obj, Prim and orderCustomer implement the meta interfaces, and proxies built by stub
 * play core, context and session. startBus wires and initializes the bus and runs its DDL so the
 * tables exist. store then writes rows straight through JDBC, and retrieve issues XPath requests
 * whose rows the test checks. The order needed is startBus, store, retrieve and finally shutdown.
 */
package com.dravivo.connectionbus.retrieve

import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.{ConnectionBusStatistics, DatabaseProfiler, TokenResolver, TokenResolverCreator}
import com.dravivo.basis.connectionbus.requests.ConnectionBusConfig
import com.dravivo.configuration.{ConfigParam, ConfigurationRegistry}
import com.dravivo.connectionbus.configuration._
import com.dravivo.connectionbus.modelsynchronization.ModelSynchronizationUpdater.UniquenessSyncMode
import com.dravivo.connectionbus.{ConnectionBusImpl, ConnectionMinibus}
import com.dravivo.core.internal.ICore
import com.dravivo.logging.LogManager
import com.dravivo.systemwideinterfaces.core._
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.{AssociationOwner, AssociationType}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.meta._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.math.RoundingMode
import java.util
import java.util.{TimeZone, UUID}
import scala.jdk.CollectionConverters._

/**
 * Builds the bus on an in-memory HSQLDB for a model of two entities and one association, stores
 * objects and retrieves them by XPath: over an association path, and with the association
 * retrieved as dependent query.
 */
class RetrieveThroughBusTest {

  /**
   * prims and assocs are by-name, so the lazy vals below can refer to each other in a cycle. The
   * id is derived from the name, giving the same UUID for the same name on every run. getId
   * throws, so any bus path that calls it fails the test.
   */
  class Obj(val name: String, prims: => Seq[IMetaPrimitive], assocs: => Seq[IMetaAssociation]) extends IMetaObject {
    val id: UUID = UUID.nameUUIDFromBytes(name.getBytes)
    def getModelGUID(): UUID = id
    def getName(): String = name
    def getId: Short = throw new UnsupportedOperationException("getId")
    /**
     * Returns null when no attribute has that name.
     */
    def getMetaPrimitive(n: String): IMetaPrimitive = prims.find(_.getName() == n).orNull
    def getMetaPrimitives(): util.Collection[_ <: IMetaPrimitive] = prims.asJava
    def getMetaAssociationParent(n: String): IMetaAssociation = assocs.find(_.getName() == n).orNull
    def getDeclaredMetaAssociationParent(n: String): IMetaAssociation = getMetaAssociationParent(n)
    def getMetaAssociationsParent(): util.Collection[_ <: IMetaAssociation] = assocs.asJava
    def getMetaAssociationChild(n: String): IMetaAssociation = null
    def getMetaObjectAccesses(): util.List[_ <: IMetaObjectAccess] = util.List.of()
    def getSuperObject(): IMetaObject = null
    def isPersistable(): Boolean = true
  }

  /**
   * parent is by-name because customer's attributes are built inside customer's own initializer.
   * The GUID is hashed from the parent's name followed by the attribute name, e.g.
   * "Shop.CustomerName".
   */
  class Prim(parent: => IMetaObject, name: String, tpe: PrimitiveType, length: Int) extends IMetaPrimitive {
    def getModelGUID(): UUID = UUID.nameUUIDFromBytes((parent.getName() + name).getBytes)
    def getName(): String = name
    def getParent(): IMetaObject = parent
    def getType(): PrimitiveType = tpe
    def getLength(): Int = length
    def getDefaultValue(): String = null
  }

  /**
   * Passing customer to its own attributes works only because Prim reads it later, once this lazy
   * val is set.
   */
  lazy val customer: Obj = new Obj("Shop.Customer",
    Seq(new Prim(customer, "Name", PrimitiveType.String, 200), new Prim(customer, "Notes", PrimitiveType.String, 0)), Nil)
  lazy val order: Obj = new Obj("Shop.Order", Seq(new Prim(order, "Number", PrimitiveType.Integer, 0)), Seq(orderCustomer))
  /**
   * A reference association with order as parent and customer as child; store and the
   * association-path XPath both rely on that direction.
   */
  lazy val orderCustomer: IMetaAssociation = new IMetaAssociation {
    def getModelGUID(): UUID = UUID.nameUUIDFromBytes("Shop.Order_Customer".getBytes)
    def getName(): String = "Shop.Order_Customer"
    def getParent(): IMetaObject = order
    def getChild(): IMetaObject = customer
    def getOwner(): AssociationOwner = AssociationOwner.DEFAULT
    def getType(): AssociationType = AssociationType.REFERENCE
  }

  private val logManager = new LogManager()

  /**
   * The runtime's side (core, contexts, sessions, identifiers) as proxies that answer the calls the
   * bus makes; any other call fails.
   */
  private def stub[T](cls: Class[T])(answer: PartialFunction[(String, Seq[AnyRef]), Any]): T = {
    lazy val proxy: T = cls.cast(java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader, Array(cls),
      (_: Any, method: java.lang.reflect.Method, args: Array[AnyRef]) => {
        val call = (method.getName, Option(args).map(_.toSeq).getOrElse(Nil))
        call match {
          case ("equals", Seq(other)) => Boolean.box(proxy.asInstanceOf[AnyRef] eq other)
          case ("hashCode", _) => Int.box(System.identityHashCode(proxy))
          case ("toString", _) => cls.getSimpleName
          case _ => answer.applyOrElse(call, (c: (String, Seq[AnyRef])) => throw new UnsupportedOperationException(c._1)).asInstanceOf[AnyRef]
        }
      }))
    proxy
  }

  /**
   * A system session with no user, no roles and UTC as its time zone.
   */
  val session: ISession = stub(classOf[ISession]) {
    case ("getUserName", _) => null
    case ("getUserRolesNames", _) => util.Set.of()
    case ("getTimeZone", _) => TimeZone.getTimeZone("UTC")
    case ("isSystemSession", _) => true
  }

  /**
   * Lazy because createSudoClone returns this same context; each getActionStack call gets a new
   * empty deque.
   */
  lazy val context: IContext = stub(classOf[IContext]) {
    case ("getSession", _) => session
    case ("isSudo", _) => true
    case ("createSudoClone", _) => context
    case ("isInTransaction", _) => false
    case ("getActionStack", _) => new util.ArrayDeque()
  }

  /**
   * Answers only toLong; any other call on the identifier fails.
   */
  private def identifier(id: Long): IDravivoIdentifier = stub(classOf[IDravivoIdentifier]) { case ("toLong", _) => id }

  /**
   * Identifiers are accepted as a Long or a numeric string ("42" gives 42). resolveTokens returns
   * its value unchanged. isSubClassOf is true only for equal names, as the model has no
   * generalizations.
   */
  val core: ICore = stub(classOf[ICore]) {
    case ("getLogger", Seq(name: String)) => logManager.getLogNode(name)
    case ("createDravivoIdentifier", Seq(id: java.lang.Long)) => identifier(id)
    case ("createDravivoIdentifier", Seq(id: String)) => identifier(id.toLong)
    case ("createSystemContext", _) => context
    case ("resolveTokens", Seq(_, value)) => value
    case ("isSubClassOf", Seq(superName, subName)) => superName == subName
    case ("getMetaObject", Seq(name)) => Seq(customer, order).find(_.getName() == name).orNull
    case ("getMetaObjects", _) => util.List.of(customer, order)
    case ("getMetaAssociation", Seq(name)) => if (name == orderCustomer.getName()) orderCustomer else null
    case ("getMetaAssociations", _) => util.List.of(orderCustomer)
  }

  /**
   * The random UUID in the JDBC URL gives each call its own in-memory database, so tables never
   * carry over between runs.
   */
  private def startBus(): ConnectionBusImpl = {
    val registry = new ConfigurationRegistry {
      def registerConfigurationParams(keys: Set[ConfigParam]): Unit = ()
      def basePath = new java.io.File(System.getProperty("java.io.tmpdir"))
    }
    // Sets the log manager and registry before init, then applies the given values and returns the
    // same instance.
    def configure[C <: ConfigurationService](c: C, values: (String, Any)*): C = {
      c.setLogManager(logManager); c.setConfigurationRegistry(registry); c.init(); c.updateConfiguration(values.toMap); c
    }
    val main = configure(new MainDatabaseConfiguration, "DatabaseType" -> "hsqldb",
      "DatabaseJdbcUrl" -> s"jdbc:hsqldb:mem:retrieve${UUID.randomUUID}", "DatabaseUserName" -> "SA")
    val dataStorage = configure(new DataStorageConfiguration)
    val bus = new ConnectionBusImpl
    bus.setLogManager(logManager)
    bus.setConnectionBusStatistics(new ConnectionBusStatistics {
      def incrementSelects(): Unit = (); def incrementInserts(): Unit = (); def incrementUpdates(): Unit = ()
      def incrementDeletes(): Unit = (); def incrementTransactions(): Unit = ()
    })
    bus.setMainDatabaseConfiguration(main)
    bus.setSourceDatabaseConfiguration(configure(new SourceDatabaseConfiguration))
    bus.setDataStorageConfiguration(dataStorage)
    bus.setQueryHandlerConfiguration(configure(new QueryHandlerConfiguration))
    bus.setConnectionMinibus(new ConnectionMinibus(main, dataStorage, logManager, null))
    val tokens = new TokenResolverCreator {
      def createTokenResolver(context: IContext, recursionDepth: Int): TokenResolver = (input: String) => TokenResolver.Resolved(input)
    }
    val profiler = new DatabaseProfiler {
      def logEnterDatabase(context: IContext, query: String): java.util.concurrent.Future[Object] = null
      def logExitDatabase(context: IContext, profileFuture: java.util.concurrent.Future[Object]): Unit = ()
    }
    // Synchronization information is collected before executeDDLCommands so there are commands to
    // run; on the empty database they create the entity and association tables.
    bus.initialize(core, ConnectionBusConfig(RoundingMode.HALF_UP, UniquenessSyncMode.Disabled, false, false), (), tokens, profiler)
    bus.collectDatabaseSynchronizationInformation()
    bus.executeDDLCommands(core)
    bus.postInitialize("1.0", "1", "test")
    bus
  }

  /** Stores an object as rows of its mapped table (and of the association table). */
  private def store(bus: ConnectionBusImpl): Unit = {
    def table(o: IMetaObject) = bus.getDatabaseTableName(o)
    def col(o: IMetaObject, n: String) = bus.getDatabaseColumnName(o.getMetaPrimitive(n))
    // Identifiers come from the bus, keyed by the entity id it mapped from each model GUID.
    val customerId = bus.newIdentifier(bus.getEntityIdsByUUID.get(customer.id))
    // Two orders, numbered 7 and 8, each with its own identifier.
    val orderIds = Seq(7, 8).map(number => number -> bus.newIdentifier(bus.getEntityIdsByUUID.get(order.id)))
    bus.executeWithConnection(None, (c: java.sql.Connection) => {
      def insert(sql: String, values: Any*): Unit = {
        val s = c.prepareStatement(sql)
        values.zipWithIndex.foreach { case (v, i) => s.setObject(i + 1, v) }
        s.executeUpdate(); s.close()
      }
      // Names are quoted so HSQLDB matches them exactly as the bus mapped them instead of
      // upper-casing them.
      insert(s"""INSERT INTO "${table(customer)}" ("id", "${col(customer, "Name")}", "${col(customer, "Notes")}") VALUES (?, ?, ?)""", customerId, "Ann", "long notes")
      for ((number, orderId) <- orderIds) {
        insert(s"""INSERT INTO "${table(order)}" ("id", "${col(order, "Number")}") VALUES (?, ?)""", orderId, number)
        // Each order is linked to Ann: the parent column holds the order id and the child column
        // holds the customer id.
        insert(s"""INSERT INTO "${bus.getDatabaseTableName(orderCustomer)}" ("${bus.getDatabaseParentColumnName(orderCustomer)}", "${bus.getDatabaseChildColumnName(orderCustomer)}") VALUES (?, ?)""", orderId, customerId)
      }
      // Commits only when the connection does not auto-commit, so the rows are visible to the
      // bus's later reads.
      if (!c.getAutoCommit) c.commit()
    })
  }

  /**
   * With withAssociation the schema nests a schema for orderCustomer, so each row carries a
   * DataTable of customers. Without it, the test shows that the row carries only a list of
   * customer identifiers.
   */
  private def retrieve(bus: ConnectionBusImpl, xpath: String, withAssociation: Boolean): DataTable = {
    val request = bus.createXPathTextGetRequest
    request.setQuery(xpath)
    request.setResultType(com.dravivo.basis.connectionbus.requests.ResultType.ENTITY)
    val schema = bus.createRetrievalSchema
    if (withAssociation) schema.addMetaAssociationSchema(bus.createMetaAssociationSchema(orderCustomer.getName(), bus.createRetrievalSchema))
    request.setRetrievalSchema(schema)
    bus.doRequest(context, request).get
  }

  @Test
  def objectsAreRetrievedOverAnAssociationPathAndWithTheirAssociation(): Unit = {
    val bus = startBus()
    try {
      store(bus)
      val customers = retrieve(bus, "//Shop.Customer", withAssociation = false)
      // Only one customer is stored, so row 0 is Ann.
      val ann = customers.getRows.get(0)
      assertEquals("Shop.Customer", ann.entityName)
      assertEquals("long notes", ann.getValue[String](context, "Notes"))

      // Both orders of Ann, each with Ann as its associated object.
      val orders = retrieve(bus, "//Shop.Order[Shop.Order_Customer/Shop.Customer/Name='Ann']", withAssociation = true)
      // Both orders match the path filter, since each links to Ann.
      assertEquals(Set(7, 8), orders.getRows.asScala.map(_.getValue[Integer](context, "Number").intValue).toSet)
      orders.getRows.forEach { row =>
        val customersOfOrder = row.getValue[DataTable](context, orderCustomer.getName())
        assertEquals(List("Ann"), customersOfOrder.getRows.asScala.map(_.getValue[String](context, "Name")))
      }

      // Without a schema for it, only the ids of the associated objects are retrieved.
      retrieve(bus, "//Shop.Order", withAssociation = false).getRows.forEach { row =>
        val customerIds = row.getValue[util.List[IDravivoIdentifier]](context, orderCustomer.getName())
        // Each order's list holds exactly Ann's primary key.
        assertEquals(List(ann.getPrimaryKeyValue[IDravivoIdentifier].toLong()), customerIds.asScala.map(_.toLong()))
      }

      // No customer is named Bob, so the path filter leaves no rows.
      assertEquals(0, retrieve(bus, "//Shop.Order[Shop.Order_Customer/Shop.Customer/Name='Bob']", withAssociation = false).getRowCount)
    } finally bus.shutdown()
  }
}

package com.dravivo.connectionbus

import com.dravivo.basis.connectionbus.{ConnectionBusReadOnlyStatistics, SystemPropertyManager}
import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.m2ee.appcontainer.ThroughStart
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.{Callable, Executors, TimeUnit}
import scala.jdk.CollectionConverters._
import scala.util.{Random, Using}

/**
 * Identifiers, auto numbers, binary data, the system properties store and the statistics of the bus that the
 * started program (Main with a settings file, the sample model) created.
 */
class IdentifiersAndBinaryThroughStartTest extends ThroughStart {

  def database: Map[String, Any] = Map("DatabaseType" -> "HSQLDB", "DatabaseName" -> "ids")

  private def entityId(entity: String): Short = bus.getEntityIdsByUUID.get(core.getMetaObject(entity).getModelGUID).shortValue

  @Test
  def identifiersAndAutoNumbers(): Unit = {
    // every entity of the model has its own entity id
    val entities = core.getMetaObjects.asScala.toSeq.filter(_.isPersistable())
    val ids = entities.map(e => Option(bus.getEntityIdsByUUID.get(e.getModelGUID)))
    assertTrue(ids.forall(_.isDefined), s"entity ids of ${entities.map(_.getName())}: $ids")
    assertEquals(entities.size, ids.flatten.toSet.size, s"entity ids are distinct: $ids")

    // a new identifier carries its entity id in the upper 16 bits and stays below the entity's maximum
    val order = entityId("Shop.Order")
    val first = bus.newIdentifier(order)
    val second = bus.newIdentifier(order)
    assertNotEquals(first, second)
    for (id <- Seq(first, second)) {
      assertEquals(order, (id >>> 48).toShort)
      assertTrue(id <= bus.maxIdentifier(order), s"$id <= ${bus.maxIdentifier(order)}")
    }
    assertEquals(order, (bus.maxIdentifier(order) >>> 48).toShort)
    assertTrue(bus.maxIdentifier(order) < bus.maxIdentifier((order + 1).toShort))

    // objects of an entity with an auto number get the next numbers, from the attribute's start value on
    val context = core.createSystemContext()
    val numbers = Seq.fill(3)(core.instantiate(context, "Shop.Order").getValue[java.lang.Long](context, "Number").longValue)
    assertTrue(numbers.head >= 1000, s"auto numbers start at 1000: $numbers")
    assertEquals(Seq(numbers.head, numbers.head + 1, numbers.head + 2), numbers)
    val next = bus.doRequest(context, bus.createAutoNumberNextValueGetRequest("Shop.Order", "Number")).get
    assertEquals(numbers.last + 1, next.getRows.get(0).getValue[Number](context, 0).longValue)
  }

  /** Identifiers drawn at the same time on many threads, over several reservations, are never the same. */
  @Test
  def identifiersDrawnConcurrentlyAreUnique(): Unit = {
    val customer = entityId("Shop.Customer")
    val pool = Executors.newFixedThreadPool(8)
    try {
      val drawn = pool.invokeAll((1 to 8).map(_ => (() => Seq.fill(400)(bus.newIdentifier(customer))): Callable[Seq[Long]]).asJava)
        .asScala.flatMap(_.get(60, TimeUnit.SECONDS)).toSeq
      assertEquals(drawn.size, drawn.toSet.size, "identifiers are unique")
      assertTrue(drawn.forall(id => (id >>> 48).toShort == customer && id <= bus.maxIdentifier(customer)))
    } finally pool.shutdown()
  }

  /**
   * After a restart of the program on the same database the entities keep their ids, and no identifier and no
   * auto number is given again.
   */
  @Test
  def identifiersAndAutoNumbersGoOnAfterARestart(): Unit = {
    def draw(): (Seq[Long], Long) = {
      val context = core.createSystemContext()
      (Seq.fill(150)(bus.newIdentifier(entityId("Shop.Order"))),
        core.instantiate(context, "Shop.Order").getValue[java.lang.Long](context, "Number").longValue)
    }
    val (idsBefore, numberBefore) = draw()
    val entityIdsBefore = bus.getEntityIdsByUUID
    running.stop()
    running = null
    startProgram()
    assertEquals(entityIdsBefore, bus.getEntityIdsByUUID, "the entities keep their ids")
    val (idsAfter, numberAfter) = draw()
    assertTrue(idsAfter.min > idsBefore.max, s"${idsAfter.min} > ${idsBefore.max}")
    assertTrue(numberAfter > numberBefore, s"$numberAfter > $numberBefore")
  }

  @Test
  def binaryDataIsReadBackWhole(): Unit = {
    val context = core.createSystemContext()
    val attachment = core.instantiate(context, "Shop.Attachment")
    core.commit(context, java.util.List.of(attachment))

    def roundTrip(bytes: Array[Byte]): Unit = {
      bus.commitBinaryField(context, attachment, "Contents", new ByteArrayInputStream(bytes), Some(bytes.length.toLong))
      val read = Using.resource(bus.retrieveBinaryField(context, attachment, "Contents"))(_.readAllBytes())
      assertEquals(bytes.length, read.length)
      assertArrayEquals(bytes, read)
    }
    val random = new Random(5)
    roundTrip(Array.fill(300 * 1024)(random.nextInt().toByte))
    // a shorter value replaces the longer one whole
    roundTrip("short".getBytes(StandardCharsets.UTF_8))
    // without a length given, the stream is read to its end
    val bytes = Array.fill(70 * 1024)(random.nextInt().toByte)
    bus.commitBinaryField(context, attachment, "Contents", new ByteArrayInputStream(bytes), None)
    assertArrayEquals(bytes, Using.resource(bus.retrieveBinaryField(context, attachment, "Contents"))(_.readAllBytes()))
  }

  /** The system properties store the runtime keeps (the deployment id among them). */
  @Test
  def systemProperties(): Unit = {
    val field = classOf[com.dravivo.basis.impl.MxRuntimeImplBase].getDeclaredField("systemPropertyManager")
    field.setAccessible(true)
    val properties = field.get(running.runtime).asInstanceOf[SystemPropertyManager]

    // the start stored the deployment id of the model
    assertTrue(properties.get("Dravivo.Runtime.DeploymentID").get.exists(_.nonEmpty))

    assertEquals(None, properties.get("Ids.Test").get)
    properties.set("Ids.Test", Some("one")).get
    assertEquals(Some("one"), properties.get("Ids.Test").get)
    properties.set("Ids.Test", Some("two")).get
    assertEquals(Some("two"), properties.get("Ids.Test").get)
    properties.set("Ids.Test", None).get
    assertEquals(None, properties.get("Ids.Test").get)
    // setting an absent one to none changes nothing
    properties.set("Ids.Test", None).get
    assertEquals(None, properties.get("Ids.Test").get)
  }

  /** The statistics count the selects, inserts, updates, deletes and transactions the bus runs. */
  @Test
  def statisticsCountTheStatements(): Unit = {
    val statistics = bus.asInstanceOf[ConnectionBusImpl].getDataStore.statistics.asInstanceOf[ConnectionBusReadOnlyStatistics]
    def counts = (statistics.selectCount, statistics.insertCount, statistics.updateCount, statistics.deleteCount)
    val context = core.createSystemContext()

    val (_, i0, _, _) = counts
    val customer = core.instantiate(context, "Shop.Customer")
    customer.setValue(context, "Name", "Counted")
    core.commit(context, java.util.List.of(customer))
    val (_, i1, u1, _) = counts
    assertTrue(i1 > i0, s"inserts $i0 -> $i1")

    customer.setValue(context, "Name", "Counted again")
    core.commit(context, java.util.List.of(customer))
    val (s2, _, u2, d2) = counts
    assertTrue(u2 > u1, s"updates $u1 -> $u2")

    val request = bus.createXPathTextGetRequest()
    request.setQuery("//Shop.Customer[Name = 'Counted again']")
    request.setResultType(ResultType.ENTITY)
    assertEquals(1, bus.doRequest(context, request).get.getRowCount)
    val (s3, _, _, _) = counts
    assertTrue(s3 > s2, s"selects $s2 -> $s3")

    core.delete(context, customer)
    val (_, _, _, d4) = counts
    assertTrue(d4 > d2, s"deletes $d2 -> $d4")

    // a transaction counts once, when its first statement runs
    val transactions = statistics.transactionCount
    context.startTransaction()
    val inTransaction = Seq.fill(2)(core.instantiate(context, "Shop.Order"))
    inTransaction.foreach(c => core.commit(context, java.util.List.of(c)))
    context.endTransaction()
    assertEquals(transactions + 1, statistics.transactionCount)
  }
}

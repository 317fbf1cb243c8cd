package com.dravivo.connectionbus.store

import com.dravivo.basis.action.Context
import com.dravivo.m2ee.appcontainer.MainStartTest.admin
import com.dravivo.m2ee.appcontainer.ThroughStart
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import scala.jdk.CollectionConverters._

/**
 * Store through the started program (Main with a settings file, the sample model): objects are created, changed
 * and deleted in commits through the core and the bus's doRequest, with optimistic locking set, and deleted by XPath
 * constraint; the runtime's own objects (the node's heartbeat, a task queued in the database, the listing of a deleted file
 * document's contents) are stored too.
 */
class StoreThroughStartTest extends ThroughStart {

  def database: Map[String, Any] = Map("DatabaseType" -> "HSQLDB", "DatabaseName" -> "store")

  override protected def settings(folder: File): Map[String, Any] = Map(
    StoreThroughStartTest.modelFile(folder, locking = true),
    "TaskQueueInMemory" -> false, "DataStorage.DeleteByConstraintRetrieveLimit" -> 2, "DataStorage.DeleteByConstraintDeleteLimit" -> 1)

  private def names(context: Context, xpath: String): Seq[String] =
    core.retrieveXPathQuery(context, xpath).asScala.map(_.getValue[String](context, "Name")).toSeq.sorted

  @Test
  def createChangeAndDeleteInCommits(): Unit = {
    val context = core.createSystemContext()
    val ann = core.instantiate(context, "Shop.Customer")
    ann.setValue(context, "Name", "Ann")
    ann.setValue(context, "Email", "ann@example.org")
    val bob = core.instantiate(context, "Shop.PremiumCustomer")
    bob.setValue(context, "Name", "Bob")
    bob.setValue(context, "Level", 3)
    core.commit(context, java.util.List.of(ann, bob))
    assertEquals(Seq("Ann", "Bob"), names(context, "//Shop.Customer[Name = 'Ann' or Name = 'Bob']"))

    ann.setValue(context, "Email", "ann@example.com")
    core.commit(context, java.util.List.of(ann))
    val stored = core.retrieveId(context, ann.getId())
    assertEquals("ann@example.com", stored.getValue[String](context, "Email"))

    core.delete(context, ann)
    assertEquals(Seq("Bob"), names(context, "//Shop.Customer[Name = 'Ann' or Name = 'Bob']"))
    assertEquals(3, core.retrieveXPathQuery(context, "//Shop.PremiumCustomer[Name = 'Bob']").get(0).getValue[Integer](context, "Level"))
  }

  /** With a retrieve limit of 2 and a delete limit of 1 (settings above), five matches are deleted in passes of 2, 2, 1. */
  @Test
  def deleteByXPathConstraintInPasses(): Unit = {
    val context = core.createSystemContext()
    val customers = Seq("Cas" -> false, "Dirk" -> false, "Eva" -> true, "Gus" -> false, "Hal" -> false, "Ida" -> false)
      .map { case (name, active) =>
        val customer = core.instantiate(context, if (name == "Gus") "Shop.PremiumCustomer" else "Shop.Customer")
        customer.setValue(context, "Name", name)
        customer.setValue(context, "Active", active)
        customer
      }
    core.commit(context, customers.asJava)

    val all = "Name = 'Cas' or Name = 'Dirk' or Name = 'Eva' or Name = 'Gus' or Name = 'Hal' or Name = 'Ida'"
    val request = bus.createXPathTextGetRequest()
    request.setQuery(s"//Shop.Customer[Active = false() and ($all)]")
    val passes = scala.collection.mutable.ListBuffer.empty[Seq[Long]]
    bus.doDeleteByConstraintRequest(context, request, ids => passes += ids.map(_.toLong()))
    assertEquals(Seq(2, 2, 1), passes.map(_.size).toSeq)
    assertEquals(customers.filterNot(_.getValue[java.lang.Boolean](context, "Active")).map(_.getId().toLong()).sorted,
      passes.flatten.sorted.toSeq)
    assertEquals(Seq("Eva"), names(context, s"//Shop.Customer[$all]"))
    assertTrue(core.retrieveXPathQuery(context, "//Shop.PremiumCustomer[Name = 'Gus']").isEmpty, "the subtype's row went too")
  }

  @Test
  def aStaleChangeIsRefusedWithOptimisticLocking(): Unit = {
    val context = core.createSystemContext()
    val fay = core.instantiate(context, "Shop.PremiumCustomer")
    fay.setValue(context, "Name", "Fay")
    core.commit(context, java.util.List.of(fay))

    val first = core.retrieveId(core.createSystemContext(), fay.getId())
    val second = core.retrieveId(core.createSystemContext(), fay.getId())
    first.setValue(context, "Level", 2)
    core.commit(context, java.util.List.of(first))
    second.setValue(context, "Level", 4)
    val refused = assertThrows(classOf[Exception], () => core.commit(context, java.util.List.of(second)))
    assertTrue(Iterator.iterate[Throwable](refused)(_.getCause).takeWhile(_ != null)
      .exists(_.getMessage.contains("modified by someone else")), refused.toString)
    assertEquals(2, core.retrieveId(context, fay.getId()).getValue[Integer](context, "Level"))

    val stale = core.retrieveId(core.createSystemContext(), fay.getId())
    val fresh = core.retrieveId(core.createSystemContext(), fay.getId())
    fresh.setValue(context, "Email", "fay@example.org")
    core.commit(context, java.util.List.of(fresh))
    assertThrows(classOf[Exception], () => core.delete(context, stale))
    core.delete(context, core.retrieveId(context, fay.getId()))
    assertNull(core.retrieveId(context, fay.getId()))
  }

  /** The System.UnreferencedFile that a file document's delete leaves carries a version, so the cleanup deletes it. */
  @Test
  def deletedFileDocumentIsCleanedUpWithOptimisticLocking(): Unit = {
    val context = core.createSystemContext()
    val document = core.instantiate(context, "System.FileDocument")
    core.storeFileDocumentContent(context, document, "note.txt", new java.io.ByteArrayInputStream("note".getBytes(StandardCharsets.UTF_8)))
    core.delete(context, core.retrieveId(context, document.getId()))
    assertEquals(0, admin(running.adminPort, "clean_orphan_files").getInt("result"))
    assertEquals(0, core.retrieveXPathQuery(context, "//System.UnreferencedFile").size)
  }

  @Test
  def heartbeatAndQueuedTaskWithOptimisticLocking(): Unit = {
    val context = core.createSystemContext()
    val sum = core.microflowCall("Shop.AddTwice").withParam("Value", java.lang.Long.valueOf(5)).execute[AnyRef](context)
    assertEquals(10L, sum.asInstanceOf[Number].longValue)
    def processed = core.retrieveXPathQuery(context, "//System.ProcessedQueueTask").asScala.map(_.getValue[String](context, "Status"))
    def heartbeat = core.retrieveXPathQuery(context, "//System.XASInstance").asScala.flatMap(x => Option(x.getValue[java.util.Date](context, "LastUpdate")))
    val deadline = System.currentTimeMillis + 15000
    while ((processed.isEmpty || heartbeat.isEmpty) && System.currentTimeMillis < deadline) Thread.sleep(100)
    assertEquals(Seq("Completed"), processed.toSeq)
    assertEquals(1, heartbeat.size)
  }
}

object StoreThroughStartTest {
  private val sample = new String(getClass.getResourceAsStream("/model/sample-model.json").readAllBytes(), StandardCharsets.UTF_8)

  /** The ModelFile setting: the sample model written to the program's folder, with optimistic locking set or not (set, the
    * model reader gives each root entity the version attribute MxObjectVersion), and with Shop.Photo, a System.FileDocument,
    * or not. */
  def modelFile(folder: File, locking: Boolean, photo: Boolean = false): (String, String) = {
    val model = sample.replace("\"enableDataStorageOptimisticLocking\": false", s"\"enableDataStorageOptimisticLocking\": $locking")
      .replace("""{ "name": "Attachment",""",
        (if (photo) """{ "name": "Photo", "generalization": "System.FileDocument", "attributes": [] }, """ else "") + """{ "name": "Attachment",""")
    "ModelFile" -> Files.write(new File(folder, "model.json").toPath, model.getBytes(StandardCharsets.UTF_8)).toString
  }
}

/**
 * Optimistic locking over rows that reached the database other than through the data store's insert: the sample model
 * stored by a start with locking off, then started with it on; and a System.FileDocument specialization that a start
 * with locking drops. Each test restarts the program on the one database with the model it needs.
 */
class LockingBetweenStartsThroughStartTest extends ThroughStart {

  def database: Map[String, Any] = Map("DatabaseType" -> "HSQLDB", "DatabaseName" -> "lockinglater")

  private var locking = false
  private var photo = false

  override protected def settings(folder: File): Map[String, Any] = Map(StoreThroughStartTest.modelFile(folder, locking, photo))

  private def restart(locking: Boolean, photo: Boolean): Unit = {
    running.stop()
    this.locking = locking
    this.photo = photo
    startProgram()
  }

  @Test
  def rowsStoredBeforeLockingAreChangedAndDeleted(): Unit = {
    restart(locking = false, photo = false)
    val before = core.createSystemContext()
    val Seq(a, b) = Seq("Lock-A", "Lock-B").map { name =>
      val customer = core.instantiate(before, "Shop.Customer")
      customer.setValue(before, "Name", name)
      customer
    }
    core.commit(before, java.util.List.of(a, b))

    restart(locking = true, photo = false)
    val context = core.createSystemContext()
    val stored = core.retrieveId(context, a.getId())
    stored.setValue(context, "Name", "Lock-A2")
    core.commit(context, java.util.List.of(stored))
    val changed = core.retrieveId(context, a.getId())
    assertEquals("Lock-A2", changed.getValue[String](context, "Name"))
    assertEquals(2L, changed.getValue[java.lang.Long](context, "MxObjectVersion"))
    core.delete(context, core.retrieveId(context, b.getId()))
    assertNull(core.retrieveId(context, b.getId()))
  }

  /** The rows the synchronization lists for the dropped photos' contents carry a version, so the cleanup deletes them. */
  @Test
  def droppedFileDocumentSpecializationIsCleanedUpWithLocking(): Unit = {
    restart(locking = true, photo = true)
    val context = core.createSystemContext()
    for (name <- Seq("one.jpg", "two.jpg"))
      core.storeFileDocumentContent(context, core.instantiate(context, "Shop.Photo"), name, new java.io.ByteArrayInputStream(name.getBytes(StandardCharsets.UTF_8)))

    restart(locking = true, photo = false)
    assertEquals(0, admin(running.adminPort, "clean_orphan_files").getInt("result"))
    assertEquals(0, core.retrieveXPathQuery(core.createSystemContext(), "//System.UnreferencedFile").size)
  }
}

package com.dravivo.integration.data.odata

import java.io.File
import java.net.ServerSocket
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.m2ee.appcontainer.Main
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.m2ee.appcontainer.MainStartTest._
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/**
 * A retrieve through the connection bus of the sample model's Shop.RemoteCustomer, an entity of the
 * consumed OData service Shop.ShopODataClient, is answered by that service: here the program's own
 * published OData service on loopback, where the setting ODataServiceLocations points it. Its
 * conditions (also contains and conditions over Shop.RemoteOrder_RemoteCustomer, which the service
 * publishes as the navigation property Orders) go in $filter; the remote side filters, nothing here.
 * The program runs with LogLevel TRACE, so the trace lines of these retrieves are written too.
 */
class ConsumedODataServiceTest {

  @Test
  def retrieveOfARemoteEntityIsAnsweredByItsODataService(): Unit = {
    val folder = Files.createTempDirectory("runtime-consumed-odata").toFile
    val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    val settings = new JSONObject(Map[String, Any]("RuntimePath" -> folder.getPath, "DatabaseType" -> "HSQLDB", "DatabaseName" -> "consumed",
      "AdminPort" -> 0, "RuntimePort" -> port, "LogLevel" -> "TRACE",
      "ODataServiceLocations" -> Map("Shop.ShopODataClient" -> s"http://127.0.0.1:$port/odata/shop/v1/").asJava).asJava)
    val settingsFile = new File(folder, "settings.json")
    Files.write(settingsFile.toPath, settings.toString.getBytes(StandardCharsets.UTF_8))
    val running = Main.start(Some(settingsFile))
    try {
      val core = running.runtime.getMainComponent.core
      val context = core.createSystemContext()
      val customers = Seq(("Ann", true), ("Bob", false), ("Cid", true)).map { case (name, active) =>
        val c = core.instantiate(context, "Shop.Customer")
        c.setValue(context, "Name", name)
        c.setValue(context, "Active", java.lang.Boolean.valueOf(active))
        c
      }
      core.commit(context, customers.asJava)

      val all = core.retrieveXPathQuery(context, "//Shop.RemoteCustomer").asScala
      assertEquals(Seq("Ann", "Bob", "Cid"), all.map(_.getValue[String](context, "Name")).sorted.toSeq)
      assertTrue(all.forall(_.getType == "Shop.RemoteCustomer"))
      // the remote objects keep the object part of the ids the service gave them
      assertEquals(customers.map(_.getId.toLong & 0xFFFFFFFFFFFFL).toSet, all.map(_.getId.toLong & 0xFFFFFFFFFFFFL).toSet)

      def names(xpath: String) = core.retrieveXPathQuery(context, xpath).asScala.map(_.getValue[String](context, "Name")).sorted.toSeq
      assertEquals(Seq("Ann", "Cid"), names("//Shop.RemoteCustomer[Active = true()]"))
      assertEquals(Seq("Ann"), names("//Shop.RemoteCustomer[contains(Name, 'n')]"))

      val order = core.instantiate(context, "Shop.Order")
      order.setValue(context, "Status", "Shipped")
      order.setValue(context, "Shop.Order_Customer", customers(1).getId)
      core.commit(context, List(order).asJava)
      val shipped = core.retrieveXPathQuery(context, "//Shop.RemoteCustomer[Shop.RemoteOrder_RemoteCustomer/Shop.RemoteOrder/Status = 'Shipped']").asScala
      assertEquals(Seq("Bob"), shipped.map(_.getValue[String](context, "Name")).toSeq)
      assertEquals(Seq("Ann", "Cid"), names("//Shop.RemoteCustomer[not(Shop.RemoteOrder_RemoteCustomer/Shop.RemoteOrder/Status = 'Shipped')]"))
      // by its local id, the object is asked for by its remote key
      assertEquals("Bob", core.retrieveId(context, shipped.head.getId).getValue[String](context, "Name"))

      // the number of objects is the service's $count
      val bus = running.runtime.getMainComponent.connectionBus
      val count = bus.createOQLTextGetRequest
      count.setQuery("SELECT COUNT(*) AS N FROM Shop.RemoteCustomer AS c WHERE c.Active = true")
      count.setResultType(ResultType.RAW)
      assertEquals(2L, bus.doRequest(context, count).get.getRows.get(0).getValue[Number](context, 0).longValue)

      val refused = assertThrows(classOf[DravivoRuntimeException], () => core.retrieveXPathQuery(context, "//Shop.RemoteCustomer[length(Name) = 3]"))
      assertEquals("The query on Shop.RemoteCustomer can't be sent to its OData service: 'LENGTH(Shop.RemoteCustomer/Name)' has no OData form.",
        Iterator.iterate[Throwable](refused)(_.getCause).takeWhile(_ != null).toSeq.last.getMessage)
    } finally {
      running.stop()
      deleteFolder(folder)
    }
  }
}

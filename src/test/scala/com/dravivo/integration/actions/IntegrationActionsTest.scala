package com.dravivo.integration.actions

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.dravivo.m2ee.appcontainer.MainStartTest._
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/**
 * The integration's microflow actions run in the started program (HSQLDB): the sample model's
 * Shop.AddByAppService calls the app service action Shop.ShopActions.Add (the microflow Shop.Add)
 * with an app service call action; Shop.PostByRest posts a body made from a template to a URL (here
 * a server of the test on loopback) with a call REST service action and returns the answer;
 * Shop.PostCustomerByRest sends a customer as JSON made by the export mapping Shop.CustomerToJson;
 * Shop.ImportCustomersByRest stores the customers of a JSON answer with the import mapping Shop.JsonToCustomers;
 * Shop.AddByWebService calls the program's own published SOAP service, whose fault is the action's error.
 */
class IntegrationActionsTest {

  @Test
  def integrationActionsRunInMicroflows(): Unit = {
    val folder = Files.createTempDirectory("runtime-integration-actions").toFile
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    @volatile var received = ("", "", "")
    server.createContext("/echo", exchange => {
      val body = new String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
      received = (exchange.getRequestMethod, exchange.getRequestHeaders.getFirst("Content-Type"), body)
      val answer = s"got $body".getBytes(StandardCharsets.UTF_8)
      exchange.sendResponseHeaders(200, answer.length)
      exchange.getResponseBody.write(answer)
      exchange.close()
    })
    server.createContext("/customers", exchange => {
      val answer = """[{"name": "Dee", "active": false}, {"name": "Eve", "active": true}]""".getBytes(StandardCharsets.UTF_8)
      exchange.getResponseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(200, answer.length)
      exchange.getResponseBody.write(answer)
      exchange.close()
    })
    server.start()
    val running = startIn(folder, Map("RuntimePath" -> folder.getPath, "DatabaseType" -> "HSQLDB", "DatabaseName" -> "actions"))
    try {
      val component = running.runtime.getMainComponent
      val sum = component.core.microflowCall("Shop.AddByAppService").withParam("Value", java.lang.Long.valueOf(5))
        .execute[AnyRef](component.createSystemContext())
      assertEquals(15L, sum.asInstanceOf[Number].longValue)

      val url = s"http://127.0.0.1:${server.getAddress.getPort}/echo"
      val answer = component.core.microflowCall("Shop.PostByRest").withParam("Url", url).withParam("Name", "Ann")
        .execute[AnyRef](component.createSystemContext())
      assertEquals(("POST", "application/json", """{"name": "Ann"}"""), received)
      assertEquals("""got {"name": "Ann"}""", answer)

      val context = component.createSystemContext()
      val bob = component.core.instantiate(context, "Shop.Customer")
      bob.setValue(context, "Name", "Bob")
      component.core.commit(context, bob)
      val exported = component.core.microflowCall("Shop.PostCustomerByRest").withParam("Url", url).withParam("Customer", bob)
        .execute[AnyRef](context)
      assertEquals(("PUT", "application/json", """{"name":"Bob","active":true}"""), received)
      assertEquals("""got {"name":"Bob","active":true}""", exported)

      val imported = component.core.microflowCall("Shop.ImportCustomersByRest")
        .withParam("Url", s"http://127.0.0.1:${server.getAddress.getPort}/customers").execute[java.util.List[IDravivoObject]](context)
      assertEquals(Seq(("Dee", false), ("Eve", true)), imported.asScala.toSeq.map(c =>
        (c.getValue[String](context, "Name"), c.getValue[java.lang.Boolean](context, "Active").booleanValue)))
      assertEquals(1, component.core.retrieveXPathQuery(context, "//Shop.Customer[Name = 'Eve']").size)
    } finally {
      running.stop()
      server.stop(0)
      deleteFolder(folder)
    }
  }

  @Test
  def webServiceCallActionCallsThePublishedService(): Unit = {
    val folder = Files.createTempDirectory("runtime-ws-call").toFile
    val running = startIn(folder, Map("RuntimePath" -> folder.getPath, "DatabaseType" -> "HSQLDB", "DatabaseName" -> "wscall"))
    try {
      val component = running.runtime.getMainComponent
      val sum = component.core.microflowCall("Shop.AddByWebService")
        .withParam("Url", s"http://127.0.0.1:${running.runtimePort}/ws/ShopService/1")
        .withParam("A", java.lang.Long.valueOf(2)).withParam("B", java.lang.Long.valueOf(40))
        .execute[AnyRef](component.createSystemContext())
      assertEquals(42L, sum.asInstanceOf[Number].longValue)
      // the service has no version 2: its SOAP fault is the action's error
      val fault = assertThrows(classOf[Exception], () => component.core.microflowCall("Shop.AddByWebService")
        .withParam("Url", s"http://127.0.0.1:${running.runtimePort}/ws/ShopService/2")
        .withParam("A", java.lang.Long.valueOf(2)).withParam("B", java.lang.Long.valueOf(40))
        .execute[AnyRef](component.createSystemContext()))
      assertTrue(fault.getMessage.endsWith("Unknown service version '2'"), fault.toString)
    } finally {
      running.stop()
      deleteFolder(folder)
    }
  }
}

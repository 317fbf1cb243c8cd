package com.dravivo.integration.data.odata

import java.io.File
import java.net.ServerSocket
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.dravivo.m2ee.appcontainer.Main
import com.dravivo.m2ee.appcontainer.MainStartTest._
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/**
 * A retrieve through the connection bus of the sample model's Shop.RemoteCustomer, an entity of the
 * consumed OData service Shop.ShopODataClient, is answered by that service: here the program's own
 * published OData service on loopback, where the setting ODataServiceLocations points it.
 */
class ConsumedODataServiceTest {

  @Test
  def retrieveOfARemoteEntityIsAnsweredByItsODataService(): Unit = {
    val folder = Files.createTempDirectory("runtime-consumed-odata").toFile
    val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    val settings = new JSONObject(Map[String, Any]("RuntimePath" -> folder.getPath, "DatabaseType" -> "HSQLDB", "DatabaseName" -> "consumed",
      "AdminPort" -> 0, "RuntimePort" -> port, "LogLevel" -> "WARNING",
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

      val active = core.retrieveXPathQuery(context, "//Shop.RemoteCustomer[Active = true()]").asScala
      assertEquals(Seq("Ann", "Cid"), active.map(_.getValue[String](context, "Name")).sorted.toSeq)
    } finally {
      running.stop()
      deleteFolder(folder)
    }
  }
}

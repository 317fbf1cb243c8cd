package com.dravivo.metrics

import com.dravivo.m2ee.appcontainer.MainStartTest._
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.lang.management.ManagementFactory
import java.net.{DatagramPacket, DatagramSocket, InetAddress, SocketTimeoutException}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import javax.management.ObjectName
import scala.jdk.CollectionConverters._

/**
 * The started program sends its metrics to the StatsD receiver its settings name (a UDP socket on the loopback
 * address) and shows them over JMX in the domain its settings name, and its DataStorage JMX bean answers with the
 * running connection bus's statement counts; update_configuration moves StatsD to another port.
 */
class MetricsAndJmxTest {

  @Test
  def metricsReachStatsDAndTheDataStorageBeanReadsTheConnectionBus(): Unit = {
    val folder = Files.createTempDirectory("runtime-metrics").toFile
    val receiver = new DatagramSocket(0, InetAddress.getByName(Host))
    val next = new DatagramSocket(0, InetAddress.getByName(Host))
    val statsd = Map[String, Any]("enabled" -> true, "host" -> Host, "port" -> receiver.getLocalPort, "flavor" -> "etsy",
      "step" -> "PT1S", "pollingFrequency" -> "PT1S").asJava
    val jmx = Map[String, Any]("enabled" -> true, "domain" -> "dravivo.metrics.test").asJava
    val running = startIn(folder, Map("RuntimePath" -> folder.getPath, "DatabaseType" -> "HSQLDB", "DatabaseName" -> "metrics",
      "Micrometer.Statsd" -> statsd, "Micrometer.Jmx" -> jmx))
    try {
      val component = running.runtime.getMainComponent
      val statistics = component.connectionBus.getStatistics
      val dataStorage = new ObjectName("com.dravivo:type=DataStorage")
      def selects = ManagementFactory.getPlatformMBeanServer.getAttribute(dataStorage, "Selects").asInstanceOf[Long]

      val before = selects
      assertEquals(statistics.selectCount, before)
      component.core.createXPathQuery("//System.User").execute(component.core.createSystemContext())
      assertTrue(selects > before, "a retrieval counts in the bean's Selects")
      assertEquals(statistics.selectCount, selects)

      // The etsy flavor writes mx.runtime.stats.connectionbus.selects in camel case.
      assertTrue(received(receiver, "mxRuntimeStatsConnectionbusSelects"), "the connection bus counter reaches the StatsD receiver")
      assertFalse(ManagementFactory.getPlatformMBeanServer.queryNames(new ObjectName("dravivo.metrics.test:*"), null).isEmpty,
        "the JMX meter registry shows the meters in its domain")

      // the admin action moves StatsD to another receiver
      val moved = new java.util.HashMap[String, Any](statsd)
      moved.put("port", next.getLocalPort)
      assertEquals(0, admin(running.adminPort, "update_configuration", new JSONObject().put("Micrometer.Statsd", moved)).getInt("result"))
      assertTrue(received(next, "mxRuntimeStatsConnectionbusSelects"), "the metrics reach the receiver of the new port")
    } finally {
      running.stop()
      receiver.close()
      next.close()
      deleteFolder(folder)
    }
  }

  /** Whether a datagram naming the metric arrives within 20 seconds. */
  private def received(receiver: DatagramSocket, metric: String): Boolean = {
    val end = System.currentTimeMillis() + 20000
    val buffer = new Array[Byte](65536)
    receiver.setSoTimeout(1000)
    var found = false
    while (!found && System.currentTimeMillis() < end) {
      val packet = new DatagramPacket(buffer, buffer.length)
      try {
        receiver.receive(packet)
        found = new String(packet.getData, 0, packet.getLength, StandardCharsets.UTF_8).contains(metric)
      } catch { case _: SocketTimeoutException => }
    }
    found
  }
}

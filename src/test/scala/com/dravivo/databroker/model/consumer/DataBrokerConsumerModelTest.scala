/*
 * Starts the program in a temporary folder on an HSQLDB database and reads the model's modules
 * from the runtime's project store. It then checks the broker URL, username and metadata of the
 * consumed Kafka service Shop.OrderEvents.
 */
package com.dravivo.databroker.model.consumer

import java.nio.file.Files

import com.dravivo.m2ee.appcontainer.MainStartTest._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** The consumed Kafka services of the started program's model, as the data broker's consumer model reads them. */
class DataBrokerConsumerModelTest {

  @Test
  def theModelsKafkaServicesAreReadFromTheModelFile(): Unit = {
    val folder = Files.createTempDirectory("runtime-databroker").toFile
    val running = startIn(folder, Map("RuntimePath" -> folder.getPath, "DatabaseType" -> "HSQLDB", "DatabaseName" -> "databroker"))
    try {
      val modules = running.runtime.getModelProjectStore.getProject.getModules.asScala
      val service = new DataBrokerConsumerModel(modules).consumedKafkaServices("Shop.OrderEvents")
      assertEquals(("kafka.example.com:9092", "shop", """{"channels": {"orders": {}}}"""), (service.brokerUrl, service.brokerUsername, service.metadata))
    } finally {
      running.stop()
      deleteFolder(folder)
    }
  }
}

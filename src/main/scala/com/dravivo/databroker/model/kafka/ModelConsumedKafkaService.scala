package com.dravivo.databroker.model.kafka

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{ClassInfo, ModelProperty}

/** A consumed Kafka service: the broker it is reached at, the credentials, and the metadata of its messages. */
class ModelConsumedKafkaService extends ModelDocument {
  @ModelProperty(name = "Name") protected var name: String = _
  @ModelProperty(name = "BrokerUrl") protected var brokerUrl: String = _
  @ModelProperty(name = "BrokerUsername") protected var brokerUsername: String = _
  @ModelProperty(name = "BrokerPassword") protected var brokerPassword: String = _
  @ModelProperty(name = "Metadata") protected var metadata: String = _

  override def getName: String = name

  def getBrokerUrl: String = brokerUrl

  def getBrokerUsername: String = brokerUsername

  def getBrokerPassword: String = brokerPassword

  def getMetadata: String = metadata
}

object ModelConsumedKafkaService {
  /** The model element types of the data broker, read by their model properties. */
  val classes: Map[String, ClassInfo] = Map("Kafka$ConsumedKafkaService" -> ClassInfo.annotated(classOf[ModelConsumedKafkaService]))
}

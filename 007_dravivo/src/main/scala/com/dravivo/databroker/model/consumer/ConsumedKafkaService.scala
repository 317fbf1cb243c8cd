/*
 * Copies broker URL, credentials and metadata out of a ModelConsumedKafkaService into an immutable
 * record and attaches a caller-supplied topic list.
 */
package com.dravivo.databroker.model.consumer

import com.dravivo.databroker.model.kafka.ModelConsumedKafkaService

case class ConsumedKafkaService(brokerUrl: String,
                                brokerUsername: String,
                                brokerPassword: String,
                                topics: Iterable[String],
                                metadata: String)

object ConsumedKafkaService {
  /**
   * Topics are stored exactly as the caller passes them, while every other field comes from the
   * model's getters.
   */
  def apply(model: ModelConsumedKafkaService,
            topics: Iterable[String]): ConsumedKafkaService = {
    lazy val service = ConsumedKafkaService(
      brokerUrl = model.getBrokerUrl,
      brokerUsername = model.getBrokerUsername,
      brokerPassword = model.getBrokerPassword,
      topics = topics,
      metadata = model.getMetadata
    )
    service
  }
}

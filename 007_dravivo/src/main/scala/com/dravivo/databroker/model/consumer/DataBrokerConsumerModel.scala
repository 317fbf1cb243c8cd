/*
 * Flattens every module's documents once, then filters them by runtime class. Kafka service
 * documents become ConsumedKafkaService records keyed by qualified name and paired with the topics
 * field.
 */
package com.dravivo.databroker.model.consumer

import com.dravivo.databroker.model.kafka.ModelConsumedKafkaService
import com.dravivo.integration.util.IteratorUtil.RichIterable
import com.dravivo.model.projects.{ModelDocument, ModelModule}

import scala.collection.JavaConverters._
import scala.reflect.Manifest

class DataBrokerConsumerModel(modules: Iterable[ModelModule]) {

  lazy val allDocuments: Vector[ModelDocument] =
    modules.flatMap(_.getAllDocuments.asScala).toVector

  def documentNames[T <: ModelDocument](implicit m: Manifest[T]): Map[String, T] =
    documents[T].toBreakoutMap(document => document.getQualifiedName -> document)

  // Keeps only the documents whose runtime class matches T
  def documents[T <: ModelDocument](implicit m: Manifest[T]): Vector[T] =
    allDocuments.collect {
      // The implicit Manifest lets this type pattern test the runtime class, so it does not match
      // everything under erasure.
      case document: T => document
    }

  /**
   * This list is always empty, so every consumed service is built with no topics.
   */
  lazy val topics: Iterable[String] = List.empty

  lazy val consumedKafkaServices: Map[String, ConsumedKafkaService] =
    // Built once, on first use, from the model's documents.
    documentNames[ModelConsumedKafkaService].view.mapValues(ConsumedKafkaService(_, topics)).toMap

}

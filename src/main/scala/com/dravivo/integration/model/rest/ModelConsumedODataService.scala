package com.dravivo.integration.model.rest

import java.util
import java.util.{Collections, UUID}

import com.dravivo.integration.model.microflows.ModelHttpHeaderEntry
import com.dravivo.model.domainmodels.ModelRemoteEntitySource
import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

/**
 * A consumed OData service: where it answers (its service root, e.g.
 * "https://host/odata/shop/v1/"; the setting ODataServiceLocations can point it elsewhere), its
 * OData version, the timeout of a request (seconds), the headers sent with every request
 * (values are microflow expressions) and the microflow that gives further headers (also when a
 * request answered 401 is tried once more), and the remote entities that local entities map.
 */
class ModelConsumedODataService extends ModelDocument {
  @ModelProperty(name = "Name") protected var name: String = _
  @ModelProperty(name = "ServiceUrl") protected var serviceUrl: String = _
  @ModelProperty(name = "ODataVersion") protected var oDataVersion: ModelODataVersion = ModelODataVersion.ODATA4
  @ModelProperty(name = "TimeoutSeconds") protected var timeoutSeconds: Int = 300
  @ModelProperty(name = "HttpHeaderEntries", elementType = classOf[ModelHttpHeaderEntry]) protected var headerEntries: util.List[ModelHttpHeaderEntry] = new util.ArrayList[ModelHttpHeaderEntry]
  @ModelProperty(name = "HeadersMicroflow") protected var headersMicroflow: String = ""
  @ModelProperty(name = "HeadersMicroflowResponseParameter") protected var headersMicroflowResponseParameter: String = ""
  @ModelProperty(name = "Entities", elementType = classOf[ModelODataEntity]) protected var entities: util.List[ModelODataEntity] = new util.ArrayList[ModelODataEntity]

  override def getName: String = name

  def getServiceUrl: String = serviceUrl

  def getODataVersion: ModelODataVersion = oDataVersion

  def getTimeoutSeconds: Int = timeoutSeconds

  def getHeaderEntries: util.List[ModelHttpHeaderEntry] = Collections.unmodifiableList(headerEntries)

  /** The microflow giving more headers (a list of System.HttpHeader) for each request; "" for none. */
  def getHeadersMicroflow: String = headersMicroflow

  /** The parameter of the headers microflow taking the 401 answer when a request is tried again; "" for none. */
  def getHeadersMicroflowResponseParameter: String = headersMicroflowResponseParameter

  /** The remote entities that local entities map, with the navigation properties of their associations. */
  def getEntities: util.List[ModelODataEntity] = Collections.unmodifiableList(entities)
}

/**
 * Marks an entity whose objects come from a consumed OData service: the service (qualified name of
 * its document), the entity set that holds the objects there and the key property. The entity's
 * attributes are read from the properties of the same name.
 */
class ModelODataRemoteEntitySource(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelRemoteEntitySource {
  @ModelProperty(name = "SourceDocument") protected var sourceDocument: String = _
  @ModelProperty(name = "EntitySet") protected var entitySet: String = _
  @ModelProperty(name = "Key", elementType = classOf[String]) protected var key: util.List[String] = new util.ArrayList[String]

  override def getSourceType: String = ModelODataRemoteEntitySource.SourceType

  override def getSourceDocument: String = sourceDocument

  def getEntitySet: String = entitySet

  /** The key properties of the remote objects (one: their object ids). */
  override def getRemoteKeyAttributes: util.List[String] = Collections.unmodifiableList(key)
}

object ModelODataRemoteEntitySource {
  /** The name of the connection bus's query handler that answers queries on such entities. */
  val SourceType = "OData"
}

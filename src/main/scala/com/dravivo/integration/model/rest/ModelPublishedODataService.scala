/*
 * Describes a published OData service through fields tagged with @ModelProperty names and read
 * through getters, together with the entity sets it publishes and two version enumerations. The
 * published and consumed version types are each a sealed class with one case object per version.
 * Their valueOf methods turn a stored name back into that case object and throw
 * IllegalArgumentException for any other text.
 */
package com.dravivo.integration.model.rest

import java.util
import java.util.{Collections, UUID}

import com.dravivo.integration.model.webservices.ModelDataEntity
import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

/**
 * A published OData service: its path below the runtime's "odata/" handler (e.g. "shop/v1"), its
 * OData version and the entity sets (resources) it publishes.
 */
class ModelPublishedODataService extends ModelDocument {
  @ModelProperty(name = "Name") protected var name: String = _
  @ModelProperty(name = "Path") protected var path: String = _
  /**
   * A service whose version was never set reads as ODATA3.
   */
  @ModelProperty(name = "ODataVersion") protected var oDataVersion: ModelPublishedODataVersion = ModelPublishedODataVersion.ODATA3
  /**
   * Starts as an empty list, so getResources gives an empty list rather than null for a service
   * without resources.
   */
  @ModelProperty(name = "Resources", elementType = classOf[ModelPublishedRestResource]) protected var resources: util.List[ModelPublishedRestResource] = new util.ArrayList[ModelPublishedRestResource]
  /**
   * Associations are published unless this is set to false.
   */
  @ModelProperty(name = "PublishAssociations") protected var publishAssociations: Boolean = true
  @ModelProperty(name = "ReplaceIllegalChars") protected var replaceIllegalChars: Boolean = false
  @ModelProperty(name = "AuthenticationMicroflow") protected var authenticationMicroflow: String = _

  override def getName: String = name

  def getPath: String = path

  def getODataVersion: ModelPublishedODataVersion = oDataVersion

  /**
   * Callers get a read-only view: add or remove throws UnsupportedOperationException, while later
   * changes to the underlying list still show through it.
   */
  def getResources: util.List[ModelPublishedRestResource] =
    Collections.unmodifiableList(resources)

  def getPublishAssociations: Boolean = publishAssociations

  def getReplaceIllegalChars: Boolean = replaceIllegalChars

  /** The microflow that authenticates callers, if any (null: none). */
  def getAuthenticationMicroflow: String = authenticationMicroflow
}

/** An entity set of a published OData service: its path (e.g. "Customers") and the entity it exposes. */
class ModelPublishedRestResource(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "Path") protected var path: String = _
  @ModelProperty(name = "DataEntity") protected var dataEntity: ModelDataEntity = _

  def getPath: String = path

  def getDataEntity: ModelDataEntity = dataEntity
}

/**
 * The name is the stored text, the same as the case object's identifier.
 */
sealed abstract class ModelPublishedODataVersion(val name: String)

object ModelPublishedODataVersion {
  case object ODATA3 extends ModelPublishedODataVersion("ODATA3")
  case object ODATA4 extends ModelPublishedODataVersion("ODATA4")

  /**
   * The match is exact and case-sensitive: "ODATA4" gives ODATA4, but "odata4" or "ODATA2" throws.
   */
  def valueOf(name: String): ModelPublishedODataVersion = name match {
    case ODATA3.name => ODATA3
    case ODATA4.name => ODATA4
    case other => throw new IllegalArgumentException(s"Unknown OData version '$other'.")
  }
}

/** The OData version of a consumed service. */
sealed abstract class ModelODataVersion(val name: String)

object ModelODataVersion {
  case object ODATA2 extends ModelODataVersion("ODATA2")
  case object ODATA3 extends ModelODataVersion("ODATA3")
  case object ODATA4 extends ModelODataVersion("ODATA4")

  /**
   * Unlike the published version, this one also accepts "ODATA2"; the search is exact, so "OData3"
   * throws.
   */
  def valueOf(name: String): ModelODataVersion =
    Seq(ODATA2, ODATA3, ODATA4).find(_.name == name).getOrElse(throw new IllegalArgumentException(s"Unknown OData version '$name'."))
}

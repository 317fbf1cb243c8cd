/*
 * Streams the $metadata document as XML straight into the response writer, choosing the OData 4 or
 * OData 3 dialect once from the service's version. handle first sets status and headers, then
 * walks the published resources twice. The first pass writes one EntityType per resource from its
 * data entity's members. The second pass writes one EntitySet per resource inside the
 * EntityContainer. Entity types are always referred to by their exposed name qualified with
 * SchemaNamespace, which the companion object holds together with the EDM and EDMX namespace URIs.
 */
package com.dravivo.integration.rest.odata

import javax.xml.stream.XMLOutputFactory

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.{ModelPublishedODataService, ModelPublishedODataVersion}
import com.dravivo.integration.model.webservices.{ModelDataAssociation, ModelDataAttribute, ModelSystemIdDataAttribute}
import com.dravivo.integration.rest.ODataUtil
import com.dravivo.integration.rest.odata.representation.{EdmType, Representation}
import com.dravivo.integration.rest.query.RestQueryHandler
import com.dravivo.integration.xml.XmlNamespaces.DATASERVICES_METADATA_NAMESPACE
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.util.paths.Paths
import cats.syntax.show._

import scala.jdk.CollectionConverters._

/**
 * Answers $metadata: the entity types of the published resources (key, properties with their EDM
 * types, and for OData 4 the navigation properties) and the entity container with their sets.
 */
class ODataMetadataQuery(service: ModelPublishedODataService, integration: InternalIntegration, logger: ILogNode) extends RestQueryHandler {
  import ODataMetadataQuery._

  override def handle(context: IContext, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit = {
    // Any version other than ODATA4 gets the version 3 dialect: EDMX 1.0, the DataServiceVersion
    // header and the m: attributes below.
    val v4 = service.getODataVersion == ModelPublishedODataVersion.ODATA4
    response.setStatus(200)
    response.setCharacterEncoding("UTF-8")
    response.setContentType("application/xml")
    if (v4) response.setHeader("OData-Version", OData4Version.Four.representation) else response.setHeader("DataServiceVersion", "3.0")

    val resources = service.getResources.asScala.toSeq
    // The writer streams into the response, so status and headers must already be set, as they are
    // above.
    val x = XMLOutputFactory.newInstance().createXMLStreamWriter(response.getWriter)
    val edmx = if (v4) Edmx4Namespace else Edmx1Namespace
    x.writeStartDocument("UTF-8", "1.0")
    x.writeStartElement("edmx", "Edmx", edmx)
    x.writeNamespace("edmx", edmx)
    x.writeAttribute("Version", if (v4) "4.0" else "1.0")
    x.writeStartElement("edmx", "DataServices", edmx)
    if (!v4) {
      x.writeNamespace("m", DATASERVICES_METADATA_NAMESPACE)
      x.writeAttribute("m", DATASERVICES_METADATA_NAMESPACE, "DataServiceVersion", "3.0")
    }
    x.writeStartElement("Schema")
    // A default namespace makes Schema and everything inside it (EntityType, Key, Property,
    // EntitySet) unprefixed EDM elements.
    x.writeDefaultNamespace(if (v4) Edm4Namespace else Edm3Namespace)
    x.writeAttribute("Namespace", SchemaNamespace)
    for (resource <- resources) {
      val entity = resource.getDataEntity
      val metaObject = integration.core.getMetaObject(entity.getEntity)
      x.writeStartElement("EntityType")
      x.writeAttribute("Name", entity.getExposedName)
      // The key is always the single exposed id attribute that ODataUtil names for the resource.
      x.writeStartElement("Key")
      x.writeEmptyElement("PropertyRef")
      x.writeAttribute("Name", ODataUtil.getExposedIdAttributeName(resource))
      x.writeEndElement()
      entity.getChildMembers.asScala.foreach {
        // This case must stay before ModelDataAttribute, which also matches the system id;
        // otherwise the id would be typed from the meta object. The id is always a non-nullable
        // Int64.
        case id: ModelSystemIdDataAttribute =>
          x.writeEmptyElement("Property")
          x.writeAttribute("Name", id.getExposedName)
          // The ascription to EdmType makes the lookup find the Show instance of the base type
          // rather than of the Int64 case.
          x.writeAttribute("Type", (EdmType.Int64: EdmType).show)
          x.writeAttribute("Nullable", "false")
        case attribute: ModelDataAttribute =>
          // getMetaPrimitive may return null for the name; Option turns that into the String
          // fallback.
          val edmType = Option(metaObject.getMetaPrimitive(Paths.getAttributeName(attribute.getAttribute)))
            .map(p => Representation.edmTypeOf(p.getType())).getOrElse(EdmType.String)
          x.writeEmptyElement("Property")
          x.writeAttribute("Name", attribute.getExposedName)
          x.writeAttribute("Type", edmType.show)
        // Navigation properties appear only for OData 4 with associations published; otherwise
        // associations fall through to the empty case.
        case association: ModelDataAssociation if v4 && service.getPublishAssociations =>
          // A navigation property is written only when the association's target entity is itself
          // published. For example, a target exposed as Customer gives DefaultNamespace.Customer
          // for a single result, else Collection(DefaultNamespace.Customer).
          resources.find(_.getDataEntity.getEntity == association.getEntity).foreach { target =>
            val typeName = s"$SchemaNamespace.${target.getDataEntity.getExposedName}"
            val single = ODataUtil.isSingleResult(association, association.getEntity, integration)
            x.writeEmptyElement("NavigationProperty")
            x.writeAttribute("Name", association.getExposedName)
            x.writeAttribute("Type", if (single) typeName else s"Collection($typeName)")
          }
        case _ =>
      }
      // Closes EntityType; Property and NavigationProperty were written as empty elements.
      x.writeEndElement()
    }
    x.writeStartElement("EntityContainer")
    x.writeAttribute("Name", "Entities")
    if (!v4) x.writeAttribute("m", DATASERVICES_METADATA_NAMESPACE, "IsDefaultEntityContainer", "true")
    for (resource <- resources) {
      x.writeEmptyElement("EntitySet")
      // The set is named by the resource path, which is the same name the service document lists.
      x.writeAttribute("Name", resource.getPath)
      x.writeAttribute("EntityType", s"$SchemaNamespace.${resource.getDataEntity.getExposedName}")
    }
    // Closes EntityContainer, Schema, DataServices and Edmx, in that order.
    x.writeEndElement()
    x.writeEndElement()
    x.writeEndElement()
    x.writeEndElement()
    x.writeEndDocument()
    x.close()
  }
}

object ODataMetadataQuery {
  val SchemaNamespace = "DefaultNamespace"
  val Edmx1Namespace = "http://schemas.microsoft.com/ado/2007/06/edmx"
  val Edmx4Namespace = "http://docs.oasis-open.org/odata/ns/edmx"
  val Edm3Namespace = "http://schemas.microsoft.com/ado/2009/11/edm"
  val Edm4Namespace = "http://docs.oasis-open.org/odata/ns/edm"
}

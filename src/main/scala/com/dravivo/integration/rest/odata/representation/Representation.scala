package com.dravivo.integration.rest.odata.representation

import java.text.SimpleDateFormat
import java.util.{Date, TimeZone}

import com.dravivo.basis.connectionbus.data.DataRow
import com.dravivo.basis.value.{LongValue, PrimitiveValue}
import com.dravivo.datastorage.Row
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.{ModelPublishedODataService, ModelPublishedRestResource}
import com.dravivo.integration.model.webservices.{ModelDataAssociation, ModelDataAttribute, ModelSystemIdDataAttribute}
import com.dravivo.integration.rest.odata.PublishedRestResourceImplicits._
import com.dravivo.integration.rest.ODataUtil
import com.dravivo.integration.rest.query.ODataQuery
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}
import com.dravivo.util.paths.Paths

import scala.jdk.CollectionConverters._

/** A property of an entry: its exposed name, its EDM type and its value (None: null). */
final case class Property(label: String, edmType: EdmType, value: Option[PrimitiveValue])

/** A link of an entry or feed; inlineContent holds the expanded feed or entry. */
final case class Link(rel: String, feedType: Option[String], title: Option[String], href: String,
                      inlineContent: Option[Either[Feed, Entry]] = None)

/** One object: its id (URI), entity type (term), links and properties. */
final case class Entry(id: String, term: String, updateDate: String, links: Seq[Link], content: Iterator[Property])

/** A collection of entries; count: the inline count if asked for; nextPageInfo: link to the next page and the page size. */
final case class Feed(id: String, title: String, updateDate: String, href: String, entries: Iterator[Entry],
                      count: Option[Long], nextPageInfo: Option[(String, Long)])

/**
 * Turns the rows a query of a published OData service retrieved into entries and feeds: each
 * published attribute of the resource (limited to $select, if given) becomes a property.
 */
class Representation(integration: InternalIntegration,
                     service: ModelPublishedODataService,
                     context: IContext,
                     dataQuery: ODataQuery,
                     baseServiceUri: String) {

  import Representation._

  private val selected: Option[Set[String]] = dataQuery.selectedNames

  private val updated = {
    val format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    format.setTimeZone(TimeZone.getTimeZone("UTC"))
    format.format(new Date())
  }

  def entry(resource: ModelPublishedRestResource, row: Row): Entry = {
    val dataRow = row.asInstanceOf[DataRow]
    val id = dataRow.getPrimaryKeyValue[IDravivoIdentifier].toLong
    val self = s"${resource.getPath}($id)"
    val metaObject = integration.core.getMetaObject(resource.getDataEntity.getEntity)
    val properties = resource.getDataEntity.getChildMembers.asScala.iterator
      .filter(m => selected.forall(_.contains(m.getExposedName)))
      .collect {
        case idAttribute: ModelSystemIdDataAttribute =>
          Property(idAttribute.getExposedName, EdmType.Int64, Some(LongValue(id)))
        case attribute: ModelDataAttribute =>
          val name = Paths.getAttributeName(attribute.getAttribute)
          val edmType = Option(metaObject.getMetaPrimitive(name)).map(p => edmTypeOf(p.getType())).getOrElse(EdmType.String)
          val value = if (dataRow.hasColumn(name)) PrimitiveValue(dataRow.getValue[AnyRef](context, name)) else None
          Property(attribute.getExposedName, edmType, value)
      }
    val links =
      if (service.getPublishAssociations) resource.associations.map(link(self, _))
      else Nil
    Entry(baseServiceUri + self, resource.getDataEntity.getEntity, updated, links, properties)
  }

  private def link(self: String, association: ModelDataAssociation): Link = {
    val single = ODataUtil.isSingleResult(association, association.getEntity, integration)
    Link(RelatedLinkRel + association.getExposedName,
      Some(if (single) "application/atom+xml;type=entry" else "application/atom+xml;type=feed"),
      Some(association.getExposedName),
      s"$self/${association.getExposedName}")
  }

  def feed(resource: ModelPublishedRestResource, title: String, rows: Iterator[Row], count: Option[Long],
           nextPageInfo: Option[(String, Long)]): Feed =
    Feed(baseServiceUri + resource.getPath, title, updated, resource.getPath, rows.map(entry(resource, _)), count, nextPageInfo)
}

object Representation {

  val RelatedLinkRel = "http://schemas.microsoft.com/ado/2007/08/dataservices/related/"

  def edmTypeOf(primitiveType: PrimitiveType): EdmType = primitiveType match {
    case PrimitiveType.Binary => EdmType.Binary
    case PrimitiveType.Boolean => EdmType.Boolean
    case PrimitiveType.DateTime => EdmType.DateTimeOffset
    case PrimitiveType.Decimal | PrimitiveType.Currency | PrimitiveType.Float => EdmType.Decimal
    case PrimitiveType.AutoNumber | PrimitiveType.Integer | PrimitiveType.Long => EdmType.Int64
    case PrimitiveType.String | PrimitiveType.Enum | PrimitiveType.HashString => EdmType.String
  }
}

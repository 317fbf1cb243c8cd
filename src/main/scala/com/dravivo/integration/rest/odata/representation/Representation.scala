package com.dravivo.integration.rest.odata.representation

import java.util.Date

import com.dravivo.basis.connectionbus.data.DataRow
import com.dravivo.basis.value.{DateTimeValue, LongValue, PrimitiveValue}
import com.dravivo.datastorage.Row
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.{ModelPublishedODataService, ModelPublishedRestResource}
import com.dravivo.integration.model.webservices.{ModelDataAssociation, ModelDataAttribute, ModelSystemIdDataAttribute}
import com.dravivo.integration.rest.odata.PublishedRestResourceImplicits._
import com.dravivo.integration.rest.ODataUtil
import com.dravivo.integration.rest.query.{DataQueryHandler, ODataQuery}
import com.dravivo.integration.internal.IntegrationImpl
import com.dravivo.integration.model.odata.{EmptyExp, Number, QueryOperations}
import com.dravivo.integration.rest.odata.uriparser.ODataUriUnparser
import com.dravivo.datastorage.oqltree.types.DataTypes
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
 * published attribute of the resource (limited to $select, if given; in an expanded entry, to the
 * $select nested in its $expand) becomes a property, and each navigation property $expand names
 * holds the related objects inline.
 */
class Representation(integration: InternalIntegration,
                     service: ModelPublishedODataService,
                     context: IContext,
                     dataQuery: ODataQuery,
                     baseServiceUri: String) {

  import Representation._

  private val selected: Option[Set[String]] = dataQuery.selectedNames

  private val updated = DateTimeValue(new Date()).mkString

  def entry(resource: ModelPublishedRestResource, row: Row): Entry = entry(resource, row, dataQuery.expand.paths, selected, Nil)

  /**
   * The entry of the row, with the objects of the expand paths that start at the resource; selected limits its properties;
   * path: the navigation properties that led to it.
   */
  private def entry(resource: ModelPublishedRestResource, row: Row, expand: List[List[(ModelDataAssociation, ModelPublishedRestResource)]],
                    selected: Option[Set[String]], path: List[String]): Entry = {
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
      if (service.getPublishAssociations)
        resource.associations.map(a => link(self, a, id, expand.collect { case (`a`, target) :: rest => (target, rest) }, path :+ a.getExposedName))
      else Nil
    Entry(baseServiceUri + self, resource.getDataEntity.getEntity, updated, links, properties)
  }

  /**
   * The link of the association; expanded (the targets of the paths that go on from it), it holds the objects that the
   * navigation from the object with the id finds (as Orders(id)/Customer), each with the rest of its paths and with the
   * properties the $select nested in the $expand of the path names.
   */
  private def link(self: String, association: ModelDataAssociation, id: Long,
                   expanded: List[(ModelPublishedRestResource, List[(ModelDataAssociation, ModelPublishedRestResource)])],
                   path: List[String]): Link = {
    val single = ODataUtil.isSingleResult(association, association.getEntity, integration)
    val href = s"$self/${association.getExposedName}"
    val inline = expanded.headOption.flatMap { case (target, _) =>
      val xpath = new ODataUriUnparser(integration, integration.core.getLogger(IntegrationImpl.LogNodeName), context, target,
        dataQuery.allResources, EmptyExp, Vector((association, Number(id.toString, DataTypes.Long)))).unparseToXpath(QueryOperations()).toString
      val rows = DataQueryHandler.retrieve(integration, context, xpath, DataQueryHandler.columns(target), Nil, -1L, -1L)
      val (rest, nestedSelected) = (expanded.map(_._2).filter(_.nonEmpty), dataQuery.selectedNames(path))
      val entries = rows.map(entry(target, _, rest, nestedSelected, path))
      if (single) entries.headOption.map(Right(_))
      else Some(Left(Feed(baseServiceUri + href, association.getExposedName, updated, href, entries.iterator, None, None)))
    }
    Link(RelatedLinkRel + association.getExposedName,
      Some(if (single) "application/atom+xml;type=entry" else "application/atom+xml;type=feed"),
      Some(association.getExposedName),
      href, inline)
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

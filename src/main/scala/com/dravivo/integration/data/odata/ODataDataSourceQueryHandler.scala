package com.dravivo.integration.data.odata

import java.text.SimpleDateFormat
import java.util.{Date, TimeZone}

import scala.concurrent.duration.Deadline

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.connectionbus.data.DataQueryResult
import com.dravivo.basis.connectionbus.handler.DataSourceQueryHandler
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.datastorage.model.Model.{IdAttributeName, ModelEntityType}
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.expressions
import com.dravivo.datastorage.query.plans.{Ascending, Where}
import com.dravivo.datastorage.query.resolved.ResolvedAttribute
import com.dravivo.datastorage.query.schema.QuerySchema.EntityQuerySchema
import com.dravivo.integration.data.odata.QueryOperationsUtil.RichQueryOperations
import com.dravivo.integration.data.odata.reader.{EntryValueProperty, FeedEntry, FeedTag}
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.odata.BinaryOperations._
import com.dravivo.integration.model.rest.ModelODataRemoteEntitySource
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

import scala.jdk.CollectionConverters._

/**
 * The connection bus's handler of queries on entities whose objects come from a consumed OData
 * service (source type "OData"): the query becomes a request to the service's entity set ($filter
 * from the query's condition, $select, $orderby, $top, $skip and the count), the answer a table of
 * the entity's attributes. The remote key (an object id of the service's app) becomes a local
 * object id of the entity: its lower 48 bits with the entity's id above them.
 */
class ODataDataSourceQueryHandler(component: LocalComponent, repository: ODataServiceRepository,
                                  services: String => ConsumedODataService, logger: ILogNode) extends DataSourceQueryHandler {

  override def name: String = ModelODataRemoteEntitySource.SourceType

  override def handle(deadline: Option[Deadline], executionContext: ExecutionContext, queryDef: QueryDef): DataQueryResult = {
    val schema = queryDef.schema.getOrElse(throw new DravivoRuntimeException(s"The query can't be sent to an OData service: $queryDef"))
    val entityType = schema.entity
    val source = ODataDataSourceQueryHandler.remoteSource(component, entityType.name)
    val service = services(source.getSourceDocument)
    val key = source.getRemoteKeyAttributes.asScala.headOption.getOrElse(
      throw new DravivoRuntimeException(s"The entity ${entityType.name} names no key of its OData service."))
    val metaObject = component.core.getMetaObject(entityType.name)
    val attributeNames = (if (schema.attributes.nonEmpty) schema.attributes.map(_.name) else entityType.attributeTypes().map(_.name()))
      .filterNot(name => name == IdAttributeName || name == key).distinct
    val primitives = attributeNames.flatMap(name => Option(metaObject.getMetaPrimitive(name)))

    val operations = QueryOperations(
      select = Some(Select((key +: primitives.map(_.getName())).map(Property(_)))),
      filter = queryDef.query.whereClause.map { case Where(condition) => Filter(ODataDataSourceQueryHandler.filter(entityType, condition)) },
      orderBy = Option(schema.sorts).filter(_.nonEmpty).map(sorts => OrderByList(sorts.map { sort =>
        OrderByItem(ODataDataSourceQueryHandler.property(entityType, sort.expression), sort.direction == Ascending)
      })),
      top = schema.limit.map(Top),
      skip = schema.offset.map(Skip),
      inlineCount = schema.countQuery.map(_ => InlineCount(true)))
    val context = executionContext.underlyingContext
    val feed = repository.retrieveFeed(context, service)(ODataQuery(entityType, ignoreCustomRequestQuery = false, operations))

    val columns = FeedDataColumnSchema(0, IdAttributeName, None, component.core.createDataType("Long"), isPrimaryKey = true) +:
      primitives.zipWithIndex.map { case (primitive, index) =>
        FeedDataColumnSchema(index + 1, primitive.getName(), Some(primitive), component.core.createDataType(primitive.getType().toString), isPrimaryKey = false)
      }
    val entityId = ODataDataSourceQueryHandler.entityId(component, entityType)
    val rows = feed.map {
      case entry: FeedEntry =>
        val remoteId = entry.properties.collectFirst { case EntryValueProperty(`key`, Some(value)) => value.trim.toLong }
          .getOrElse(throw new DravivoRuntimeException(s"An object of ${service.qualifiedName} has no key '$key'."))
        entry.copy(properties = EntryValueProperty(IdAttributeName, Some(ODataDataSourceQueryHandler.localId(entityId, remoteId).toString)) +: entry.properties)
      case other => other
    }
    if (logger.isDebugEnabled) logger.debug(s"Retrieved ${rows.count(_.isInstanceOf[FeedEntry])} objects of ${entityType.name} from ${service.qualifiedName}.")
    FeedDataQueryResult(FeedDataTable(FeedDataTableSchema(entityType.name, columns, Map.empty), rows))
  }
}

object ODataDataSourceQueryHandler {

  private val ObjectIdMask = 0x0000FFFFFFFFFFFFL

  /** The local object id of a remote object: the lower 48 bits of its remote id, with the entity's id above them. */
  def localId(entityId: Short, remoteId: Long): Long = (entityId.toLong << 48) | (remoteId & ObjectIdMask)

  private def entityId(component: LocalComponent, entityType: ModelEntityType): Short =
    Option(component.connectionBus.getEntityIdsByUUID().get(entityType.id())).map(_.shortValue())
      .getOrElse(throw new DravivoRuntimeException(s"The entity ${entityType.name} has no entity id."))

  /** The OData source the model gives the entity. */
  def remoteSource(component: LocalComponent, entityName: String): ModelODataRemoteEntitySource =
    component.core.getMetaObject(entityName) match {
      case m: MetaObject => m.getEntity.getRemoteSource.collect { case s: ModelODataRemoteEntitySource => s }
        .getOrElse(throw new DravivoRuntimeException(s"The entity $entityName comes from no OData service."))
      case _ => throw new DravivoRuntimeException(s"The entity $entityName comes from no OData service.")
    }

  private def property(entityType: ModelEntityType, expression: AnyRef): Property = expression match {
    case a: ResolvedAttribute if !a.resolvedPath.isLongPath => Property(a.name)
    case a: expressions.Attr => Property(a.name)
    case other => throw unsupported(entityType, other)
  }

  /** The condition of a query on the entity as an OData filter (attributes compared with values, and, or, not, empty). */
  def filter(entityType: ModelEntityType, condition: AnyRef): Expression = condition match {
    case expressions.And(operands) => operands.map(filter(entityType, _)).reduceLeft[Expression]((a, b) => BinaryExp(And, a, b))
    case expressions.Or(operands) => operands.map(filter(entityType, _)).reduceLeft[Expression]((a, b) => BinaryExp(Or, a, b))
    case expressions.Not(child) => UnaryExp(UnaryOperations.Not, filter(entityType, child))
    case expressions.EqualTo(l, r) => comparison(entityType, Equal, l, r)
    case expressions.UnequalTo(l, r) => comparison(entityType, NotEqual, l, r)
    case expressions.GreaterThan(l, r) => comparison(entityType, Greater, l, r)
    case expressions.GreaterThanOrEqual(l, r) => comparison(entityType, GreaterOrEqual, l, r)
    case expressions.LessThan(l, r) => comparison(entityType, Less, l, r)
    case expressions.LessThanOrEqual(l, r) => comparison(entityType, LessOrEqual, l, r)
    case expressions.IsNull(child) => BinaryExp(Equal, property(entityType, child), NullLiteral)
    case expressions.IsNotNull(child) => BinaryExp(NotEqual, property(entityType, child), NullLiteral)
    case other => throw unsupported(entityType, other)
  }

  private def comparison(entityType: ModelEntityType, op: BinaryOperation, left: AnyRef, right: AnyRef): Expression =
    (left, right) match {
      case (value: expressions.ValueExpr, _) => BinaryExp(op, literal(entityType, value.value), property(entityType, right))
      case (_, value: expressions.ValueExpr) => BinaryExp(op, property(entityType, left), literal(entityType, value.value))
      case _ => BinaryExp(op, property(entityType, left), property(entityType, right))
    }

  private def literal(entityType: ModelEntityType, value: scala.Any): Expression = value match {
    case null => NullLiteral
    case s: String => StringLiteral(s)
    case b: java.lang.Boolean => if (b) TrueExpr else FalseExpr
    case i: java.lang.Integer => Number(i.toString, DataTypes.Integer)
    case l: java.lang.Long => Number(l.toString, DataTypes.Long)
    case d: java.math.BigDecimal => Number(d.toPlainString, DataTypes.Decimal())
    case d: Date =>
      val format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
      format.setTimeZone(TimeZone.getTimeZone("UTC"))
      DateTime(format.format(d))
    case other => throw unsupported(entityType, other.asInstanceOf[AnyRef])
  }

  private def unsupported(entityType: ModelEntityType, part: AnyRef): DravivoRuntimeException =
    new DravivoRuntimeException(s"The query on ${entityType.name} can't be sent to its OData service: '$part' has no OData form.")
}

/** Sends queries to consumed OData services over HTTP; entitySetOf gives the entity set of a remote entity. */
class HttpODataServiceRepository(provider: ServiceProvidesFeed, entitySetOf: ModelEntityType => String) extends ODataServiceRepository {
  import provider._

  override def retrieveFeed(context: IContext, service: ConsumedODataService): ODataQuery => Vector[FeedTag] = query =>
    service.feed(context, service.entitySetUrl(entitySetOf(query.entityType), query.queries.toUriQueryComponent(service.oDataVersion)))

  override def retrieveCount(context: IContext, service: ConsumedODataService): ODataQuery => String = query =>
    service.count(context, service.entitySetUrl(entitySetOf(query.entityType) + "/$count", query.queries.copy(select = None, inlineCount = None)
      .toUriQueryComponent(service.oDataVersion)))
}

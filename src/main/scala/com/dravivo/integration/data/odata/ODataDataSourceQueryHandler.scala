package com.dravivo.integration.data.odata

import java.util.Date

import scala.concurrent.duration.Deadline

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.connectionbus.data.DataQueryResult
import com.dravivo.basis.connectionbus.handler.DataSourceQueryHandler
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject
import com.dravivo.basis.util.DataType
import com.dravivo.basis.value.DateTimeValue
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.datastorage.model.Model.{IdAttributeName, ModelAttributeType, ModelEntityType}
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.expressions
import com.dravivo.datastorage.query.plans.{Ascending, From, Where, Select => PlanSelect}
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedTable}
import com.dravivo.integration.data.odata.QueryOperationsUtil.RichQueryOperations
import com.dravivo.integration.data.odata.querySchema.{SchemaAttribute, SchemaEntity}
import com.dravivo.integration.data.odata.reader.{EntryKeyProperty, EntryValueProperty, FeedEntry, FeedTag}
import com.dravivo.integration.data.odata.transformer.{EntityIdentifierMap, LocalToRemoteAssociation}
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.odata.BinaryOperations._
import com.dravivo.integration.model.rest.ModelODataRemoteEntitySource
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

import scala.jdk.CollectionConverters._

/**
 * The connection bus's handler of queries on entities whose objects come from a consumed OData
 * service (source type "OData"): the query becomes a request to the service's entity set ($filter
 * from the query's condition, $select, $orderby, $top, $skip and the count), the answer a table of
 * the entity's attributes. Associations in the condition go by the navigation properties of the
 * service (LocalToRemoteAssociation, OqlSubqueryToODataAst); the remote keys become local object
 * ids through EntityIdentifierMap; a query of the number of objects asks the service's $count.
 */
class ODataDataSourceQueryHandler(component: LocalComponent, repository: ODataServiceRepository,
                                  services: String => ConsumedODataService, keyStore: RemoteKeyStore,
                                  logger: ILogNode) extends DataSourceQueryHandler {

  override def name: String = ModelODataRemoteEntitySource.SourceType

  override def handle(deadline: Option[Deadline], executionContext: ExecutionContext, localQuery: QueryDef): DataQueryResult = {
    val schema = localQuery.schema.getOrElse(throw new DravivoRuntimeException(s"The query can't be sent to an OData service: $localQuery"))
    val entityType = schema.entity
    val source = ODataDataSourceQueryHandler.remoteSource(component, entityType.name)
    val service = services(source.getSourceDocument)
    val queryDef = LocalToRemoteAssociation(service.oDataEntities)(localQuery)
    val keyName = source.getRemoteKeyAttributes.asScala.headOption.getOrElse(
      throw new DravivoRuntimeException(s"The entity ${entityType.name} names no key of its OData service."))
    val context = executionContext.underlyingContext
    val identifiers = new EntityIdentifierMap(component.core, repository.retrieveFeed(_, service), ODataKey(Seq(keyName -> DataType.long())), keyStore)
    val metaObject = component.core.getMetaObject(entityType.name)
    val from = queryDef.query.from.getOrElse(throw new DravivoRuntimeException(s"The query can't be sent to an OData service: $localQuery"))
    val condition = new ODataDataSourceQueryHandler.Condition(entityType, schema.table, keyName, identifiers, context)
    val filter = queryDef.query.whereClause.map { case Where(c) => Filter(OqlSubqueryToODataAst.transform(condition(c), from.joins)) }

    ODataDataSourceQueryHandler.countColumn(queryDef) match {
      case Some(countColumn) =>
        val count = repository.retrieveCount(context, service)(ODataQuery(entityType, ignoreCustomRequestQuery = false, QueryOperations(filter = filter)))
        val row = FeedEntry(Vector(EntryValueProperty(countColumn, Some(count))), Map.empty)
        FeedDataQueryResult(FeedDataTable(CountDataTableSchema(SchemaEntity(metaObject, Nil, Nil, isIdQuery = false), countColumn), Vector(row)))
      case None =>
        val attributeNames = (if (schema.attributes.nonEmpty) schema.attributes.map(_.name) else entityType.attributeTypes().map(_.name()))
          .filterNot(name => name == IdAttributeName || name == keyName).distinct
        val primitives = attributeNames.flatMap(name => Option(metaObject.getMetaPrimitive(name)))
        val operations = QueryOperations(
          select = Some(Select((keyName +: primitives.map(_.getName())).map(Property(_)))),
          filter = filter,
          orderBy = Option(schema.sorts).filter(_.nonEmpty).map(sorts => OrderByList(sorts.map { sort =>
            OrderByItem(condition.property(sort.expression), sort.direction == Ascending)
          })),
          top = schema.limit.map(Top),
          skip = schema.offset.map(Skip),
          inlineCount = schema.countQuery.map(_ => InlineCount(true)))
        val feed = repository.retrieveFeed(context, service)(ODataQuery(entityType, ignoreCustomRequestQuery = false, operations))

        val entries = feed.collect { case entry: FeedEntry => entry }
        val remoteKeys: Seq[Key] = entries.map { entry =>
          entry.properties.collectFirst { case EntryValueProperty(`keyName`, Some(value)) => Seq(keyName -> LongWrappedKeyPart(value.trim.toLong)) }
            .getOrElse(throw new DravivoRuntimeException(s"An object of ${service.qualifiedName} has no key '$keyName'."))
        }
        val localIds = identifiers.remoteToLocalIdentifiers(entityType.name, remoteKeys).iterator
        val rows: Vector[FeedTag] = feed.map {
          case entry: FeedEntry => entry.copy(properties = EntryKeyProperty(IdAttributeName, Some(localIds.next())) +: entry.properties)
          case other => other
        }
        val attributes = SchemaAttribute(IdAttributeName, None, DataType.long(), isIdAttribute = true) +: primitives.map { primitive =>
          SchemaAttribute(primitive.getName(), Some(primitive), component.core.createDataType(primitive.getType().toString), isIdAttribute = false)
        }
        if (logger.isDebugEnabled) logger.debug(s"Retrieved ${entries.size} objects of ${entityType.name} from ${service.qualifiedName}.")
        FeedDataQueryResult(FeedDataTable(FeedDataTableSchema(SchemaEntity(metaObject, attributes, Nil, isIdQuery = false)), rows))
    }
  }
}

object ODataDataSourceQueryHandler {

  /** The OData source the model gives the entity. */
  def remoteSource(component: LocalComponent, entityName: String): ModelODataRemoteEntitySource =
    component.core.getMetaObject(entityName) match {
      case m: MetaObject => m.getEntity.getRemoteSource.collect { case s: ModelODataRemoteEntitySource => s }
        .getOrElse(throw new DravivoRuntimeException(s"The entity $entityName comes from no OData service."))
      case _ => throw new DravivoRuntimeException(s"The entity $entityName comes from no OData service.")
    }

  /** The name of the column of a query that asks only for the number of objects (SELECT COUNT(*) AS name). */
  private def countColumn(queryDef: QueryDef): Option[String] = queryDef.query.projections match {
    case List(expressions.Alias(_: expressions.Count, name)) => Some(name)
    case _ => None
  }

  /**
   * The condition of a query on the entity as an OData filter: attributes compared with values,
   * and, or, not, empty, contains, starts-with and ends-with. An attribute of a table joined along
   * associations is a property of that table (by its alias), which OqlSubqueryToODataAst reaches by
   * navigation; the id of the entity is compared as its remote key.
   */
  private class Condition(entityType: ModelEntityType, root: ResolvedTable, keyName: String,
                          identifiers: LocalToRemoteMapping, context: IContext) {

    def apply(condition: AnyRef): Expression = condition match {
      case expressions.And(operands) => operands.map(apply).reduceLeft[Expression]((a, b) => BinaryExp(And, a, b))
      case expressions.Or(operands) => operands.map(apply).reduceLeft[Expression]((a, b) => BinaryExp(Or, a, b))
      case expressions.Not(child) => UnaryExp(UnaryOperations.Not, apply(child))
      case expressions.EqualTo(l, r) => comparison(Equal, l, r)
      case expressions.UnequalTo(l, r) => comparison(NotEqual, l, r)
      case expressions.GreaterThan(l, r) => comparison(Greater, l, r)
      case expressions.GreaterThanOrEqual(l, r) => comparison(GreaterOrEqual, l, r)
      case expressions.LessThan(l, r) => comparison(Less, l, r)
      case expressions.LessThanOrEqual(l, r) => comparison(LessOrEqual, l, r)
      case expressions.IsNull(child) => BinaryExp(Equal, property(child), NullLiteral)
      case expressions.IsNotNull(child) => BinaryExp(NotEqual, property(child), NullLiteral)
      case expressions.Like(l, pattern: expressions.ValueExpr) => like(property(l), String.valueOf(pattern.value))
      case expressions.InSubquery(child, expressions.SubqueryExpr(select: PlanSelect)) if isId(child) => subquery(select)
      case expressions.Exists(expressions.SubqueryExpr(select: PlanSelect)) => subquery(select)
      case other => throw unsupported(other)
    }

    /**
     * A subquery of the objects of the entity (the form a condition over associations takes): its
     * condition over the subquery's own table and the tables joined to it, where the ids equated
     * to the id of this table only tie the subquery to it.
     */
    private def subquery(select: PlanSelect): Expression = select match {
      case PlanSelect.WithFrom.AndWhere(From((table: ResolvedTable) :: Nil, joins), Where(condition)) if table.entityType == entityType =>
        val inner = new Condition(entityType, table, keyName, identifiers, context)
        val operands = (condition match {
          case expressions.And(all) => all
          case single => List(single)
        }).filterNot {
          case expressions.EqualTo(l, r) => inner.isId(l) && isId(r) || isId(l) && inner.isId(r)
          case _ => false
        }
        if (operands.isEmpty) EmptyExp
        else OqlSubqueryToODataAst.transform(operands.map(inner.apply).reduceLeft[Expression]((a, b) => BinaryExp(And, a, b)), joins)
      case other => throw unsupported(other)
    }

    /** A LIKE whose pattern only asks for a text anywhere, at the start or at the end (%text%, text%, %text). */
    private def like(whole: Property, pattern: String): Expression = {
      // the pattern's characters (escaped with \) and its wildcards % and _
      val tokens = """(?s)\\(.)|(.)""".r.findAllMatchIn(pattern).map(m => Option(m.group(1)).map(Right(_))
        .getOrElse(if (m.group(2) == "%" || m.group(2) == "_") Left(m.group(2)) else Right(m.group(2)))).toList
      val anywhereBefore = tokens.headOption.contains(Left("%"))
      val anywhereAfter = tokens.size > 1 && tokens.lastOption.contains(Left("%"))
      val middle = tokens.drop(if (anywhereBefore) 1 else 0).dropRight(if (anywhereAfter) 1 else 0)
      val part = StringLiteral(middle.collect { case Right(c) => c }.mkString)
      if (middle.isEmpty || middle.exists(_.isLeft)) throw unsupported(s"LIKE '$pattern'")
      (anywhereBefore, anywhereAfter) match {
        case (true, true) => BinaryExp(Substring, part, whole)
        case (false, true) => BinaryExp(StartsWith, whole, part)
        case (true, false) => BinaryExp(EndsWith, whole, part)
        case (false, false) => BinaryExp(Equal, whole, part)
      }
    }

    def property(expression: AnyRef): Property = expression match {
      case a: ResolvedAttribute if isId(a) => Property(keyName)
      case a: ResolvedAttribute if !a.resolvedPath.isLongPath && a.attributeType.isInstanceOf[ModelAttributeType] =>
        if (a.table.aliasOrName == root.aliasOrName) Property(a.name) else Property(a.name, Some(a.table.aliasOrName))
      case other => throw unsupported(other)
    }

    def isId(expression: AnyRef): Boolean = expression match {
      case a: ResolvedAttribute => a.name == IdAttributeName && a.table.aliasOrName == root.aliasOrName
      case _ => false
    }

    /** A comparison with the id of the entity compares the remote key with the remote id of the value. */
    private def comparison(op: BinaryOperation, left: AnyRef, right: AnyRef): Expression = {
      val remoteKey = isId(left) || isId(right)
      BinaryExp(op, operand(left, remoteKey), operand(right, remoteKey))
    }

    private def operand(expression: AnyRef, remoteKey: Boolean): Expression = expression match {
      case value: expressions.ValueExpr => literal(value.value, remoteKey)
      case other => property(other)
    }

    private def literal(value: scala.Any, remoteKey: Boolean): Expression = value match {
      case null => NullLiteral
      case id: IDravivoIdentifier if remoteKey => remoteId(id.toLong())
      case id: java.lang.Number if remoteKey => remoteId(id.longValue)
      case s: String => StringLiteral(s)
      case b: java.lang.Boolean => if (b) TrueExpr else FalseExpr
      case i: java.lang.Integer => Number(i.toString, DataTypes.Integer)
      case l: java.lang.Long => Number(l.toString, DataTypes.Long)
      case d: java.math.BigDecimal => Number(d.toPlainString, DataTypes.Decimal())
      case d: Date => DateTime(DateTimeValue(d).mkString)
      case other => throw unsupported(other.asInstanceOf[AnyRef])
    }

    private def remoteId(localId: Long): Expression =
      identifiers.localToRemoteIdentifiers(entityType, Seq(localId), context).head match {
        case Seq((_, LongWrappedKeyPart(id))) => Number(id.toString, DataTypes.Long)
        case other => throw unsupported(other)
      }

    private def unsupported(part: AnyRef): DravivoRuntimeException =
      new DravivoRuntimeException(s"The query on ${entityType.name} can't be sent to its OData service: '$part' has no OData form.")
  }
}

/** Sends queries to consumed OData services over HTTP; entitySetOf gives the entity set of a remote entity. */
class HttpODataServiceRepository(provider: ServiceProvidesFeed, entitySetOf: ModelEntityType => String) extends ODataServiceRepository {
  import provider._

  override def retrieveFeed(context: IContext, service: ConsumedODataService): ODataQuery => Vector[FeedTag] = query =>
    service.feed(context, service, service.entitySetUrl(entitySetOf(query.entityType), query.queries.toUriQueryComponent(service.oDataVersion)))

  override def retrieveCount(context: IContext, service: ConsumedODataService): ODataQuery => String = query =>
    service.count(context, service, service.entitySetUrl(entitySetOf(query.entityType) + "/$count", query.queries.copy(select = None, inlineCount = None)
      .toUriQueryComponent(service.oDataVersion)))
}

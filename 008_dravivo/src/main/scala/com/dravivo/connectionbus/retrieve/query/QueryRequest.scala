/*
 * Represents a retrieval request as legacy SelectQuery objects: a main query, an optional count
 * query, aggregate row queries and association sub-requests. QueryDefQueryRequest builds these
 * from a QueryDef through a ToLegacyOqlConverter. For each association it creates child requests
 * that share its deadline, token resolver and converter. QueryInstanceQueryRequest wraps a
 * QueryInstance and turns its nullable results into Options. Only QueryDef-backed requests detect
 * remote sources; QueryInstance-backed ones report none and throw from getQueryDef.
 */
package com.dravivo.connectionbus.retrieve.query

import com.dravivo.basis.connectionbus.TokenResolver
import com.dravivo.basis.connectionbus.requests.{MetaAssociationSchema, RetrievalSchema}
import com.dravivo.connectionbus.retrieve.{InternalRetrievalSchema, RemoteSourceRetrievalException}
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery.ToLegacyOqlConverter
import com.dravivo.datastorage.dependentqueries.QueryExpressionType
import com.dravivo.datastorage.model.Model.{
  ModelAssociationType,
  ModelEntitySource,
  ModelEntityType,
  ModelQueryBasedRemoteEntitySource
}
import com.dravivo.datastorage.query.resolved.ResolvedTable
import com.dravivo.datastorage.query.associations.AssociationTable
import com.dravivo.datastorage.query.QueryDef

import scala.jdk.CollectionConverters._
import scala.concurrent.duration.Deadline

sealed trait QueryRequest {
  val deadline: Option[Deadline]
  val tokenResolver: TokenResolver

  /* Get regular query */
  def getQuery: SelectQuery

  /* Get count query */
  def getCountQuery: Option[SelectQuery]

  /* Get aggregate queries */
  def getAggregateRowQueries: List[SelectQuery]

  /* Get association queries */
  def getAssociationQueries: List[QueryRequestAssociation]

  /**
   * Flattens one level only, with each association's id request before its object request; absent
   * requests are skipped, and grandchildren are not included.
   */
  final def getDependentQueries: List[QueryRequest] =
    getAssociationQueries
      .flatMap(assoc => assoc.idQuery.toList ++ assoc.objectQuery.toList)

  /* Get schema */
  def schema: Option[RetrievalSchema]

  def simpleAssociationName: Option[String]

  def getQueryDef: QueryDef

  /* Whether any of the queries reference remote sources */
  def hasRemoteSources: Boolean

  /* Only the remote sources referenced in the main query (not countquery, aggregates or any of the sub-queries) */
  def mainQueryRemoteSources: Seq[ModelQueryBasedRemoteEntitySource]

  /**
   * The legacy main query followed by its dependent queries; with prettyPrint each on its own line.
   */
  def toString(prettyPrint: Boolean): String =
    (getQuery :: getDependentQueries.map(_.getQuery)).mkString(if (prettyPrint) System.lineSeparator else "; ")
}

/**
 * Either side may be absent; remoteSources merges the main-query remote sources of both sides and
 * removes repeats with ModelEntitySource.distinct.
 */
case class QueryRequestAssociation(idQuery: Option[QueryRequest], objectQuery: Option[QueryRequest]) {
  final def remoteSources: Seq[ModelQueryBasedRemoteEntitySource] =
    ModelEntitySource.distinct((idQuery.toList ++ objectQuery.toList).flatMap(_.mainQueryRemoteSources))
}

object QueryDefQueryRequest {
  def apply(qd: QueryDef,
            deadline: Option[Deadline],
            tokenResolver: TokenResolver,
            converter: ToLegacyOqlConverter,
            schema: Option[RetrievalSchema],
            queryExpressionType: QueryExpressionType.QueryExpressionType,
            associationType: Option[ModelAssociationType]): QueryDefQueryRequest =
    new QueryDefQueryRequest(qd, deadline, tokenResolver, converter, schema, queryExpressionType, associationType)
}

class QueryDefQueryRequest(
  qd: QueryDef,
  val deadline: Option[Deadline],
  val tokenResolver: TokenResolver,
  converter: ToLegacyOqlConverter,
  val schema: Option[RetrievalSchema],
  queryExpressionType: QueryExpressionType.QueryExpressionType,
  associationType: Option[ModelAssociationType]) // Type of the association this QueryRequest is -part of-
    extends QueryRequest
{
  /**
   * Nothing is cached, so every call converts again and returns a new SelectQuery; the count and
   * aggregate getters below work the same way.
   */
  override def getQuery: SelectQuery = converter.convert(qd.query, queryExpressionType)

  override def getCountQuery: Option[SelectQuery] = qd.countQuery.map(converter.convert(_, queryExpressionType))

  override def getAggregateRowQueries: List[SelectQuery] = qd.aggregateQueries.map(converter.convert(_, queryExpressionType))

  override def getAssociationQueries: List[QueryRequestAssociation] =
    qd.associations map { assoc =>
      val assocType = assoc.associationType

      // Meta association schemas are first filtered by association name. Among those, one whose
      // retrieval schema's meta object name equals the association's entity name is preferred,
      // otherwise the first candidate is used. A null retrieval schema with no association schema
      // also counts as a match, since both sides are None. Being a def, this is only evaluated
      // when building the object request.
      def associationRetrievalSchema: Option[RetrievalSchema] =
        schema map { originalSchema =>
          val candidates = originalSchema.getMetaAssociationSchemas.asScala.filter(_.getMetaAssociationName == assocType.name)
          val findMetaSchema: Option[MetaAssociationSchema] = candidates.find(
            mas => Option(mas.getRetrievalSchema).map(_.getMetaObjectName) == assoc.schema.map(_.entity.name)
          ).orElse(candidates.headOption /* Fallback */)

          // Schema lookup
          findMetaSchema.map(_.getRetrievalSchema()).getOrElse {
            // No candidate matched the name, so a fresh schema is made one level shallower; for
            // example, an original depth of 2 gives the child depth 1.
            val newRetrievalSchema = new InternalRetrievalSchema()
            newRetrievalSchema.setAssociationDepth(originalSchema.getAssociationDepth - 1)
            newRetrievalSchema
          }
        }

      def queryRequest(
        q: Option[QueryDef],
        queryExpressionType: QueryExpressionType.QueryExpressionType,
        retrievalSchema: Option[RetrievalSchema]) =
        // Children get Some(assocType) as their own associationType, which is what their
        // simpleAssociationName reads.
        q.map(query => new QueryDefQueryRequest(query, deadline, tokenResolver, this.converter,
          retrievalSchema, queryExpressionType, Some(assocType)))

      // The id query is wrapped into a bare QueryDef with no retrieval schema; only the object
      // query receives the derived schema.
      QueryRequestAssociation(
        idQuery = queryRequest(assoc.idQuery.map(QueryDef(_)), QueryExpressionType.AssociationIdQuery, None),
        objectQuery = queryRequest(assoc.objectQuery, QueryExpressionType.AssociationObjectQuery,
          associationRetrievalSchema)
      )
    }

  override def simpleAssociationName: Option[String] =
    // None both for top-level requests with no associationType and for associations that are not
    // simple.
    associationType.flatMap(assoc => if (assoc.isSimple) Some(assoc.name) else None)

  override def getQueryDef: QueryDef = qd

  /**
   * Looks at the main query and the object queries, but not at count or aggregate queries.
   */
  override def hasRemoteSources: Boolean = (qd +: qd.objectQueries).exists(q => remoteEntities(q).nonEmpty)

  /* Only the remote sources referenced in the main query (not countquery, aggregates or any of the sub-queries) */
  override def mainQueryRemoteSources: Seq[ModelQueryBasedRemoteEntitySource] =
    // Entities whose source is remote but not query-based are dropped; distinct removes repeats,
    // since several tables can point to the same source.
    ModelEntitySource.distinct(remoteEntities(qd) map { _.entitySource } collect { case qs: ModelQueryBasedRemoteEntitySource => qs })

  /**
   * A remote association contributes its parent entity type rather than a table entity type, so
   * one entity may show up more than once.
   */
  private def remoteEntities(queryDef: QueryDef): Seq[ModelEntityType] = {
    queryDef.query collect {
      // Remote entities
      case table: ResolvedTable if table.entityType.entitySource.isRemote => table.entityType
      // Remote association
      case table: AssociationTable if table.associationType.isRemote => table.associationType.parent
    }
  }

  /**
   * Prints the unconverted QueryDef, while toString(prettyPrint) prints the converted legacy
   * queries.
   */
  override def toString(): String = qd.toString
}

class QueryInstanceQueryRequest(
  qi: QueryInstance,
  val deadline: Option[Deadline],
  val tokenResolver: TokenResolver)
  extends QueryRequest
{
  override def getQuery: SelectQuery = qi.getQuery

  /**
   * A null count query from the instance becomes None.
   */
  override def getCountQuery: Option[SelectQuery] = Option(qi.getCountQuery)

  override def getAggregateRowQueries: List[SelectQuery] = qi.getAggregateRowQueries.asScala.toList

  override def getAssociationQueries: List[QueryRequestAssociation] =
    // In each pair, _1 is the id instance and _2 the object instance; a null element becomes None
    // instead of a child request.
    qi.getAssociationQueries.asScala.toList.map { pair =>
      def queryRequest(instance: QueryInstance) =
        Option(instance).map(new QueryInstanceQueryRequest(_, deadline, tokenResolver))

      QueryRequestAssociation(queryRequest(pair._1), queryRequest(pair._2))
    }

  override def schema: Option[RetrievalSchema] = Option(qi.getRetrievalSchema)

  override def simpleAssociationName: Option[String] = Option(qi.getSimpleAssociationName)

  /**
   * This request has no QueryDef, so the call always throws RemoteSourceRetrievalException; this
   * matches hasRemoteSources being false here.
   */
  override def getQueryDef: QueryDef = fail

  override def hasRemoteSources: Boolean = false

  override def mainQueryRemoteSources: Seq[ModelQueryBasedRemoteEntitySource] = Seq.empty

  private def fail: Nothing =
    throw new RemoteSourceRetrievalException("Attempted to retrieve remote sources. Query contains constructs that are not supported.")

  override def toString(): String = qi.toString
}

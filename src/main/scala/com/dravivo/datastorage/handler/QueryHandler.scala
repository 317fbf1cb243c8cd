/*
 * Two chains of steps turn a select into a QueryDef, each step receiving the outcome of the step
 * before it through `~>`. `doPreparation` runs the steps that need no parameter or token values.
 * `doCachedHandling` can take their outcome from the `QueryCacheManager`, while `doHandling`
 * always computes it. `doValueHandling` then runs on that outcome on every call.
 */
package com.dravivo.datastorage.handler

import com.dravivo.basis.connectionbus.{TokenResolver, TokenValueResolver}
import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.datastorage.accessrules.impl.AccessRulesHandler
import com.dravivo.datastorage.accessrules.{ConstraintExpressionGeneratorFactory, SecurityOptions, UserRoleOptions}
import com.dravivo.datastorage.dependentqueries.impl.{AggregateQueryGenerator, DependentQueriesGenerator}
import com.dravivo.datastorage.dependentqueries.{LegacyParameterValue, QueryOptions}
import com.dravivo.datastorage.handler.QueryTransformationDSL._
import com.dravivo.datastorage.handler.TransformationSteps._
import com.dravivo.datastorage.handler.cache.QueryCacheManager
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.modelresolver.impl.OQLTreeIdentifierToModelResolver
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.logging.{ILogNode, LogLevel}

import scala.jdk.CollectionConverters._

/**
 * Turns the select of a retrieve into the queries that are executed for it (a QueryDef): the select
 * is resolved against the model, the dependent queries of the retrieval schema are generated,
 * access rules are applied, tokens and parameters are filled in, and the logical query is rewritten
 * onto the physical tables. The outcome is Left when the query is denied, too complex for this
 * handling, or reads from mixed sources.
 *
 * The steps that do not depend on parameter and token values are cached per query, schema, roles
 * and options.
 */
class QueryHandler(queryModelResolver: OQLTreeIdentifierToModelResolver,
                   accessRulesHandler: AccessRulesHandler,
                   constraintExpressionGeneratorFactory: ConstraintExpressionGeneratorFactory,
                   queryCacheManager: QueryCacheManager,
                   tokenTypeResolver: TokenResolver,
                   queryHandlerConfig: QueryHandlerConfig,
                   logNode: ILogNode) {

  private implicit val logger: ILogNode = logNode

  /**
   * Neither generator keeps any state beyond a constant alias, so one instance of each serves
   * every retrieve.
   */
  private val dependentQueriesGenerator = new DependentQueriesGenerator
  private val aggregateQueryGenerator = new AggregateQueryGenerator

  /** The part of a retrieve that decides the value-independent handling. */
  private case class CacheKey(select: Select,
                              schema: Option[String],
                              userRoleOptions: UserRoleOptions,
                              securityOptions: SecurityOptions,
                              resultType: String,
                              createCountQuery: Boolean,
                              fromXPath: Boolean,
                              model: Int,
                              dravivo10Behavior: Boolean)

  /**
   * Builds a text form of the schema, recursing into the schema of each association: entity name,
   * primitives, associations, sorts, aggregate rows, amount, offset, depth and distinct, joined by
   * "|". An association "M.A" without a nested schema gives "M.A()". A null entity name or a null
   * nested schema becomes an empty string.
   */
  private def schemaKey(schema: RetrievalSchema): String = {
    val associations = schema.getMetaAssociationSchemas.asScala.map { mas =>
      mas.getMetaAssociationName + "(" + Option(mas.getRetrievalSchema).map(schemaKey).getOrElse("") + ")"
    }
    val sorts = schema.getSortExpressions.asScala.map(s => s.getMemberName + " " + s.getDirection)
    // Each aggregate row definition is a map written as comma-separated "key:value" pairs, and the
    // rows are then joined with ";".
    val aggregates = schema.getAggregateRowDefinitions.asScala.map(_.asScala.toList.map { case (k, v) => s"$k:$v" }.mkString(","))
    List(Option(schema.getMetaObjectName).getOrElse(""),
      schema.getMetaPrimitiveNames.asScala.mkString(","),
      associations.mkString(","),
      sorts.mkString(","),
      aggregates.mkString(";"),
      schema.getAmount.toString, schema.getOffset.toString, schema.getAssociationDepth.toString,
      schema.isDistinct.toString).mkString("|")
  }

  /** The handling of a retrieve, with the value-independent steps taken from the cache when possible. */
  def doCachedHandling(tokenValueResolver: TokenValueResolver,
                       select: Select,
                       maybeSchema: Option[RetrievalSchema],
                       userRoleOptions: UserRoleOptions,
                       securityOptions: SecurityOptions,
                       queryOptions: QueryOptions,
                       model: Model,
                       parameters: Map[String, LegacyParameterValue]): Either[QueryType, QueryDef] = {
    // The model is keyed by identity, so a new Model instance misses the cache even if its content
    // is equal. Parameters, token values and the time zone are not part of the key; of the steps
    // shown, the time zone is read only in `doValueHandling`.
    val key = CacheKey(select, maybeSchema.map(schemaKey), userRoleOptions, securityOptions, String.valueOf(queryOptions.resultType),
      queryOptions.createCountQuery, queryOptions.fromXPath, System.identityHashCode(model), queryHandlerConfig.dravivo10Behavior)
    // The whole Either is cached, Left included, so a query denied for these roles and options is
    // answered with the same Left from the cache. With a cache size of 0 or less,
    // `getOrElseUpdate` just computes.
    val prepared = queryCacheManager.getOrElseUpdate(key) {
      doPreparation(select, maybeSchema, userRoleOptions, securityOptions, queryOptions, model)
    }
    // This step runs even on a cache hit, because parameter and token values can differ from call
    // to call.
    prepared ~> (queryDef => doValueHandling(queryDef, tokenValueResolver, queryOptions, securityOptions, parameters))
  }

  /** The handling of a retrieve without the cache. */
  def doHandling(tokenValueResolver: TokenValueResolver,
                 select: Select,
                 maybeSchema: Option[RetrievalSchema],
                 userRoleOptions: UserRoleOptions,
                 securityOptions: SecurityOptions,
                 queryOptions: QueryOptions,
                 model: Model,
                 parameters: Map[String, LegacyParameterValue]): Either[QueryType, QueryDef] =
    doPreparation(select, maybeSchema, userRoleOptions, securityOptions, queryOptions, model) ~>
      (queryDef => doValueHandling(queryDef, tokenValueResolver, queryOptions, securityOptions, parameters))

  /** The steps that depend only on the query, its schema, the roles and the options. */
  private def doPreparation(select: Select,
                            maybeSchema: Option[RetrievalSchema],
                            userRoleOptions: UserRoleOptions,
                            securityOptions: SecurityOptions,
                            queryOptions: QueryOptions,
                            model: Model): Either[QueryType, QueryDef] = {
    val resultType = queryOptions.resultType
    // A fresh constraint generator is created for each preparation rather than shared.
    val constraintGenerator = constraintExpressionGeneratorFactory.create()
    // The first five steps work on the Select, and from `withDependentQueries` on the value is a
    // QueryDef, so steps on the plain Select must come before it. `validateAccess`,
    // `withConstraints` and `validateSources` return their own Either and can produce a Left; the
    // other steps are wrapped in Right.
    val result = inject(select) ~>
      ((s: Select) => Right(withModel(queryModelResolver)(s))) ~>
      ((s: Select) => Right(verifyTablesAndJoins(s))) ~>
      ((s: Select) => Right(applyDistinct(maybeSchema)(s))) ~>
      ((s: Select) => Right(castAverageArgument(s))) ~>
      ((s: Select) => Right(withDependentQueries(dependentQueriesGenerator, maybeSchema, queryOptions, model)(s))) ~>
      ((qd: QueryDef) => Right(expandStarExpression(resultType, securityOptions)(qd))) ~>
      validateAccess(accessRulesHandler, userRoleOptions) ~>
      withConstraints(accessRulesHandler, constraintGenerator, userRoleOptions, securityOptions, queryOptions) ~>
      ((qd: QueryDef) => Right(applySorting(resultType)(qd))) ~>
      ((qd: QueryDef) => Right(applyLimitOffset(securityOptions)(qd))) ~>
      validateSources
    // The message is built only when TRACE is enabled, which avoids rendering the query for
    // nothing.
    if (logger.isEnabled(LogLevel.TRACE)) logger.trace(s"Prepared query $select: $result")
    result
  }

  /** The steps that fill in values and rewrite the query onto the physical tables. */
  private def doValueHandling(queryDef: QueryDef,
                              tokenValueResolver: TokenValueResolver,
                              queryOptions: QueryOptions,
                              securityOptions: SecurityOptions,
                              parameters: Map[String, LegacyParameterValue]): Either[QueryType, QueryDef] = {
    val tz = queryOptions.timeZone
    val resultType = queryOptions.resultType
    // Long paths are expanded before association tables are joined, and joins are optimized
    // afterwards. For a path ending in the id of an entity reached through an association table,
    // `JoinOptimizer` then drops the join to the entity table and reads the association table's
    // far column. Inherited attributes are resolved after this, so tables added by the joins also
    // get their super-entity tables. The aggregate and count queries are built from the main query
    // after it has been rewritten onto the physical tables.
    val result = inject(queryDef) ~>
      ((qd: QueryDef) => Right(resolveTokens(tokenValueResolver)(qd))) ~>
      ((qd: QueryDef) => Right(withNamedParameters(parameters, tz)(qd))) ~>
      ((qd: QueryDef) => Right(convertValuesInPredicate(tz)(qd))) ~>
      ((qd: QueryDef) => Right(expandLongPaths(qd))) ~>
      ((qd: QueryDef) => Right(joinToAssociationTables(qd))) ~>
      ((qd: QueryDef) => Right(optimizeJoins(qd))) ~>
      ((qd: QueryDef) => Right(resolveInheritedAttributes(qd))) ~>
      ((qd: QueryDef) => Right(resolveIsInstanceOfChecks(qd))) ~>
      ((qd: QueryDef) => Right(handleDateTime(tz)(qd))) ~>
      ((qd: QueryDef) => Right(withAggregateQueries(aggregateQueryGenerator, resultType)(qd))) ~>
      ((qd: QueryDef) => Right(withCountQuery(aggregateQueryGenerator, resultType)(qd))) ~>
      ((qd: QueryDef) => Right(withAutoNumber(qd))) ~>
      ((qd: QueryDef) => Right(parameterizeLiterals(qd)))
    if (logger.isEnabled(LogLevel.DEBUG)) logger.debug(s"Handled query: $result")
    result
  }
}

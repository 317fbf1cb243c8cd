package com.dravivo.datastorage.handler

import java.util.TimeZone

import com.dravivo.basis.connectionbus.TokenResolver
import com.dravivo.basis.connectionbus.requests.{ResultType, RetrievalSchema}
import com.dravivo.datastorage.accessrules.impl.AccessRulesHandler
import com.dravivo.datastorage.accessrules.{ConstraintExpressionGenerator, SecurityOptions, UserRoleOptions}
import com.dravivo.datastorage.dependentqueries.QuerySchemaInterpreter.Implicits._
import com.dravivo.datastorage.dependentqueries.{LegacyParameterValue, QueryExpressionType, QueryModelContext, QueryOptions, QuerySchemaContext}
import com.dravivo.datastorage.dependentqueries.impl.{AggregateQueryGenerator, DependentQueriesGenerator}
import com.dravivo.datastorage.handler.QueryTransformationDSL._
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.handler.steps.utils.ValueConverterImpl
import com.dravivo.datastorage.handler.steps._
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.modelresolver.impl.{OQLTreeIdentifierToModelResolver, TablesAndJoinVerification}
import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.associations.AssociationTable
import com.dravivo.datastorage.query.expressions.{Alias, Average, Cast}
import com.dravivo.datastorage.query.plans.{From, QueryExpr, Select}
import com.dravivo.datastorage.query.resolved.{ResolvedStar, ResolvedTable}
import com.dravivo.datastorage.query.schema.QuerySchema
import com.dravivo.logging.ILogNode

object TransformationSteps {

  def withModel(queryModelResolver: OQLTreeIdentifierToModelResolver)(select: Select) =
    queryModelResolver.resolveIdentifiersToModel(select)

  def verifyTablesAndJoins(select: Select) = TablesAndJoinVerification.execute(select)

  def resolveTokens(tokenResolver: TokenResolver)(queryDef: QueryDef) = queryDef.transformAll(new TokenResolverTransformer(tokenResolver))

  /**
   * Only ever sets distinct to true. A missing schema, or one that is not distinct, leaves the
   * select as it is, including any distinct flag it already carries.
   */
  def applyDistinct(maybeSchema: Option[RetrievalSchema])(select: Select): Select = maybeSchema.collect{
    case schema if schema.isDistinct => select.copy(distinct = schema.isDistinct)
  }.getOrElse(select)

  def castAverageArgument(select: Select) = {
    def isFloatingPointType(e: Expression) =
      e.dataType == DataTypes.Float || e.dataType == DataTypes.Decimal()

    select.transform {
      // Cast to Decimal to prevent rounding
      case Average(arg: Expression, distinct) if !isFloatingPointType(arg) =>
        Average(Cast(arg, DataTypes.Decimal()), distinct)
    }
  }

  def withDependentQueries(dependentQueriesGenerator: DependentQueriesGenerator, maybeSchema: Option[RetrievalSchema],
                           queryOptions: QueryOptions, model: Model)(select: Select): QueryDef = {

    // Lazy because it is only needed when a retrieval schema is present.
    lazy val attributeAliases = select.projections.collect {
      case alias: Alias => alias.name -> alias
    }.toMap

    // Only resolved tables directly in the top-level FROM count; other relation kinds are ignored
    // here.
    val topLevelTables = select match {
      case Select.WithFrom(From(relations, _)) =>
        relations.collect {
          case n: ResolvedTable => n
        }
      case _ => List.empty
    }

    // Must run before the head call below, which would otherwise fail on an empty list.
    if(topLevelTables.isEmpty){
      throw new AnalysisException("Query should define at least one entity to query in the from clause: " + select)
    }

    val schema = maybeSchema
                 .map(_.toQuerySchema(queryOptions)(
                                      QuerySchemaContext(topLevelTables,
                                                         attributeAliases)(
                                                         QueryModelContext(model.entityTypesByName))))
                 .getOrElse(topLevelTables.head.defaultQuerySchema(queryOptions))

    dependentQueriesGenerator.generate(select, schema)
  }

  def expandStarExpression(resultType: ResultType, securityOptions: SecurityOptions)(queryDef: QueryDef): QueryDef = {

    /**
      * Star expansion uses the logical schema. In this step, all the possible attributes that match the schema are
      * going to be added to the SELECT clause of the query.
      */
    def expandStars(qd: QueryDef): QueryDef = {

      def expandStarForExpressions(query: Select, schema: Option[QuerySchema.EntityQuerySchema]): Select = {
        val expressionsWithExpandedStar: List[Expression] = query.projections.flatMap {
          // A star projection requires qd.schema to be set; schema.get throws
          // NoSuchElementException when it is None.
          case star: ResolvedStar => ResolvedStarHandler.transformStarToResolvedAttributes(star, schema.get, resultType, securityOptions)
          case other => List(other)
        }
        query.copy(projections = expressionsWithExpandedStar)
      }

      val query = expandStarForExpressions(qd.query, qd.schema)
      // Stars are expanded in association object queries recursively; id queries are left
      // untouched.
      val associations = qd.associations.map(a => a.copy(objectQuery = a.objectQuery.map(expandStars)))
      qd.copy(query = query, associations = associations)
    }

    expandStars(queryDef)
  }

  def applySorting(resultType: ResultType)(queryDef: QueryDef): QueryDef = {

    def applySortingForType(qd: QueryDef, queryExpressionType: QueryExpressionType.QueryExpressionType) : QueryDef = {
      // Folding over the Option applies sorting only when a schema exists; otherwise the query is
      // returned unchanged.
      val query = qd.schema.foldLeft(qd.query)((expression, schema) =>
        OrderByHandler.applySorting(expression, schema, resultType, queryExpressionType))

      // Id queries are sorted with the association's own schema, while object queries recurse and
      // are tagged AssociationObjectQuery at every depth.
      val associations = qd.associations.map( a => a.copy(
        idQuery = a.idQuery.map(idQuery => a.schema.foldLeft(idQuery)((expression, schema) =>
          OrderByHandler.applySorting(expression, schema, resultType, QueryExpressionType.AssociationIdQuery))),
        objectQuery = a.objectQuery.map(q => applySortingForType(q, QueryExpressionType.AssociationObjectQuery))
      ))
      qd.copy(query = query, associations = associations)
    }
    applySortingForType(queryDef, QueryExpressionType.GenericQuery)
  }

  def applyLimitOffset(securityOptions: SecurityOptions)(queryDef: QueryDef)(implicit logging: ILogNode): QueryDef = {
    val query = queryDef.schema.foldLeft(queryDef.query)((select, schema) => LimitOffsetHandler.applyLimitOffset(select, schema))

    val associations = queryDef.associations.map(a => {
      val idQuery =
        // With restrictAssociatedObjects set, id queries keep no limit or offset, but object
        // queries below still get theirs through the recursion.
        if (securityOptions.restrictAssociatedObjects) a.idQuery else
        a.idQuery.map(idQuery => a.schema.foldLeft(idQuery)((select, schema) => LimitOffsetHandler.applyLimitOffset(select, schema)))

      val objectQuery = a.objectQuery.map(applyLimitOffset(securityOptions)(_))

      a.copy(idQuery = idQuery, objectQuery = objectQuery)
    })

    queryDef.copy(query = query, associations = associations)
  }

  def parameterizeLiterals(queryDef: QueryDef): QueryDef = {
    queryDef.transformAll(LiteralParameterizer)
  }

  def convertValuesInPredicate(tz: TimeZone)(queryDef: QueryDef): QueryDef = {
    queryDef.transformAll(new ValuesInPredicateConverter(tz))
  }

  def expandLongPaths(queryDef: QueryDef): QueryDef = {
    queryDef.transformAll(new LongPathExpander)
  }

  /**
    * Join to association tables is a physical step. It uses tables from the physical schema to perform the join of the
    * query. It produces a query in logical schema.
    */
  def joinToAssociationTables(queryDef: QueryDef): QueryDef = {
    queryDef.transformAll(new AssociationTableJoiner, localOnly = true)
  }

  /**
    * Optimize joins is a logical step. It operates only using the logical  schema and removes unnecessary joins from the
    * query.
    */
  def optimizeJoins(queryDef: QueryDef): QueryDef = {
    queryDef.transformAll(JoinOptimizer, localOnly = true)
  }

  /**
    * Handling inherited attributes is a mixed step involving both the logical and physical schema. It will produce a
    * query tree in physical schema resolving all the inherited attributes for the specialized entities.
    */
  def resolveInheritedAttributes(queryDef: QueryDef): QueryDef = {
    queryDef.transformAll(new InheritedAttributeResolver, localOnly = true)
  }

  /**
    * Resolving IsInstanceOf checks is a mixed step involving both the logical and physical schema. On the logical layer,
    * the Type is added on the Object, and on the physical layer, the isInstanceOf is changed into checking both tables
    * and attributes in the Object table
    */
  def resolveIsInstanceOfChecks(queryDef: QueryDef): QueryDef = {
    queryDef.transformAll(IsInstanceOfCheckResolver, localOnly = true)
  }

  /**
    * DateTime handling is a physical step. It produces a query using attributes in the physical schema.
    */
  def handleDateTime(tz: TimeZone)(queryDef: QueryDef): QueryDef = {
    queryDef.transformAll(new DateTimeHandler(tz))
  }

  /**
    * Aggregate queries should be run after ALL the logical and mixed steps (everything related to object table, type
    * or mendixobject attribute handling), but before the generation of the count query
    */
  def withAggregateQueries(aggregateQueryGenerator: AggregateQueryGenerator, resultType: ResultType)(queryDef: QueryDef): QueryDef = {
    // One aggregate query per aggregate row set. No schema gives Nil, and any earlier
    // aggregateQueries are replaced.
    val aggregateQueries = queryDef.schema.map(schema =>
      schema.aggregateRows.map {
        rows =>
          aggregateQueryGenerator.generate(queryDef.query, rows, resultType)
      }).getOrElse(Nil)

    queryDef.copy(aggregateQueries = aggregateQueries)
  }

  def withCountQuery(aggregateColsQueryGenerator: AggregateQueryGenerator, resultType: ResultType)(queryDef: QueryDef): QueryDef = {
    // None when there is no schema or the schema asks for no count column.
    val countQuery = queryDef.schema.flatMap(_.countQuery.map(countColumn =>
      aggregateColsQueryGenerator.generate(queryDef.query, List(countColumn), resultType)))

    queryDef.copy(countQuery = countQuery)
  }

  def validateAccess(accessRulesHandler: AccessRulesHandler, userRoleOptions: UserRoleOptions)(queryDef: QueryDef): Either[QueryType, QueryDef] = {
    applySecurity(queryDef, userRoleOptions)(roleNames => accessRulesHandler.validateAccess(queryDef, roleNames))
  }

  /**
    * Constraint handling is a mixed step involving both the logical and physical schema. It will produce a query tree
    * in physical schema resolving all the access rule constraints for the used roles.
    */
  def withConstraints(accessRulesHandler: AccessRulesHandler,
                      constraintExpressionGenerator: ConstraintExpressionGenerator,
                      userRoleOptions: UserRoleOptions, securityOptions: SecurityOptions,
                      queryOptions: QueryOptions)(queryDef: QueryDef): Either[QueryType, QueryDef] = {

    applySecurity(queryDef, userRoleOptions)(roleNames =>
      accessRulesHandler.addConstraints(queryDef,
        roleNames,
        securityOptions,
        queryOptions)(constraintExpressionGenerator))
  }

  /**
   * Security is skipped and the query passes unchanged when the second field is false. Otherwise f
   * gets the role names, and a None from f becomes Denied.
   */
  private def applySecurity(queryDef: QueryDef, userRoleOptions: UserRoleOptions)(f: Set[String] => Option[QueryDef]): Either[QueryType.Denied.type, QueryDef] = {
    def handleResult(a: Option[QueryDef]) = a.map(Right(_)).getOrElse(Left(QueryType.Denied))

    userRoleOptions match {
      case UserRoleOptions(_, false) => Right(queryDef)
      case UserRoleOptions(userRoles, true) => (f andThen handleResult)(userRoles)
    }
  }

  /**
    * All named parameters declared so far are going to be resolved, meaning they will be replaced by the actual value
    * of the parameters and CAN be used to generate the SQL query.
    * This transformation will also try to convert the parameter value in case of mismatch (e.g. cast a string “1” to
    * an int, so it match the attribute it is compared to)
    */
  def withNamedParameters(valueMap: Map[String, LegacyParameterValue], tz: TimeZone)(queryDef: QueryDef): QueryDef = {
    queryDef.transformAll(new NamedParameterResolver(valueMap, new ValueConverterImpl(tz)))
  }

  /**
    * Auto-number resolver is a physical step. It transforms the AutoNumber from the physical schema.
    * The value of the AutoNumber should already be specified by then.
    */
  def withAutoNumber(queryDef: QueryDef): QueryDef = {
    queryDef.transformAll(AutoNumberResolver)
  }

  /**
   * Rejects a query that reads from local and remote sources together, or from two or more
   * distinct remote sources. One remote source alone, or any number of local ones, passes.
   */
  def validateSources(queryDef: QueryDef): Either[QueryType, QueryDef] = {

    def sources(qd: QueryDef) = {
      val collected = qd.query.collect {
        case table: ResolvedTable =>
          table.entityType.entitySource
        // Association tables count under the source of their parent entity.
        case table: AssociationTable =>
          table.associationType.parent.entitySource
      }.toList
      Model.ModelEntitySource.distinct(collected: _*)
    }
    def isMixedSources(sources: Seq[Model.ModelEntitySource]): Boolean = {
      sources.partition(s => s.isRemote) match {
        case (remoteSources, localSources) => (localSources.nonEmpty && remoteSources.nonEmpty) || remoteSources.size > 1
      }
    }
    // Each level is judged on its own query only. A local main query whose object query is
    // entirely remote is not flagged here.
    def isMixed(qd: QueryDef): Boolean = {
      isMixedSources(sources(qd)) ||
        qd.objectQueries.exists(isMixed)
    }

    if(isMixed(queryDef)) {
      // A def, so the list is only built when the query is rejected.
      def sourceList = {
        Model.ModelEntitySource.distinct(
          sources(queryDef) ++
          queryDef.objectQueries.flatMap(sources): _*)
      }
      Left(QueryType.Mixed(sourceList))
    }
    else {
      Right(queryDef)
    }
  }

  def validateSupported(isSupported: (Select, QueryExpressionType.QueryExpressionType) => Boolean)(queryDef: QueryDef): Either[QueryType, QueryDef] = {
    // Any query expression that is not a plain Select counts as unsupported.
    def isSimpleExpression(qe: QueryExpr, queryExpressionType: QueryExpressionType.QueryExpressionType) = qe match {
      case select: Select => isSupported(select, queryExpressionType)
      case _ => false
    }

    def isQueryDefSupported(qd: QueryDef, queryExpressionType: QueryExpressionType.QueryExpressionType): Boolean = {
      // Aggregate and count queries are checked as AggregationQuery and nested object queries as
      // AssociationObjectQuery, so one unsupported part rejects the whole tree.
      isSimpleExpression(qd.query, queryExpressionType) &&
      qd.aggregateQueries.forall(isSimpleExpression(_, QueryExpressionType.AggregationQuery)) &&
      qd.countQuery.forall(isSimpleExpression(_, QueryExpressionType.AggregationQuery)) &&
      qd.associations.forall(a => {
        a.idQuery.forall(isSimpleExpression(_,QueryExpressionType.AssociationIdQuery)) &&
        a.objectQuery.forall(isQueryDefSupported(_, QueryExpressionType.AssociationObjectQuery))
      })
    }
    if(isQueryDefSupported(queryDef, QueryExpressionType.GenericQuery)) {
      Right(queryDef)
    }
    else {
      // Reported as a Complex result rather than thrown, so callers can take another route.
      Left(QueryType.Complex(Some(new AnalysisException("Unsupported queryDef: " + queryDef))))
    }
  }
}

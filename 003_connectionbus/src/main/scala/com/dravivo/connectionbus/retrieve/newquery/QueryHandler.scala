/*
 * Turns an OQL get request into a QueryDef, or into a QueryType saying why it cannot. Requests
 * that fetch associated objects are marked Complex at once. Others pass through a chain: convert
 * the legacy select, enrich it with the model, and build dependent queries from the retrieval
 * schema's columns and aggregate rows. The chain then checks simplicity, adds access-rule
 * constraints for the user's roles, and checks simplicity again. The ~> operator links the steps
 * on Either, stops at the first Left, and turns an UnsupportedOperationException into Complex.
 */
package com.dravivo.connectionbus.retrieve.newquery

import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.datastorage.dependentqueries.QueryDef
import com.dravivo.basis.connectionbus.requests.AggregateFunction
import com.dravivo.connectionbus.QueryParser
import com.dravivo.connectionbus.retrieve.newquery.QueryType.{Complex, Denied}
import com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery.SelectQueryConverter
import com.dravivo.connectionbus.retrieve.requests.InternalOqlGetRequest
import com.dravivo.datastorage.QueryBuilder.{AggregateRow, Column}
import com.dravivo.datastorage.accessrules.AccessRules
import com.dravivo.datastorage.dependentqueries.DependentQueriesGenerator
import com.dravivo.datastorage.model.Model.ModelAccessRule
import com.dravivo.datastorage.oqltreemodelenricher.OQLTreeModelEnricher
import com.dravivo.datastorage.query.expressions.Predicate
import com.dravivo.datastorage.query.plans.logical.{QueryExpr, Select, Where}

import scala.language.implicitConversions

object QueryHandler {

  implicit class RetrievalSchemaExtension(retrievalSchema: InternalRetrievalSchema) {

    import scala.collection.JavaConverters._

    /**
     * Plain columns for the primitive names come first, followed by one AssociationColumn per
     * association schema; each of these is built by recursing into that association's own
     * retrieval schema.
     */
    def columns: List[Column] = {
      import com.dravivo.datastorage.QueryBuilder._

      val entityColumns = stringsToColumn(retrievalSchema.getMetaPrimitiveNames.asScala.toList)
      val associationColumns = retrievalSchema.getMetaAssociationSchemas.asScala.toList map { a =>
        val associationName = a.getMetaAssociationName
        val nestedRetrievalSchema = a.getRetrievalSchema
        new AssociationColumn(associationName, nestedRetrievalSchema.columns)
      }

      entityColumns ::: associationColumns
    }

    /**
     * Gives one row per aggregate row definition, aligned position by position with the primitive
     * names. A name missing from the definition's map yields None, so names [a, b] with definition
     * {b -> SUM} give [None, Some(Sum)].
     */
    def aggregateRows: List[AggregateRow] = {
      import com.dravivo.datastorage.QueryBuilder.Aggregate

      def toAggregate(oldAggr: AggregateFunction): Aggregate = oldAggr match {
        case AggregateFunction.AVG => Aggregate.Average
        case AggregateFunction.COUNT => Aggregate.Count
        case AggregateFunction.MAX => Aggregate.Max
        case AggregateFunction.MIN => Aggregate.Min
        case AggregateFunction.SUM => Aggregate.Sum
      }

      retrievalSchema.getAggregateRowDefinitions.asScala.toList map { a =>
        val aggregateMap = a.asScala
        retrievalSchema.getMetaPrimitiveNames.asScala.toList map { columnName =>
          aggregateMap.get(columnName) map toAggregate
        }
      }
    }
  }

}

class QueryHandler(queryModelEnricher: OQLTreeModelEnricher,
                   dependentQueriesGenerator: DependentQueriesGenerator,
                   accessRulesHandler: AccessRules,
                   queryParser: QueryParser,
                   isSimple: Select => Boolean = SimpleQueryAnalyzer.isSimple) {

  import TransformationSteps._
  import QueryTransformationDSL._

  def handle(getRequest: InternalOqlGetRequest, queryConverter: SelectQueryConverter, userRolesOption: Option[Set[String]]): Either[QueryType, QueryDef] = {
    def shouldRetrieveAssociatedObjects: Boolean =
      // Option guards against a null retrieval schema, which counts as not requesting
      // associations; a depth above zero or any association schema makes the request Complex.
      Option(getRequest.getRetrievalSchema).exists {
        a => a.getAssociationDepth > 0 || (!a.getMetaAssociationSchemas.isEmpty)
      }

    if (shouldRetrieveAssociatedObjects) {
      Left(Complex)
    } else {
      val maybeSchema = Option(getRequest.getRetrievalSchema)

      // Simplicity is checked before constraints, so an unsupported query returns Complex without
      // consulting access rules. It is checked again after, because addConstraints may return a
      // changed QueryDef.
      inject(getRequest.getQuery) ~>
        toNQL(queryConverter) ~>
        withModel(queryModelEnricher) ~>
        withDependentQueries(dependentQueriesGenerator, maybeSchema) ~>
        validateSupported(isSimple) ~>
        withConstraints(accessRulesHandler, toConstraintAsExprMethod(queryConverter), userRolesOption) ~>
        validateSupported(isSimple)

    }
  }

  /**
   * Builds the callback that access rules use to turn a rule into a predicate. A rule without
   * constraint text yields None, as does a parsed query that has no Where node.
   */
  private[newquery] def toConstraintAsExprMethod(queryConverter: SelectQueryConverter): (ModelAccessRule) => Option[Predicate] = {
    // Parses the constraint as an XPath on the entity and takes the condition of its where clause
    def toExprWithAlias(entityName: String, constraintText: String): Option[Predicate] = {
      // The constraint text is appended directly after the entity name, so a text like [x = 1] on
      // entity E becomes //E[x = 1].
      val xPath = s"//$entityName$constraintText"
      val selectQuery = queryParser.parseXPathQuery(xPath, Set(), true)
      val select = queryConverter.convert(selectQuery)
      val selectWithModel = queryModelEnricher.enrichWithModel(select)
      val whereOption = selectWithModel.collectFirst { case w: Where => w }
      whereOption.map(w => w.condition)
    }

    accessRule => {
      val s = accessRule.parent.name
      accessRule.constraintText flatMap {
        toExprWithAlias(s, _)
      }
    }
  }

}

/**
 * Reasons a request does not become a QueryDef: Denied when access rules reject it, Complex when
 * it falls outside the simple path.
 */
sealed abstract class QueryType

object QueryType {
  case object Denied extends QueryType

  case object Complex extends QueryType

}

object TransformationSteps {

  import QueryHandler.RetrievalSchemaExtension

  def toNQL(queryConverter: SelectQueryConverter)(selectQuery: SelectQuery): Select = queryConverter.convert(selectQuery)

  def withModel(queryModelEnricher: OQLTreeModelEnricher)(select: Select): Select = queryModelEnricher.enrichWithModel(select)

  def withDependentQueries(dependentQueriesGenerator: DependentQueriesGenerator, maybeSchema: Option[InternalRetrievalSchema])(select: Select): QueryDef = {
    val columns = maybeSchema.map(_.columns).getOrElse(Nil)
    val aggregateRows = maybeSchema.map(_.aggregateRows).getOrElse(Nil)
    dependentQueriesGenerator.dependentQueries(select, columns, aggregateRows)
  }

  def withConstraints(accessRulesHandler: AccessRules, toConstraintAsExprMethod: (ModelAccessRule) => Option[Predicate], userRolesOption: Option[Set[String]])(queryDef: QueryDef): Either[QueryType, QueryDef] = {
    // With no role set at all, access rules are skipped and the query passes unchanged. With a
    // role set, even an empty one, addConstraints decides, and a None result means Denied.
    userRolesOption map {
      userRoles =>
        val addConstraintsResult = accessRulesHandler.addConstraints(queryDef, userRoles, toConstraintAsExprMethod)
        (addConstraintsResult map Right.apply).getOrElse(Left(Denied))
    } getOrElse Right(queryDef)
  }

  def validateSupported(isSimple: Select => Boolean)(queryDef: QueryDef): Either[QueryType, QueryDef] = {
    def isSimpleExpression(qe: QueryExpr): Boolean = qe match {
      case select: Select => isSimple(select)
      case _ => false // only plain selects can be simple
    }

    // The main query, every aggregate query, and every dependency, checked recursively, must each
    // be a Select accepted by isSimple. Empty aggregate or dependency lists pass, because forall
    // is true on empty.
    def isSupported(qd: QueryDef): Boolean = {
      isSimpleExpression(qd.query) &&
        qd.aggregateQueries.forall(qe => isSimpleExpression(qe)) &&
        qd.dependencies.forall(dependency => isSupported(dependency))
    }

    if (isSupported(queryDef)) Right(queryDef) else Left(Complex)
  }
}

object QueryTransformationDSL {

  implicit class EitherComplexOrQueryMapper[A](either: Either[QueryType, A]) {
    // A step that cannot handle the query marks it as complex
    def ~>[B](f: A => Either[QueryType, B]): Either[QueryType, B] = {
      // Only UnsupportedOperationException is mapped to Complex; any other exception thrown by a
      // step propagates to the caller of handle.
      try {
        either flatMap f
      } catch {
        case e: UnsupportedOperationException => Left(Complex)
      }
    }
  }

  /**
   * Lifts the starting value into Right, so that the first ~> in the chain has an Either to work
   * on.
   */
  implicit def inject[A](a: A): Either[QueryType, A] = Right(a)

}

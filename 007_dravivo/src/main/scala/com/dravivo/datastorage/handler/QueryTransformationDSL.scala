/*
 * Provides a small chaining DSL in which each step returns Either[QueryType, A], with a Left
 * short-circuiting the rest of the chain. Plain values and plain functions are lifted into Right
 * so they can be chained with ~>. Certain exceptions thrown by a step are turned into results.
 * QueryDefExtension applies one Transformer to every Select held by a QueryDef, including the ones
 * in nested association object queries.
 */
package com.dravivo.datastorage.handler

import com.dravivo.datastorage.handler.steps.Transformer
import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.datastorage.query.resolved.ResolvedTable

import scala.language.implicitConversions

object QueryTransformationDSL {

  implicit def inject[A](a: A): Either[QueryType, A] = Right(a)
  implicit def liftMe[A, B](f: A => B): A => Either[QueryType, B] = f andThen (Right(_))

  implicit class EitherComplexOrQueryMapper[A](either: Either[QueryType, A]) {
    /**
     * f only runs on a Right, and a Left passes through unchanged. An AnalysisException from f is
     * rethrown as QueryHandlingException. UnsupportedOperationException or NotImplementedError
     * from f becomes Left(Complex) carrying that exception.
     */
    def ~>[B](f: A => Either[QueryType, B]): Either[QueryType, B] = {
      try
        either.flatMap(f)
      catch {
        case ex: AnalysisException =>
          throw new QueryHandlingException(ex.getMessage,ex)
        case ex @ (_: UnsupportedOperationException | _: NotImplementedError) =>
          Left(QueryType.Complex(Some(ex)))
      }
    }
  }

  implicit class QueryDefExtension(qd: QueryDef) extends QueryDef(qd.query,
                                                                  qd.aggregateQueries,
                                                                  qd.associations,
                                                                  qd.countQuery,
                                                                  qd.schema) {

    /**
     * Recurses through each association's objectQuery, so object queries at every nesting depth
     * receive the same transformer and the same localOnly flag.
     */
    private def transform(t: Transformer, localOnly: Boolean)(q: QueryDef): QueryDef = {
      // A query counts as remote when all the entities it reads come from remote sources
      def isRemote(select: Select): Boolean = {
        val entities = select.collect {
          case rt: ResolvedTable => rt.entityType
        }
        // A Select with no ResolvedTable counts as not remote, so it is transformed even when
        // localOnly is set.
        entities.nonEmpty && entities.forall(_.entitySource.isRemote)
      }

      def maybeTransform(select: Select): Select = {
        // With localOnly = true, a select reading only remote entities is returned untouched.
        if (!localOnly || !isRemote(select))
          t.transform(select)
        else select
      }

      val query = maybeTransform(q.query)
      val countQuery = q.countQuery.map(maybeTransform)
      val aggregateQueries = q.aggregateQueries.map(maybeTransform)
      val associations = q.associations.map(a => a.copy(
        idQuery = a.idQuery.map(maybeTransform),
        objectQuery = a.objectQuery.map(transform(t, localOnly))))

      q.copy(
        query = query,
        aggregateQueries = aggregateQueries,
        associations = associations,
        countQuery = countQuery)
    }

    def transformAll(t: Transformer, localOnly: Boolean = false): QueryDef = transform(t, localOnly)(qd)
  }
}

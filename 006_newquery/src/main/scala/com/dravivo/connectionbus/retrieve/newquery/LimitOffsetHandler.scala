/*
 * Rewrites a logical query tree so an entity schema's limit and offset appear as Fetch and Offset
 * clauses. applyLimitOffset first records Fetch nodes held by an Offset, then rewrites bottom-up,
 * building clauses with the private helpers and warning wherever a query clause overrides a schema
 * value.
 */
package com.dravivo.connectionbus.retrieve.newquery

import com.dravivo.datastorage.query.expressions.Literal
import com.dravivo.datastorage.query.plans.logical._
import com.dravivo.logging.ILogNode

import com.dravivo.datastorage.dependentqueries.QuerySchema._

object LimitOffsetHandler {

  // Attaches the schema's limit and offset at the innermost clause; existing Offset/Fetch clauses take precedence.
  def applyLimitOffset(queryExpr: QueryExpr, schema: EntityQuerySchema)(implicit logger: ILogNode): QueryExpr = {
    // The first pass keeps no result; it only records Fetch instances inside an Offset, so the
    // Fetch case can skip them.
    val offsetFetches = scala.collection.mutable.ArrayBuffer.empty[Fetch]
    queryExpr.transformUp { case o @ Offset(_, Some(f: Fetch)) => offsetFetches += f; o }
    queryExpr.transformUp {
    // Clauses with an empty child are innermost and receive the schema clauses, or stay None when
    // the schema has neither value.
    case q @ Select(_, None, _) => q.copy(child = createLimitOffset(schema))
    case q @ From(_, None) => q.copy(child = createLimitOffset(schema))
    case q @ Where(_, None) => q.copy(child = createLimitOffset(schema))
    case q @ GroupBy(_, None) => q.copy(child = createLimitOffset(schema))
    case q @ Having(_, None) => q.copy(child = createLimitOffset(schema))
    case q @ OrderBy(_, None) => q.copy(child = createLimitOffset(schema))
    case q @ Offset(_, Some(_: Fetch)) =>
      createLimitOffset(schema).foreach { x =>
        logger.warn(s"Query expression contains a Offset and Fetch construct, ignoring the offset and/or limit of the schema. Query: $queryExpr")
      }
      q
    // The query's offset is kept, and the schema limit becomes its child.
    case q @ Offset(_, None) =>
      createOffset(schema, None).foreach { x =>
        logger.warn(s"Query expression contains an Offset construct, ignoring the offset of the schema. Query: $queryExpr") }
      q.copy(child = createLimit(schema))
    // Identity (eq) excludes only the recorded instances, so an equal Fetch elsewhere is still
    // handled.
    case q @ Fetch(_) if !offsetFetches.exists(_ eq q) =>
      createLimit(schema).foreach { x =>
        logger.warn(s"Query expression contains a Fetch construct, ignoring the limit of the schema. Query: $queryExpr")
      }
      // A query Fetch outside an Offset overrides the schema limit, but the schema offset still wraps it: schema
      // offset 10 with Fetch(20) gives Offset(10, Fetch(20)).
      createOffset(schema, Some(q.copy())).getOrElse(q)
  }.asInstanceOf[QueryExpr]
  }

  private def createLimitOffset(schema: EntityQuerySchema): Option[QueryExpr] =
    createOffset(schema, createLimit(schema))

  private def createLimit(schema: EntityQuerySchema): Option[Fetch] =
    schema.limit.map(l => Fetch(Literal(l)))

  /**
   * Offset 10 with Fetch(5) gives Offset(10, Some(Fetch(5))); no offset returns the fetch alone;
   * neither gives None.
   */
  private def createOffset(schema: EntityQuerySchema, fetch: Option[Fetch]): Option[QueryExpr] =
    schema.offset.map(o => Offset(Literal(o), fetch)).orElse(fetch)

}

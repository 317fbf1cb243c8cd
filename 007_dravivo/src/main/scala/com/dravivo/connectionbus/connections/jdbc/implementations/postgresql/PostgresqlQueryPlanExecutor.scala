/*
 * Produces PostgreSQL query plans as JSON text for logging. queryPlan wraps the rendered query in
 * EXPLAIN, binds its parameters and passes the statement to execute. execute runs it only when
 * trace or debug logging is on: trace returns the whole plan, debug only the root node's costs,
 * otherwise an empty string.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.QueryPlanExecutor
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown
import com.dravivo.logging.ILogNode
import org.json.{JSONArray, JSONException, JSONObject, JSONTokener}

import java.sql.{Connection, PreparedStatement, ResultSet}
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Using}

object PostgresqlQueryPlanExecutor extends QueryPlanExecutor {
  def queryPlan(con: Connection, query: QueryStringBuilder, logNode: ILogNode): String = {
    val queryString = query.toString
    // ANALYZE makes PostgreSQL actually run the statement, which for nextval would advance the
    // sequence.
    val sqlPlanQuery = if (queryString.startsWith("SELECT nextval(")) {
      // Queries that use a sequence only get the estimated query plan, without ANALYZE.
      s"EXPLAIN (FORMAT JSON) $queryString"
    } else {
      s"EXPLAIN (ANALYZE, FORMAT JSON) $queryString"
    }
    Using(con.prepareStatement(sqlPlanQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
      pstmt => {
        val parameterValues = query.getParameterValues.asScala
        // JDBC parameter indexes start at 1, so list position 0 binds placeholder 1.
        parameterValues.zipWithIndex.foreach({ case (value: ValueUnknown, i: Int) =>
          // bind the query parameters
          pstmt.setObject(i + 1, value.getParameterValue)
        })
        execute(pstmt, logNode)
      }
    } match {
      case Success(a) => a
      // Any error, including a ConnectionBusRuntimeException from subQueryPlan, is wrapped here
      // after Using has closed the statement.
      case Failure(t) => throw new RuntimeException("Error while explaining Query Plan for PostgreSQL database.", t)
    }
  }

  override def execute(pstmt: PreparedStatement, logNode: ILogNode): String = {
    // Being lazy, the EXPLAIN runs only if a branch below reads it.
    lazy val fullQueryPlan = Using.resource(pstmt.executeQuery())(toPlan)
    if (logNode.isTraceEnabled) {
      fullQueryPlan // full query plan
    } else if (logNode.isDebugEnabled) {
      subQueryPlan(fullQueryPlan) // partial query plan without "Plans" field
    } else {
      ""
    }
  }

  private def subQueryPlan(queryPlan: String): String = {
    try {
      // The JSON plan is an array whose first element holds the root node under "Plan"; nested
      // plans are ignored.
      val queryPlanJson = new JSONArray(new JSONTokener(queryPlan)).getJSONObject(0).getJSONObject("Plan")
      val queryPlanScala = SubPlan(
        PlanCosts(
          queryPlanJson.getDouble("Startup Cost"),
          queryPlanJson.getDouble("Total Cost")
        ))
      // Startup Cost 1.5 and Total Cost 35.5 give a "Sub Plan" object holding just those two
      // numbers.
      val result = new JSONObject()
        .put("Sub Plan",
          new JSONObject()
            .put("Startup Cost", queryPlanScala.`Sub Plan`.`Startup Cost`)
            .put("Total Cost", queryPlanScala.`Sub Plan`.`Total Cost`))
        .toString
      result
    } catch {
      case je: JSONException => throw new ConnectionBusRuntimeException("Error while explaining Query Plan for PostgreSQL database.", je)
    }
  }
}

/**
 * Backquoted names mirror the JSON keys EXPLAIN emits.
 */
case class PlanCosts(`Startup Cost`: Double, `Total Cost`: Double)

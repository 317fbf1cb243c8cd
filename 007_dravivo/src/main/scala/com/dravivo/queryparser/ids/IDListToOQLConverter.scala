/*
 * Builds a select-all query over one entity, restricted to the given ids, and returns it with a
 * parameter map holding the id values. One id gives an equality on the ID attribute bound under
 * "id". Several ids give an In predicate bound under "ids".
 */
package com.dravivo.queryparser.ids

import com.dravivo.logging.ILogNode
import com.dravivo.connectionbus.ConnectionBusConstants
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.retrieve.parameters.ParameterMap
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._
import scala.jdk.CollectionConverters._

object IDListToOQLConverter {
  val SingleIdParamName = "id"
  val MultipleIdsParamName = "ids"

  /* Converts a list of ids to a select*/
  def convert(logger: ILogNode, entityName: String, ids: List[Long]): Tuple2[Select, ParameterMap]= {
    val parameterMap: ParameterMap = new ParameterMap
      
    val condition = 
      ids match {
        // An empty list throws instead of producing a query with no condition.
        case Nil => throw new ConnectionBusRuntimeException("No identifiers given. Select query cannot be created.")
        // Only a one-element list, such as List(7L), takes the equality path; two or more ids fall
        // to the In case.
        case ::(head, Nil) => generateSingleIdPredicate(head, parameterMap)
        case list => generateMultipleIdsPredicate(list, parameterMap)
      }

    val query = Select(Seq(Star()))
      .from(Seq(Table(entityName)))
      .where(condition)

    // The check skips building the interpolated message when tracing is off.
    if(logger.isTraceEnabled) logger.trace(s"Parsed ids '$ids' to '$query'")
    Tuple2(query,parameterMap)
  }

  private def generateSingleIdPredicate(id: Long, parameterMap: ParameterMap): Predicate = {
    val unp = UnresolvedNamedParameter(SingleIdParamName)
    parameterMap.put(unp.name, id)
    EqualTo(Attr(ConnectionBusConstants.ID), unp)
  }
  
  private def generateMultipleIdsPredicate(ids: List[Long], parameterMap: ParameterMap): Predicate = {
    val unp = UnresolvedNamedParameter(MultipleIdsParamName)
    // Each id is boxed, so List(3L, 5L) is stored as a Java list of two boxed Longs.
    parameterMap.putCollection(unp.name, ids.map(id => Long.box(id): Object).asJava)
    // The In list holds one parameter that stands for the whole collection, not one parameter per
    // id.
    In(Attr(ConnectionBusConstants.ID), List(unp))
  }
}

package com.dravivo.datastorage.xpath

import com.dravivo.basis.connectionbus.requests.AggregateFunction

/** XPath path to use for querying the datastore.
  *
  * @param aggregateFunction Optional aggregate function to pass to the database.
  * @param pathExpr Path to query.
  */
final case class MxPathQuery(
    aggregateFunction: Option[AggregateFunction],
    pathExpr: PathExpr
) {
  /**
   * With Some(func) the path is wrapped as func(//path), using func's own toString. With None the
   * result is just //path.
   */
  override def toString: String = {
    aggregateFunction
      .foldRight(f"//$pathExpr")((func, arg) => f"$func($arg)")
  }
}

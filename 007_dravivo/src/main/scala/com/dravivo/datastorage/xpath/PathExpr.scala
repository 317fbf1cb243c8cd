package com.dravivo.datastorage.xpath

import scala.jdk.CollectionConverters._

/** An XPath expression. Contains identifier, expressions and optionally a subpath. Because the
  * subpath is a PathExpr as well, this type can contain paths of arbitrary length.
  *
  * @param identifier Identifier for the path. For instance "System.User".
  * @param expressions Expressions on the context item. For instance [System.User_Role/System.UserRole/Name = 'Admin'].
  * @param subpath The rest of the xpath query, or None if there is none.
  */
final case class PathExpr(
    identifier: String,
    expressions: List[Expr] = Nil,
    subpath: Option[PathExpr] = None
) extends Expr {

  /** Create a copy of this PathExpr with subpath as the new subpath.
    *
    * @param newSubpath The new subpath.
    * @return New PathExpr.
    */
  def withSubpath(newSubpath: PathExpr): PathExpr = {
    // This replaces any existing subpath instead of appending to the end of the chain.
    this.copy(subpath = Some(newSubpath))
  }

  /** Return the expressions as a Java list.
    *
    * @return list of expressions.
    */
  def getExpressions: java.util.List[Expr] = {
    this.expressions.asJava
  }

  /** True if any of the contained expressions is a MathExpr.
    *
    * @return boolean
    */
  override def containsMathExpr: Boolean = expressions.exists(e => e.containsMathExpr)

  override def toString: String = {
    // Each expression gets its own brackets, so two expressions print as [a][b].
    val expressionString = expressions.map(e => f"[$e]").mkString
    // The subpath recurses, so the whole chain prints, e.g. System.User[(Name =
    // 'Admin')]/System.UserRole.
    val subpathString = subpath.fold("")(p => "/" + p.toString)
    identifier + expressionString + subpathString
  }
}

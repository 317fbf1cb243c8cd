/*
 * Builds PathExpr values (a name, a list of expressions and an optional subpath) for model
 * entities, attributes and associations, and chains them into one nested path. Chaining walks down
 * the subpath links of the outer expression and hangs the next expression off the deepest one.
 * foldPathExp applies this left to right over a sequence, and merge applies it with its two
 * arguments swapped.
 */
package com.dravivo.integration.rest.odata.uriparser

import com.dravivo.datastorage.xpath.{Expr, PathExpr}
import com.dravivo.integration.model.webservices.{ModelDataAssociation, ModelDataAttribute, ModelDataEntityBase}
import com.dravivo.util.paths._

object XPathUtils {

  def empty:PathExpr = PathExpr("", List(), None)

  def nullExp: PathExpr = PathExpr("NULL", List(), None)

  def idAttribute: PathExpr = PathExpr("ID", List(), None)

  def association(modelDataAssociation: ModelDataAssociation, exp: List[Expr] = List(), subpath: Option[PathExpr] = None):PathExpr = PathExpr(modelDataAssociation.getAssociation, exp, subpath)

  def attribute(attribute: ModelDataAttribute, exp: List[Expr] = List(), subpath: Option[PathExpr] = None): PathExpr = PathExpr(Paths.getAttributeName(attribute.getAttribute), exp, subpath)

  def entity(entity: ModelDataEntityBase, exp: List[Expr] = List(), subpath: Option[PathExpr] = None): PathExpr = PathExpr(entity.getEntity, exp, subpath)

  def entityFromString(entity: String, exp: List[Expr] = List(), subpath: Option[PathExpr] = None): PathExpr = PathExpr(entity, exp, subpath)

  /**
   * Folding Vector(a, b, c) gives a, with subpath b, whose own subpath is c; an empty vector gives
   * None and a single element comes back unchanged.
   */
  def foldPathExp(pathExprs: Vector[PathExpr]): Option[PathExpr] = {
    pathExprs.reduceLeftOption{
      (pathExpr:PathExpr, element:PathExpr) => findLast(pathExpr, element)
    }
  }

  /**
   * Argument order is reversed here: inTo becomes the outer path and source is attached at its
   * end.
   */
  def merge(source: PathExpr, inTo: PathExpr): PathExpr = {
    findLast(inTo, source)
  }

  def merge(source: PathExpr, inTo: Option[PathExpr]): PathExpr = {
    inTo match {
      case Some(value) => merge(source, value)
      // With no target path, source is returned as it is.
      case None => source
    }
  }

  // Attaches element as the subpath of the deepest expression in pathExpr's subpath chain
  def findLast(pathExpr: PathExpr, element: PathExpr): PathExpr = {
    pathExpr.subpath match {
      // Each level is rebuilt with copy on the way back up, so recursion depth equals the length
      // of the chain.
      case Some(elem) => pathExpr.copy(subpath = Some(findLast(elem,element)))
      // Any subpath already on element is kept, so a whole chain can be appended at once.
      case _ => pathExpr.copy(subpath = Some(element))
    }
  }
}

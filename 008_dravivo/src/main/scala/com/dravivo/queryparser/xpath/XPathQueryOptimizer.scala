/*
 * Rewrites an XPath-style query by folding filter conditions that walk the same association to one
 * target entity into a single shared subpath. optimize splits top-level "and" conditions, then
 * optimizeCommonSubpath looks for a pair that merge and canMerge accept. A merged pair becomes one
 * path with both conditions on its subpath. optimize repeats this until no pair merges.
 */
package com.dravivo.queryparser.xpath

import com.dravivo.datastorage.model.Association
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.xpath.BinaryExpr
import com.dravivo.datastorage.xpath.Expr
import com.dravivo.datastorage.xpath.LiteralExpr
import com.dravivo.datastorage.xpath.MxPathQuery
import com.dravivo.datastorage.xpath.PathExpr

class XPathQueryOptimizer(model: Model) {

  def optimize(query: MxPathQuery): MxPathQuery = {
    // Splits top-level "and" expressions into separate constraints
    def extractExpr(expr: Expr): List[Expr] = {
      expr match {
        case BinaryExpr("and", lhs, rhs) => extractExpr(lhs) ++ extractExpr(rhs)
        case _ => List(expr)
      }
    }

    val newExpressions = query.pathExpr.expressions.flatMap(extractExpr(_))
    val newPathExpr = query.pathExpr.copy(expressions=newExpressions)
    // Each successful merge removes one expression, so the recursion ends. When nothing merges,
    // the original query is returned rather than the split one.
    optimizeCommonSubpath(newPathExpr).fold(query) {
        expr => optimize(MxPathQuery(query.aggregateFunction, expr))
    }
  }

  private def optimizeCommonSubpath(pathExpr: PathExpr): Option[PathExpr] = {
    // Because the list is lazy, the for-comprehension below stops after the first pair that
    // merges. Only that single merge is built per pass.
    val expressions = pathExpr.expressions.to(LazyList)

    def createMergedPathExpr(merged: PathExpr, expr1: Expr, expr2: Expr) = {
      val optimizedSubpath = merged.subpath.flatMap(optimizeCommonSubpath(_))
      val withOptimizedSubpath = optimizedSubpath.foldLeft(merged){
        case (merged, sub) => merged.withSubpath(sub)
      }
      // Pairs are matched by reference (eq), so equal but distinct expressions are kept. The
      // merged path takes expr1's position and expr2 is dropped.
      val newExpressions = pathExpr.expressions.map {
        e => if (e eq expr1) withOptimizedSubpath else e
      }.filterNot(_ eq expr2)
      PathExpr(pathExpr.identifier, newExpressions, pathExpr.subpath)
    }

    val mergedExpressions = for {
      expr1 <- expressions
      expr2 <- expressions.withFilter(_ ne expr1) // never pair an expression with itself
      merged <- merge(expr1, expr2)
    } yield createMergedPathExpr(merged, expr1, expr2)

    mergedExpressions.headOption
  }

  /**
   * A comparison against a literal is reduced to its left-hand path before matching. None results
   * unless both sides are paths that canMerge accepts.
   */
  private def merge(expr1: Expr, expr2: Expr): Option[PathExpr] = {

    // Example: a/B[x] and a/B/c = 5 merge into a/B[x, c = 5]. The operator and literal are
    // reattached to the remaining tail c.
    def doMerge(pathExpr1: PathExpr, pathExpr2: PathExpr, expr1: Expr, expr2: Expr): PathExpr = {

      def stripPath(expr: Expr, subSubpath: PathExpr): Expr = expr match {
        case BinaryExpr(operator, _, rhs: LiteralExpr) => BinaryExpr(operator, subSubpath, rhs)
        case _ => subSubpath
      }

      def subpathExpressions(expr: Expr, pathExpr: PathExpr) = {
        // The .get relies on canMerge having confirmed that both paths have a subpath.
        val subpath = pathExpr.subpath.get
        val stripped = subpath.subpath.map(stripPath(expr, _))
        stripped.foldLeft(subpath.expressions)(_ :+ _)
      }

      val expressions = subpathExpressions(expr1, pathExpr1) ++ subpathExpressions(expr2, pathExpr2)
      val newSubpathExpr = pathExpr1.subpath.map(sp => PathExpr(sp.identifier, expressions, None))
      PathExpr(pathExpr1.identifier, List(), newSubpathExpr)
    }

    def exprToMerge(expr: Expr) = expr match {
      case BinaryExpr(_, lhs, _: LiteralExpr) => lhs
      case _ => expr
    }

    (exprToMerge(expr1), exprToMerge(expr2)) match {
      case (e1: PathExpr, e2: PathExpr) if canMerge(e1, e2) =>
        Some(doMerge(e1, e2, expr1, expr2))
      case _ => None
    }
  }

  private def canMerge(pathExpr1: PathExpr, pathExpr2: PathExpr): Boolean = {

    // Only paths without their own predicates qualify, so predicates are never lost by rebuilding
    // the outer path with an empty list.
    def isMergeable(expr: PathExpr) = expr.expressions.isEmpty

    def haveSameSubpathIndentifier(pathExpr1: PathExpr, pathExpr2: PathExpr): Boolean = {
      val result = for {
        sub1 <- pathExpr1.subpath
        sub2 <- pathExpr2.subpath
      } yield sub1.identifier == sub2.identifier

      result.getOrElse(false)
    }

    def haveSameIdentifiers(pathExpr1: PathExpr, pathExpr2: PathExpr): Boolean = {
      pathExpr1.identifier == pathExpr2.identifier && haveSameSubpathIndentifier(pathExpr1, pathExpr2)
    }

    def associationEndsInOne(associationName: String, referenceTo: String) = {
      val entityType = model.entityTypesByName.get(referenceTo)
      val association = entityType.flatMap(_.associationTypesByName.get(associationName))

      association.exists(_.pointsToOneParent)
    }

    isMergeable(pathExpr1) && isMergeable(pathExpr2) &&
      haveSameIdentifiers(pathExpr1, pathExpr2) &&
      associationEndsInOne(pathExpr1.identifier, pathExpr2.subpath.get.identifier)
  }

  implicit class AssociationTypeInfo(associationType: Model.ModelAssociationType) {
    /**
     * OneToOne always qualifies. OneToMany qualifies only when its left side is the parent entity.
     * Any other cardinality, or an unknown association, blocks merging.
     */
    def pointsToOneParent = associationType.definedCardinality match {
        case _: Association.OneToOne => true
        case _: Association.OneToMany => associationType.definedLeft.id == associationType.parent.id
        case _ => false
      }
  }

}

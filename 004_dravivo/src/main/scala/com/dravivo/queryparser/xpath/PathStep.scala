/*
 * Models a navigation path as a chain of PathExpr nodes that alternate table and member: a table's
 * subpath is a member, and that member's subpath is the next table. PathStep wraps the head table
 * and finds steps, predicates and reversal marks by walking this chain; a member counts as
 * reversed when a reversed() call sits among its expressions. Its transforms rebuild the chain as
 * new copies: dropping the last member, folding a multi-step path into one step whose predicate
 * holds the reversed prefix, and cutting the path after each table with predicates. ExprStep
 * inspects predicate expressions recursively for these checks.
 */
package com.dravivo.queryparser.xpath

import com.dravivo.datastorage.oqltree.OqlWriter
import com.dravivo.datastorage.query.plans.Table
import com.dravivo.datastorage.xpath._

import scala.language.postfixOps

object PathStep {

  /**
   * Marker put in a member's expressions; isReversed finds it by equality, so its name and empty
   * argument list must match exactly.
   */
  private val reversedCall: Expr = FunctionCallExpr("reversed", List())

  def apply(table: Table, pathExpr: PathExpr) = {
    new PathStep(PathExpr(table.aliasOrName, List(), Some(pathExpr)))
  }

  def apply(tableExpr: PathExpr, memberExpr: PathExpr) = {
    new PathStep(tableExpr.copy(subpath = Some(memberExpr)))
  }

}

case class PathStep(pathExpr: PathExpr) extends OqlWriter {

  def tableName = pathExpr.identifier

  def predicates = pathExpr.expressions

  def hasPredicates = predicates.nonEmpty

  def hasPredicatesInPath: Boolean = hasPredicates || nextStep.exists(_.hasPredicates)

  /**
   * Counts a predicate as long when it reaches past a single undotted member, in this step or any
   * later one.
   */
  def hasLongPathPredicates: Boolean = predicates.exists(ExprStep(_) hasLongPathPredicates) || nextStep.exists(_ hasLongPathPredicates)

  /**
   * Holds when there are no predicates, because forall on an empty list is true.
   */
  def hasOnlyNotPredicate: Boolean = predicates.forall(ExprStep(_) hasOnlyNotPredicate)

  def memberName: Option[String] = {
    if (isReversed)
      subpathName.map("@" + _)
    else
      subpathName
  }

  private def subpathName = pathExpr.subpath.map(_.identifier).map {
    // Any other casing of the id member is written as ID
    case "Id" | "iD" | "id" => "ID"
    case identifier => identifier
  }

  def isReversed: Boolean = pathExpr.subpath.exists(isReversed(_))

  private def isReversed(pathExpr: PathExpr): Boolean = pathExpr.expressions.contains(PathStep.reversedCall)

  /**
   * Skips over the member, so for A/m/B the next step starts at B.
   */
  def nextStep: Option[PathStep] = pathExpr.subpath.flatMap(_.subpath).map(PathStep(_))

  def hasNextStep = nextStep.isDefined

  def lastStep: PathStep = nextStep.fold(this)(_.lastStep)

  def replaceTableName(table: Table) = {
    PathStep(pathExpr.copy(identifier = table.aliasOrName))
  }

  /**
   * Drops only the final member: A/m1/B/m2 becomes A/m1/B, and A/m becomes plain A.
   */
  def withoutLastMember: PathStep =
    PathStep(
      pathExpr.copy(
        subpath = for {
          memberExpr <- pathExpr.subpath
          nextTableExpr <- memberExpr.subpath
        } yield memberExpr.copy(subpath = Some(PathStep(nextTableExpr).withoutLastMember.pathExpr))))

  def transformToSingleStepWithPredicates(): PathStep = {
    // Rebuilds the path backwards, marking each association that gets turned around as reversed
    def reverse(pathExpr: PathExpr, subpath: Option[PathExpr] = None): PathExpr = {
      val newPath = pathExpr.copy(subpath = subpath)
      pathExpr.subpath.foldRight(newPath)(reverseAssociation)
    }

    def reverseAssociation(pathExpr: PathExpr, subpath: PathExpr): PathExpr = {
      // Toggles the mark, so an association that was already reversed turns forward again.
      val expressions = if (isReversed(pathExpr)) Nil else List(PathStep.reversedCall)
      val newPath = pathExpr.copy(expressions = expressions, subpath = Some(subpath))
      // The member's table becomes the new head, and the chain built so far hangs under it.
      reverse(pathExpr.subpath.get, Some(newPath))
    }

    // For A/m1/B/m2 this gives B with predicate @m1/A ahead of B's own predicates, keeping m2 as
    // the member; a single step comes back unchanged.
    nextStep.map { _ =>
      val lastStepMemberOption = lastStep.pathExpr.subpath
      val reversed = reverse(withoutLastMember.pathExpr)
      val lastRemainingStep = reversed.subpath.get
      PathStep(reversed.copy(expressions = lastRemainingStep :: reversed.expressions, subpath = lastStepMemberOption))
    }.getOrElse(this)
  }

  /**
   * For A/m/B[p]/n/C the result is A/m/B[p] followed by B/n/C.
   */
  def splitOnPredicates: List[PathStep] = {
    def toPathExprs(step: PathStep): List[PathExpr] = step.pathExpr :: step.pathExpr.subpath.toList
    // Stops at the first step that has predicates and keeps that step.
    def takeTillNextPredicate(step: PathStep): List[PathStep] = if (step.hasPredicates) step :: Nil else step :: step.nextStep.map(takeTillNextPredicate).getOrElse(Nil)

    val stepsTillNextPredicate = takeTillNextPredicate(this)
    if (stepsTillNextPredicate.last.hasNextStep) {
      val lastPathExpr = stepsTillNextPredicate.last.pathExpr
      // Relinks the collected table and member nodes in order and ends on the predicated table
      // with no member.
      val newPathExpr = stepsTillNextPredicate.init.flatMap(toPathExprs).foldRight(lastPathExpr.copy(subpath = None)) {
        case (current, previous) => current.copy(subpath = Some(previous))
      }
      // Clears the predicates so the next part starts at the same table without them and does not
      // split there again.
      PathStep(newPathExpr) :: PathStep(lastPathExpr.copy(expressions = List())).splitOnPredicates
    } else {
      List(this)
    }
  }

  def path: String = q"$tableName[/$memberName][/${nextStep.map(_.path)}]"

  override def toString(): String = {
    def writeReversed(name: String) = {
      if (isReversed)
        "[reversed()]" + name
      else
        name
    }

    // Joins several predicates with "and" inside a single bracket pair.
    val predicatePart = if (predicates.nonEmpty) predicates.mkString("[", " and ", "]") else ""
    q"$tableName$predicatePart[/${subpathName.map(writeReversed)}][/$nextStep]"
  }

}

case class ExprStep(expr: Expr) {

  def hasLongPathPredicates: Boolean = expr match {
    case PathExpr(identifier, _, subpath)   => subpath.isDefined || isAssociation(identifier)
    case binary: BinaryExpr                 => ExprStep(binary.lhs).hasLongPathPredicates || ExprStep(binary.rhs).hasLongPathPredicates
    case unary: UnaryExpr                   => ExprStep(unary.expr).hasLongPathPredicates
    case FunctionCallExpr(_, parameters)    => parameters.exists { expr => ExprStep(expr).hasLongPathPredicates }
    case _: LiteralExpr | _: VariableExpr   => false
  }

  def hasOnlyNotPredicate: Boolean = expr match {
    // Only not() calls, joined by and or or, qualify; any other expression makes this false.
    case FunctionCallExpr("not", _)                        => true
    case binary: BinaryExpr if binary.operator == "or"     => ExprStep(binary.lhs).hasOnlyNotPredicate && ExprStep(binary.rhs).hasOnlyNotPredicate
    case binary: BinaryExpr if binary.operator == "and"    => ExprStep(binary.lhs).hasOnlyNotPredicate && ExprStep(binary.rhs).hasOnlyNotPredicate
    case _                                                 => false
  }

  /**
   * A dotted name counts as an association and so makes a predicate path long.
   */
  private def isAssociation(name: String): Boolean = name.contains(".")
}

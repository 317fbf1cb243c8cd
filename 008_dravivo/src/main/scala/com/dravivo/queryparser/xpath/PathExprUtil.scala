package com.dravivo.queryparser.xpath

import com.dravivo.datastorage.xpath.{BinaryExpr, Expr, PathExpr, FunctionCallExpr}
import com.dravivo.queryparser.xpath.functions.Function
import com.dravivo.queryparser.xpath.functions.Not
import com.dravivo.queryparser.xpath.functions.Reversed

object PathExprUtil {

  def hasMoreSteps(expression: Expr): Boolean = expression match {

    case functionCallExpr: FunctionCallExpr =>

      // Not and Reversed functions do not count as steps, other functions do.
      Function.parse(functionCallExpr.functionName) match {
        case Not()      => functionCallExpr.parameters.exists(hasMoreSteps)
        case Reversed() => functionCallExpr.parameters.exists(hasMoreSteps)
        case _ =>
          functionCallExpr.parameters match {
            case Nil =>
              // A function without parameters has no steps.
              false
            case head :: tail =>
              // Only the first parameter is checked.
              hasMoreSteps(head)
          }
      }

    case binaryExpr: BinaryExpr =>

      val expressions = flatten(binaryExpr)
      // Scala's assert is elidable, so this cap on the flattened operand count applies only when
      // assertions are compiled in.
      assert(expressions.size <= 2000, "Maximum supported depth of nested expressions is 1000.")
      expressions.exists(hasMoreSteps)

    case pathExpr: PathExpr =>

      getSubpathExpressions(pathExpr) match {
        case Nil =>
          false
        case head :: Nil =>
          // If the path is one identifier by itself, it only contains multiple steps when it is an association.
          isAssociation(head)
        case head :: tail =>
          // With multiple identifiers connected, it's clear that there are multiple steps.
          true
      }

    case _ =>
      // Not a BinaryExpr, FunctionCallExpr or PathExpr, so we do not know anything by this expression. Default to false.
      false
  }

  // Collects the non-binary operands of a (nested) binary expression, decomposing binary expressions iteratively.
  def flatten(binaryExpr: BinaryExpr): List[Expr] = {

    def flatten2(input: (List[Expr], List[Expr])) = input match {
      case (lhsList, result) =>
        val binaryExpr = lhsList.head.asInstanceOf[BinaryExpr]
        (binaryExpr.lhs :: binaryExpr.rhs :: lhsList.tail, result)
    }

    def flatten1(input: (List[Expr], List[Expr])) = input match {
      case (lhsList, result) =>
        (lhsList.tail, lhsList.head :: result)
    }

    def flattenStep(input: (List[Expr], List[Expr])) = input match {
      case (lhsList, result) =>
        // We need to decompose BinaryExpr's, other expressions can just be passed along
        lhsList.head match {
          // flatten2 casts the head, so it must only be reached through this BinaryExpr case.
          case nestedBinary: BinaryExpr =>
            flatten2(lhsList, result)
          case other =>
            flatten1(lhsList, result)
        }
    }

    // An explicit stack replaces recursion, so deeply nested binary chains cannot overflow the
    // call stack. Operands come out reversed: (a op b) op c yields c, b, a, which exists ignores.
    var result: (List[Expr], List[Expr]) = flattenStep(List(binaryExpr), Nil)
    // The loop guard keeps the stack non-empty for the head and tail calls in each step.
    while (!result._1.isEmpty)
      result = flattenStep(result)

    result._2
  }

  def getSubpathExpressions(pathExpr: PathExpr): List[PathExpr] = {
    def expand(list: List[PathExpr]): List[PathExpr] = { list.head.subpath match {
        case Some(subpath) =>
          expand(subpath :: list)
        case None =>
          list
      }
    }
    // expand prepends each subpath, leaving the innermost first; reversing restores
    // outermost-first order. The list is never empty.
    expand(List(pathExpr)).reverse
  }

  def isAssociation(pathExpr: PathExpr): Boolean =
    pathExpr.identifier.contains('.')

  /**
   * Checks any of the predicates in the given path expression contain more than one step.
   */
  def havePredicatesMoreSteps(pathExpr: PathExpr): Boolean = {

    pathExpr.expressions exists hasMoreSteps
  }
}

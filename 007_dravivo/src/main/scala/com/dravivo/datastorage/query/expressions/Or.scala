/*
 * Builds disjunctions of predicates. Or is a LogicalOperator tagged "OR", and its companion
 * mirrors And with a flattening builder, an Option form for empty input, and a varargs form that
 * needs at least two predicates.
 */
package com.dravivo.datastorage.query.expressions

case class Or(override val operands: List[Predicate]) extends LogicalOperator("OR", operands) {
  override protected def create(ops: List[Predicate]): LogicalOperator = Or(ops)
}

object Or {
  /**
   * An empty list throws IllegalArgumentException, and a single predicate is returned as is,
   * without an Or around it.
   */
  def attemptApply(predicates: List[Predicate]): Predicate = {
    if (predicates.isEmpty)
      throw new IllegalArgumentException(s"predicates must not be empty")
    predicates match {
      case head :: Nil => head
      // nested Or operands are flattened into this one
      case _ => new Or(predicates.foldRight(List.empty[Predicate]) {
        // Order is preserved, so List(a, Or(List(b, c)), d) yields Or(List(a, b, c, d)); only the
        // direct operands of a nested Or are spliced in.
        case (or: Or, list) => or.operands ::: list
        case (p, list) => p :: list
      })
    }
  }

  /**
   * None for no predicates; otherwise as attemptApply.
   */
  def maybeApply(predicates: List[Predicate]): Option[Predicate] =
    if (predicates.isEmpty) None else Some(attemptApply(predicates))

  def apply(predicate1: Predicate, predicate2: Predicate, predicates: Predicate*): Or = {
    new Or(predicate1 :: predicate2 :: predicates.toList)
  }
}

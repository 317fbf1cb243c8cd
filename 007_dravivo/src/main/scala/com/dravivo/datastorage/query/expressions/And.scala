/*
 * Builds conjunctions of predicates. And is a LogicalOperator tagged "AND" over its operands, and
 * the companion offers a flattening builder, an Option form that accepts an empty list, and a
 * varargs form that needs two or more predicates.
 */
package com.dravivo.datastorage.query.expressions

case class And(override val operands: List[Predicate]) extends LogicalOperator("AND", operands) {
  override protected def create(ops: List[Predicate]): LogicalOperator = new And(ops)
}

object And {
  /**
   * Throws IllegalArgumentException on an empty list. A single predicate comes back unwrapped, so
   * List(p) gives p rather than And(List(p)).
   */
  def attemptApply(predicates: List[Predicate]): Predicate ={
    if (predicates.isEmpty)
      throw new IllegalArgumentException(s"predicates must not be empty")
    predicates match {
      case head :: Nil => head
      // nested And operands are flattened into this one
      case _ => new And(predicates.foldRight(List.empty[Predicate]) {
        // foldRight keeps the original order, so List(a, And(List(b, c)), d) becomes And(List(a,
        // b, c, d)); only one level of nesting is spliced.
        case (and: And, list) => and.operands ::: list
        case (p, list) => p :: list
      })
    }
  }

  /**
   * None for no predicates; otherwise as attemptApply.
   */
  def maybeApply(predicates: List[Predicate]): Option[Predicate] =
    if (predicates.isEmpty) None else Some(attemptApply(predicates))

  def apply(predicate1: Predicate, predicate2: Predicate, predicates: Predicate*): And = {
    new And(predicate1 :: predicate2 :: predicates.toList)
  }
}

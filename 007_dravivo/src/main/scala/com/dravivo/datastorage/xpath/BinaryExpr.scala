package com.dravivo.datastorage.xpath

/** Expression with form `lhs operator rhs`.
  *
  * @param operator Binary operator.
  * @param lhs Left hand side.
  * @param rhs Right hand side.
  */
final case class BinaryExpr(operator: String, lhs: Expr, rhs: Expr)
    extends Expr {

  /** True if this expression is a MathExpr, or if LHS or RHS contain one.
    *
    * @return boolean
    */
  override def containsMathExpr: Boolean = {
    // An operator listed in MathOperators is enough on its own, even when both operands are plain
    // literals.
    MathOperators.contains(operator) ||
    lhs.containsMathExpr ||
    rhs.containsMathExpr
  }

  /**
   * Always parenthesised, so nested expressions keep their grouping whatever the operator
   * precedence.
   */
  override def toString: String = {
    f"($lhs $operator $rhs)"
  }
}

package com.dravivo.datastorage.xpath

/** Expression with form `-expr`
  *
  * @param expr Inner expression.
  */
final case class UnaryExpr(expr: Expr) extends Expr {

  /** True if expr contains a MathExpr.
    *
    * @return boolean
    */
  override def containsMathExpr: Boolean = expr.containsMathExpr

  /**
   * No parentheses are added here. A BinaryExpr operand brings its own, e.g. -(a + b).
   */
  override def toString: String = f"-$expr"
}

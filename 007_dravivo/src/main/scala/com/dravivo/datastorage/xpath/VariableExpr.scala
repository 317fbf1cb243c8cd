package com.dravivo.datastorage.xpath

/** Reference to a variable.
  *
  * @param variableName Name of the variable.
  */
final case class VariableExpr(variableName: String) extends Expr {

  /** VariableExprs are not MathExprs.
    *
    * @return boolean
    */
  override def containsMathExpr: Boolean = false

  /** Returns variableName prefixed with a dollar.
    *
    * @return string
    */
  override def toString: String = f"$$$variableName"
}

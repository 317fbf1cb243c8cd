package com.dravivo.datastorage.xpath

import scala.jdk.CollectionConverters._

/** Call to a function with given parameters.
  *
  * @param functionName Name of the function.
  * @param parameters Parameters to pass into the function.
  */
final case class FunctionCallExpr(functionName: String, parameters: List[Expr])
    extends Expr {

  /** Retrieve parameters to pass into the function.
    *
    * @return Java list of parameters.
    */
  def getParameters: java.util.List[Expr] = parameters.asJava

  /** True if any of the parameters contain a MathExpr.
    *
    * @return boolean
    */
  override def containsMathExpr: Boolean = parameters.exists(p => p.containsMathExpr)

  override def toString: String = {
    // The name and parentheses always print, so no parameters gives name(). Otherwise it gives
    // e.g. contains(Name, 'bob').
    parameters.map(p => p.toString).mkString(f"$functionName(", ", ", ")")
  }
}

package com.dravivo.datastorage.xpath

/** An expression in a parsed XPath query. */
trait Expr {

  /** True if this expression is, or contains, a mathematical expression.
    *
    * @return boolean
    */
  def containsMathExpr: Boolean
}

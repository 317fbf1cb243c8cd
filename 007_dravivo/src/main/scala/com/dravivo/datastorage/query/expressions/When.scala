/*
 * One WHEN ... THEN branch of a Case, modeled as a binary expression with the condition as left
 * and the result as right.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._
import com.dravivo.datastorage.oqltree.types._

case class When(when: Expression, thenDo: Expression) extends BinaryExpression {
  override def left: Expression = when
  override def right: Expression = thenDo

  /**
   * The branch's type is the result's type, not the condition's type.
   */
  override def dataType: DataType = thenDo.dataType

  override def toString = q"WHEN $when THEN $thenDo"

  override protected def create(l: Expression, r: Expression): BinaryExpression = When(l, r)
}

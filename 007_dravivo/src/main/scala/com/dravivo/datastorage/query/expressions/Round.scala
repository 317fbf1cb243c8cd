/*
 * Represents ROUND(value, length) as a binary expression node, with child serving as left and
 * length as right.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.{expressions => ex}
import ex.{Expression, BinaryExpression}
import com.dravivo.datastorage.oqltree.types._

case class Round(child:Expression, length: Expression) extends BinaryExpression { 
    override def left = child
    override def right = length
    /**
     * The result type follows the rounded value only; the length operand's type plays no part.
     */
    override def dataType: DataType = child.dataType
    override def toString = s"ROUND(${child}, ${length})"
    override protected def create(l: Expression, r: Expression): BinaryExpression = Round(l,r) 
}

/*
 * Defines string-function nodes that render as SQL SUBSTRING and LENGTH calls with fixed result
 * types.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions

import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum.{Long, _}

case class Substring(child: Expression, startPosition: Expression, length: Option[Expression]) extends Expression {
  override def dataType: DataTypeEnum = DataTypeEnum.String
  /**
   * With no length, getOrElse supplies the closing parenthesis: SUBSTRING(x FROM 2) versus
   * SUBSTRING(x FROM 2 FOR 3).
   */
  override def toString = s"SUBSTRING($child FROM $startPosition${length.map(a => s" FOR $a)").getOrElse(")")}"
}

case class Length(child: Expression) extends UnaryExpression("LENGTH") {
  override def dataType: DataTypeEnum = Long
}

/*
 * Aggregate nodes each wrap one child expression; Min, Max and Sum pass the child's data type
 * through, while Count and Average report fixed types.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions

import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

case class Min(child: Expression) extends UnaryExpression("MIN") {
  override def dataType: DataTypeEnum = child.dataType
}

case class Max(child: Expression) extends UnaryExpression("MAX") {
  override def dataType: DataTypeEnum = child.dataType
}

case class Count(child: Expression) extends UnaryExpression("COUNT") {
  /**
   * Counting yields Long whatever the child's type.
   */
  override def dataType: DataTypeEnum = DataTypeEnum.Long
}

case class Average(child: Expression) extends UnaryExpression("AVG") {
  /**
   * Decimal even over integer children, since a mean can be fractional.
   */
  override def dataType: DataTypeEnum = DataTypeEnum.Decimal
}

case class Sum(child: Expression) extends UnaryExpression("SUM") {
  override def dataType: DataTypeEnum = child.dataType
}

/*
 * Root type for expression nodes: each node reports the data type of the value it produces.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions

import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

trait Expression {
  def dataType: DataTypeEnum
}

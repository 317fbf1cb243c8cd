package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.LeafExpression
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}

/**
  * Token that pass raw value into the SQL.
  */
case class Token(value: String) extends LeafExpression with LeafExpr {
  /**
   * The declared length is the raw text's character count, so "abc" gives String(Some(3)).
   */
  override def dataType: DataType = DataTypes.String(Some(value.length))
}

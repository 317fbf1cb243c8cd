package com.dravivo.basis.util

import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

/** Data types of values that belong to no member of the model (counts, keys). */
object DataType {

  private val Long: IDataType = new IDataType {
    override def getType: DataTypeEnum = DataTypeEnum.Long

    override def isDravivoObject: Boolean = false

    override def toString: String = "Long"
  }

  /** The type of whole numbers of 64 bits. */
  def long(): IDataType = Long
}

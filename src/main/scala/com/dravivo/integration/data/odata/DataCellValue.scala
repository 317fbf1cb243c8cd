package com.dravivo.integration.data.odata

/** The value of one cell of a feed data row, in the form the connection bus reads (asJava). */
trait DataCellValue {
  def asJava: AnyRef
}

/*
 * Wraps a PrimitiveValue; asJava returns whatever its get yields, typed as AnyRef.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.value.PrimitiveValue

case class PrimitiveDataCellValue(value: PrimitiveValue) extends DataCellValue {
  override def asJava: AnyRef = value.get
}

/*
 * Holds one Long key and exposes it boxed as java.lang.Long.
 */
package com.dravivo.integration.data.odata

case class KeyDataCellValue(value: Long) extends DataCellValue {
  override def asJava: java.lang.Long = value
}

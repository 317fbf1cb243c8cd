/*
 * Holds a vector of Long keys; asJava boxes each one to java.lang.Long via toBreakoutList and
 * returns the result as a java.util.List.
 */
package com.dravivo.integration.data.odata

import com.dravivo.integration.util.IteratorUtil._

import scala.collection.immutable.Vector
import scala.jdk.CollectionConverters._

case class KeyDataCellValues(values: Vector[Long]) extends DataCellValue {
  override def asJava: java.util.List[java.lang.Long] = values.toBreakoutList[java.lang.Long](v => v).asJava
}

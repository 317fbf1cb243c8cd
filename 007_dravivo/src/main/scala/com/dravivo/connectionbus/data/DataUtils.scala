package com.dravivo.connectionbus.data

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

import scala.jdk.CollectionConverters._

object DataUtils {
  /**
   * Null and unknown types pass through unchanged. A list element that is not an IDravivoIdentifier
   * throws ClassCastException.
   */
  def convertToRowValue(value: Object): Object = {
    value match {
      case identifier: IDravivoIdentifier => Long.box(identifier.toLong)
      case identifiers: java.util.List[_] => identifiers.asScala.map(x => x.asInstanceOf[IDravivoIdentifier].toLong).toList
      case table: InternalDataTable => table.getRows.asScala.toList
      case anythingElse => anythingElse
    }
  }
}

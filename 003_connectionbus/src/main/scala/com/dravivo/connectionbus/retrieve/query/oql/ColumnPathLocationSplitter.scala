/*
 * Splits a slash-separated location path into its parts, using association metadata from core to
 * decide whether a dotted last segment stays whole or is split in two.
 */
package com.dravivo.connectionbus.retrieve.query.oql

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.core.internal.ICore

class ColumnPathLocationSplitter(core: ICore) extends LocationSplitter {

  /**
   * @example
   * {{{
     split("Module.Entity/association/attribute") = ["Module.Entity", "association", "attribute"]
     split("Entity/attribute") = ["Entity", "attribute"]
     split("Entity/association/attribute") = ["Entity", "association", "attribute"]
   * }}}
   */
  override def split(name: String): Array[String] = {
    def isAssociation(a: String) = {
      val associationName = if (a.startsWith("@")) a.tail else a
      // The leading @ is removed only for the metadata lookup; the two System names are compared
      // against the unmodified string.
      core.getMetaAssociation(associationName) != null || "System.owner".equals(a) || "System.changedBy".equals(a)
    }
    def containsSingleElement(a: String) = name.contains('/') || isAssociation(a)

    def splitLastPart(path: String) = (path split "\\.").toList match {
      case part :: Nil => Array(part)
      case part1 :: part2 :: Nil =>
        // A slash anywhere in the full name or an association match keeps this segment whole;
        // otherwise "A.B" becomes ["A", "B"].
        if (containsSingleElement(path)) Array(path) else Array(part1, part2)
      case part1 :: part2 :: part3 :: Nil => Array(part1 + '.' + part2, part3)
      case _ => throw new ConnectionBusRuntimeException(s"Last part of location path '$name' cannot contain more than 2 dots.")
    }

    val slashParts = name.split("/")
    slashParts.init ++ splitLastPart(slashParts.last)
  }

}

/*
 * Holds shared string constants: five bracketed path labels and a pipe separator.
 */
package com.dravivo.integration.json

object JsonPath {
  val ArrayPathName = "(Array)"
  val ObjectPathName = "(Object)"
  val WrapperPathName = "(Wrapper)"
  val ValuePathName = "(Value)"
  val EmptyPathName = "(Empty)"
  val SeparatorPath = "|"
}

/*
 * Defines three constant path labels, each named by its own parenthesized text.
 */
package com.dravivo.integration
package model
object KnownPath {
  val `(parameter)` = "(parameter)"
  val `(parent)` = "(parent)"
  val `(content)` = "(content)"
}

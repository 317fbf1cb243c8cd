/*
 * Returns random UUID strings, either from one generator seeded once from SecureRandom or from
 * UUID.randomUUID.
 */
package com.dravivo.util

import java.security._
import java.util._

object RandomUUID {
  private val pseudoRandom = new scala.util.Random(new SecureRandom().nextLong())

  private val version     = 0x4000L
  private val versionMask = ~0xf000L
  private val variant     = 0x8000000000000000L
  private val variantMask = ~0xC000000000000000L

  // Version 4 UUID built from a seeded pseudo-random generator
  def weakUUID(): String = {
    var msb: Long = pseudoRandom.nextLong()
    var lsb: Long = pseudoRandom.nextLong()

    // Clears the four version bits of msb, then sets them to 4.
    msb = (msb & versionMask) | version
    // Keeps the low 62 bits and forces the top two to binary 10, the standard variant.
    lsb = (lsb & variantMask) | variant

    new UUID(msb, lsb).toString
  }

  def strongUUID(): String =
    UUID.randomUUID().toString
}

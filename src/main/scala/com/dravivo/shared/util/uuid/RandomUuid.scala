package com.dravivo.shared.util.uuid

import java.util.UUID
import java.util.concurrent.ThreadLocalRandom

/** Random (version 4) UUIDs. */
object RandomUuid {
  /**
   * A random UUID from a fast, non-cryptographic generator: fine for temporary names and ids,
   * not for secrets.
   */
  def weakUuid(): UUID = {
    val random = ThreadLocalRandom.current
    val msb = (random.nextLong & ~0xF000L) | 0x4000L // version 4
    val lsb = (random.nextLong & 0x3FFFFFFFFFFFFFFFL) | Long.MinValue // IETF variant
    new UUID(msb, lsb)
  }
}

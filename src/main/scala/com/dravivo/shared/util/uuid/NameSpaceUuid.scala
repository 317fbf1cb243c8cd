package com.dravivo.shared.util.uuid

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

/**
 * Deterministic name-based UUIDs: the same namespace and name always give the same UUID.
 */
object NameSpaceUuid {
  private val UuidByteLength = 16

  /**
   * The UUID for name within namespace: the first 16 bytes of the SHA-1 digest of the namespace's
   * 16 bytes followed by the name's bytes (platform charset), with the version nibble set to 3
   * and the IETF variant bits.
   */
  def nameUuidFromString(name: String, namespace: UUID): UUID = {
    val nameBytes = name.getBytes
    val input = ByteBuffer.allocate(UuidByteLength + nameBytes.length)
      .putLong(namespace.getMostSignificantBits)
      .putLong(namespace.getLeastSignificantBits)
      .put(nameBytes)
      .array()
    val bytes = java.util.Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(input), UuidByteLength)
    bytes(6) = ((bytes(6) & 0x0F) | (3 << 4)).toByte
    bytes(8) = ((bytes(8) & 0x3F) | 0x80).toByte
    val buffer = ByteBuffer.wrap(bytes)
    new UUID(buffer.getLong, buffer.getLong)
  }
}

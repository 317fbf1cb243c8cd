/*
 * Packs a 16-bit entity id above an object id's low 48 bits.
 */
package com.dravivo.connectionbus

object GuidGenerator {
  def generateGUID(entityId: Short, objectId: Long): Long =
    (entityId.toLong << 48) | (objectId & 0xFFFFFFFFFFFFL)
}

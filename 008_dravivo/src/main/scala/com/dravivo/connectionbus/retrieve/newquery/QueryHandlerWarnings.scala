/*
 * Logs each distinct message at warn level the first time and at debug level afterwards,
 * recognising repeats by the SHA-1 hash of the message's UTF-8 bytes, kept in a shared set.
 */
package com.dravivo.connectionbus.retrieve.newquery

import com.dravivo.logging.ILogNode

import java.security.MessageDigest
import java.nio.charset.StandardCharsets

import scala.collection.immutable.ArraySeq
import scala.collection.mutable

object QueryHandlerWarnings {
  private val digest = MessageDigest.getInstance("SHA-1")
  private val alreadySeen = mutable.Set.empty[ArraySeq[Byte]]

  def warnOnce(logNode: ILogNode, msg: String, exception: Throwable): Unit = {
    val msgUtf8 = msg.getBytes(StandardCharsets.UTF_8)
    // MessageDigest holds state while hashing, so each call hashes with its own clone and the
    // shared instance is never updated.
    val digestClone = digest.clone().asInstanceOf[MessageDigest]
    val hashed = digestClone.digest(msgUtf8)

    /**
      * Safe because `hashed` array is never leaked to user code.
      */
    val wrapper: ArraySeq[Byte] = ArraySeq.unsafeWrapArray(hashed)
    // add returns true only for a hash not yet in the set; the exception plays no part in the key.
    val isNewMessage = alreadySeen.synchronized { alreadySeen.add(wrapper) }
    if (isNewMessage) {
      logNode.warn(msg, exception)
    } else {
      logNode.debug(msg, exception)
    }
  }
}

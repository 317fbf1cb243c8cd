package com.dravivo.storage

import java.io.InputStream

/**
 * Stores the contents of file documents under a key (the file key, a UUID in text form).
 * The runtime picks the service whose package name starts with the configured storage service name.
 */
trait StorageService {

  /** Stores the content under the key, replacing what was stored under it before. */
  def doStore(key: String, content: InputStream): Unit

  /** The content stored under the key. */
  def doRetrieve(key: String): InputStream

  /** length bytes of the content stored under the key, from byte start on. */
  def doRetrieve(key: String, start: Long, length: Long): InputStream

  /** The size in bytes of the content stored under the key. */
  def getStoredSize(key: String): Long

  /** Deletes the content stored under the key; a key with nothing stored is no error. */
  def delete(key: String): Unit
}

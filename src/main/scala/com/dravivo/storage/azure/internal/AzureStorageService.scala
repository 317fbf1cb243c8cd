package com.dravivo.storage.azure.internal

import java.io.{ByteArrayInputStream, InputStream}

import com.dravivo.storage.StorageService
import com.microsoft.azure.storage.blob.CloudBlockBlob

/** Keeps each stored content as one block blob, named by its key, in the configured container. */
trait AzureStorageService extends StorageService {

  protected var config: Configuration = _

  protected var clientProvider: ClientProvider = _

  private def blob(key: String): CloudBlockBlob = clientProvider.container.getBlockBlobReference(key)

  def doRetrieve(key: String): InputStream = blob(key).openInputStream()

  def doRetrieve(key: String, start: Long, length: Long): InputStream =
    if (length <= 0) new ByteArrayInputStream(Array.emptyByteArray)
    else blob(key).openInputStream(start, java.lang.Long.valueOf(length), null, null, null)

  /** The length is not known beforehand (-1): the blob is sent in blocks. */
  def doStoreWithKey(key: String, content: InputStream): Unit = blob(key).upload(content, -1L)

  def getStoredSize(key: String): Long = {
    val b = blob(key)
    b.downloadAttributes()
    b.getProperties.getLength
  }

  def delete(key: String): Unit = blob(key).deleteIfExists()
}

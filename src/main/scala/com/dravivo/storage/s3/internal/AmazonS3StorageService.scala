package com.dravivo.storage.s3.internal

import java.io.{ByteArrayInputStream, InputStream}
import java.nio.file.{Files, StandardCopyOption}

import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.model.{GetObjectRequest, ObjectMetadata, PutObjectRequest}
import com.dravivo.storage.StorageService

/**
 * Keeps each stored content as one object of the configured S3 bucket, through the client of the client
 * provider. The bucket name may name a folder in the bucket too ("bucket/folder"); the object key is the
 * folder, the storage key and the resource name suffix.
 */
trait AmazonS3StorageService extends StorageService {

  protected var config: Configuration = _

  protected var clientProvider: ClientProvider = _

  /** Set by client-side encrypting clients: the length of the content before encryption. */
  private val UnencryptedContentLength = "x-amz-unencrypted-content-length"

  private def client: AmazonS3 = clientProvider.client

  private def bucket: String = config.bucketName.takeWhile(_ != '/')

  private def objectKey(key: String): String = {
    val folder = config.bucketName.dropWhile(_ != '/').stripPrefix("/").stripSuffix("/")
    (if (folder.isEmpty) "" else folder + "/") + key + config.resourceNameSuffix
  }

  def doRetrieve(key: String): InputStream =
    client.getObject(bucket, objectKey(key)).getObjectContent

  def doRetrieve(key: String, start: Long, length: Long): InputStream =
    if (length <= 0) new ByteArrayInputStream(Array.emptyByteArray)
    else client.getObject(new GetObjectRequest(bucket, objectKey(key)).withRange(start, start + length - 1)).getObjectContent

  /**
   * The content is first written to a temporary file, so its length is known when it is sent (the client
   * would otherwise keep all of it in memory).
   */
  def doStoreWithKey(key: String, content: InputStream): Unit = {
    val temp = Files.createTempFile("s3-upload-", ".tmp")
    try {
      Files.copy(content, temp, StandardCopyOption.REPLACE_EXISTING)
      val metadata = new ObjectMetadata()
      if (config.useSSE) metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION)
      client.putObject(new PutObjectRequest(bucket, objectKey(key), temp.toFile).withMetadata(metadata))
    } finally Files.deleteIfExists(temp)
  }

  def getStoredSize(key: String): Long =
    client.getObjectMetadata(bucket, objectKey(key)).getContentLength

  /** The length of the content as it was stored, before any encryption. */
  def getContentLength(key: String): Long = {
    val metadata = client.getObjectMetadata(bucket, objectKey(key))
    Option(metadata.getUserMetaDataOf(UnencryptedContentLength)).map(_.trim.toLong).getOrElse(metadata.getContentLength)
  }

  def delete(key: String): Unit =
    client.deleteObject(bucket, objectKey(key))
}

package com.dravivo.storage

import com.amazonaws.auth.{AWSStaticCredentialsProvider, BasicAWSCredentials}
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import com.dravivo.m2ee.appcontainer.MainStartTest.{Host, admin, deleteFolder, startIn}
import com.microsoft.azure.storage.CloudStorageAccount
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{Assumptions, Test}

import java.io.{ByteArrayInputStream, File}
import java.net.{InetSocketAddress, Socket}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.UUID
import scala.jdk.CollectionConverters._
import scala.util.{Try, Using}

/**
 * A file document written and read back through the started program (the core's file document API), with the
 * storage service the setting StorageService picks: the local file system, S3 (on the s3rver server on the
 * loopback address, port 4568, as .ci/run starts it) and Azure blob storage (on Azurite's blob service, port
 * 10000). Without such a server the check is skipped, except under CI, where it fails.
 */
class FileDocumentStorageThroughStartTest {
  import FileDocumentStorageThroughStartTest._

  @Test
  def fileDocumentOnTheLocalFileSystem(): Unit =
    roundTrip(Map.empty) { (folder, key, content) =>
      assertArrayEquals(content, Files.readAllBytes(new File(folder, s"data/files/$key").toPath))
    }

  @Test
  def fileDocumentOnS3(): Unit = {
    requireServer("s3rver", S3Port)
    val s3 = AmazonS3ClientBuilder.standard()
      .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER")))
      .withEndpointConfiguration(new EndpointConfiguration(s"http://$Host:$S3Port", "us-east-1")).build()
    val bucket = "dravivo-files"
    if (!s3.listBuckets().asScala.exists(_.getName == bucket)) s3.createBucket(bucket)
    try roundTrip(Map("StorageService" -> "com.dravivo.storage.s3",
      "com.dravivo.storage.s3.EndPoint" -> s"http://$Host:$S3Port", "com.dravivo.storage.s3.Region" -> "us-east-1",
      "com.dravivo.storage.s3.BucketName" -> s"$bucket/files", "com.dravivo.storage.s3.AccessKeyId" -> "S3RVER",
      "com.dravivo.storage.s3.SecretAccessKey" -> "S3RVER", "com.dravivo.storage.s3.ForceGlobalBucketAccessEnabled" -> false)) {
      (_, key, content) =>
        assertArrayEquals(content, Using.resource(s3.getObject(bucket, s"files/$key").getObjectContent)(_.readAllBytes()))
    } finally s3.shutdown()
  }

  @Test
  def fileDocumentOnAzure(): Unit = {
    requireServer("Azurite", AzuritePort)
    // Azurite's account for development (its documented, fixed account name and key).
    val account = "devstoreaccount1"
    val accountKey = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw=="
    val endpoint = s"http://$Host:$AzuritePort/$account"
    val container = CloudStorageAccount.parse(s"DefaultEndpointsProtocol=http;AccountName=$account;AccountKey=$accountKey;BlobEndpoint=$endpoint")
      .createCloudBlobClient().getContainerReference("dravivo-files")
    container.createIfNotExists()
    roundTrip(Map("StorageService" -> "com.dravivo.storage.azure", "com.dravivo.storage.azure.AccountName" -> account,
      "com.dravivo.storage.azure.AccountKey" -> accountKey, "com.dravivo.storage.azure.BlobEndpoint" -> endpoint,
      "com.dravivo.storage.azure.UseHttps" -> false, "com.dravivo.storage.azure.Container" -> "dravivo-files")) {
      (_, key, content) =>
        assertArrayEquals(content, Using.resource(container.getBlockBlobReference(key).openInputStream())(_.readAllBytes()))
    }
  }

  /**
   * Starts the program with the storage settings, stores a file document's contents, reads them back through a
   * newly retrieved copy of the file document, checks them where the storage service keeps them (stored), then
   * stores new contents, after which the old ones are gone, then deletes the file document, after which the admin
   * action clean_orphan_files leaves its contents gone.
   */
  private def roundTrip(storage: Map[String, Any])(stored: (File, String, Array[Byte]) => Unit): Unit = {
    val folder = Files.createTempDirectory("storage-start").toFile
    val running = startIn(folder, storage ++ Map("RuntimePath" -> folder.getPath, "DatabaseType" -> "HSQLDB", "DatabaseName" -> "files"))
    try {
      val core = running.runtime.getMainComponent.core
      val context = core.createSystemContext()
      val content = ("Contents of a file document " + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8)
      val document = core.instantiate(context, "System.FileDocument")
      core.storeFileDocumentContent(context, document, "note.txt", new ByteArrayInputStream(content))

      val read = core.retrieveId(context, document.getId())
      val key = read.getValue[String](context, "__UUID__")
      assertEquals("note.txt", read.getValue[String](context, "Name"))
      assertEquals(content.length.toLong, read.getValue[java.lang.Long](context, "Size").longValue)
      assertArrayEquals(content, Using.resource(core.getFileDocumentContent(context, read))(_.readAllBytes()))
      stored(folder, key, content)

      val storageService = running.runtime.getMainComponent.storageService
      assertEquals(content.length.toLong, storageService.getStoredSize(key))
      core.storeFileDocumentContent(context, read, new ByteArrayInputStream("new".getBytes(StandardCharsets.UTF_8)))
      assertEquals("new", new String(Using.resource(core.getFileDocumentContent(context, core.retrieveId(context, document.getId())))(_.readAllBytes()), StandardCharsets.UTF_8))
      assertTrue(Try(Using.resource(storageService.doRetrieve(key))(_.readAllBytes())).isFailure, "the old contents are deleted")
      core.delete(context, read)
      assertEquals(0, admin(running.adminPort, "clean_orphan_files").getInt("result"))
      assertTrue(Try(Using.resource(storageService.doRetrieve(read.getValue[String](context, "__UUID__")))(_.readAllBytes())).isFailure, "the deleted document's contents are removed")
    } finally {
      running.stop()
      deleteFolder(folder)
    }
  }
}

object FileDocumentStorageThroughStartTest {
  val S3Port = 4568
  val AzuritePort = 10000

  /** Skips (fails on CI) when no server answers on the port of the loopback address. */
  def requireServer(label: String, port: Int): Unit = {
    val reachable = Try(Using.resource(new Socket())(_.connect(new InetSocketAddress(Host, port), 2000))).isSuccess
    if (!reachable && sys.env.get("CI").contains("true")) fail(s"No $label server on $Host:$port.")
    Assumptions.assumeTrue(reachable, s"No $label server on $Host:$port.")
  }
}

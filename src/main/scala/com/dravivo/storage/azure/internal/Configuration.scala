package com.dravivo.storage.azure.internal

import com.dravivo.configuration.Configuration._
import com.dravivo.logging.ILogNode

object Configuration {
  val AccountName = "com.dravivo.storage.azure.AccountName"
  val AccountKey = "com.dravivo.storage.azure.AccountKey"
  val Container = "com.dravivo.storage.azure.Container"
  /** The blob service's address, when it is not the account's default one (https://<account>.blob.core.windows.net). */
  val BlobEndpoint = "com.dravivo.storage.azure.BlobEndpoint"
  val UseHttps = "com.dravivo.storage.azure.UseHttps"
}

/** The Azure blob storage settings; the accessors read the current values. */
private[internal] class Configuration(val logger: ILogNode) extends com.dravivo.configuration.Configuration {

  private val AccountName: Parameter[String] = register(Configuration.AccountName, StringType, "")
  private val AccountKey: Parameter[String] = register(Configuration.AccountKey, StringType, "")
  private val Container: Parameter[String] = register(Configuration.Container, StringType, "")
  private val BlobEndpoint: Parameter[String] = register(Configuration.BlobEndpoint, StringType, "")
  private val UseHttps: Parameter[Boolean] = register(Configuration.UseHttps, BooleanType, true)

  def containerName(): String = Container.value

  /** The connection string of the account's settings. */
  def connectionString(): String =
    s"DefaultEndpointsProtocol=${if (UseHttps.value) "https" else "http"};" +
      s"AccountName=${AccountName.nonEmptyString.getOrElse("")};AccountKey=${AccountKey.nonEmptyString.getOrElse("")}" +
      BlobEndpoint.nonEmptyString.map(e => s";BlobEndpoint=${e.trim}").getOrElse("")
}

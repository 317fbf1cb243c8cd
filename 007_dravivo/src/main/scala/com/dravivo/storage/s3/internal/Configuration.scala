/*
 * Holds the S3 storage settings. The companion object defines the key strings, and the class
 * registers each key with a value type and a default through the inherited register call. Typed
 * accessors then read those parameters: credentials, region and endpoint go through
 * nonEmptyString, and the other settings return their values directly. The token-service settings
 * are bundled into a TokenServiceConfiguration on demand. sslContext builds a custom SSL context
 * from CA certificate files only when UseCACertificates is on.
 */
package com.dravivo.storage.s3.internal

import javax.net.ssl.{KeyManager, SSLContext, TrustManager}

import com.dravivo.configuration.Configuration._
import com.dravivo.http.TrustManagers
import com.dravivo.logging.ILogNode

/**
 * Key names shared by the class below and by anything that writes these settings. CACertificates
 * and JavaKeyStorePassword are bare names without the com.dravivo.storage.s3 prefix, so they are
 * registered and looked up under exactly those strings.
 */
object Configuration {
  val AccessKeyId = "com.dravivo.storage.s3.AccessKeyId"
  val SecretAccessKey = "com.dravivo.storage.s3.SecretAccessKey"
  val BucketName = "com.dravivo.storage.s3.BucketName"
  val ResourceNameSuffix = "com.dravivo.storage.s3.ResourceNameSuffix"
  val Region = "com.dravivo.storage.s3.Region"
  val EndPoint = "com.dravivo.storage.s3.EndPoint"
  val UseV2Auth = "com.dravivo.storage.s3.UseV2Auth"
  val EncryptionKeys = "com.dravivo.storage.s3.EncryptionKeys"
  val UseSSE = "com.dravivo.storage.s3.UseSSE"
  val MaxConnections = "com.dravivo.storage.s3.MaxConnections"
  val ClientExecutionTimeout = "com.dravivo.storage.s3.ClientExecutionTimeout"
  val ConnectionTimeout = "com.dravivo.storage.s3.ConnectionTimeout"
  val SocketTimeout = "com.dravivo.storage.s3.SocketTimeout"
  val RequestTimeout = "com.dravivo.storage.s3.RequestTimeout"
  val UseCACertificates = "com.dravivo.storage.s3.UseCACertificates"
  val CACertificates = "CACertificates"
  val JavaKeyStorePassword = "JavaKeyStorePassword"
  val ForceGlobalBucketAccessEnabled: String = "com.dravivo.storage.s3.ForceGlobalBucketAccessEnabled"

  val TokenServiceUrl = "com.dravivo.storage.s3.tokenService.Url"
  val TokenServiceUsername = "com.dravivo.storage.s3.tokenService.Username"
  val TokenServicePassword = "com.dravivo.storage.s3.tokenService.Password"
  val TokenServiceTimeoutInSeconds = "com.dravivo.storage.s3.tokenService.TimeoutInSeconds"
  val TokenServiceRetryIntervalInSeconds = "com.dravivo.storage.s3.tokenService.RetryIntervalInSeconds"
  val TokenServiceRefreshPercentage = "com.dravivo.storage.s3.tokenService.RefreshPercentage"
}

/**
 * Each private Parameter field is registered when the instance is constructed, so every key exists
 * with its default before any accessor is called.
 */
private[internal] class Configuration(val logger: ILogNode) extends com.dravivo.configuration.Configuration {

  /**
   * The empty-string default stands for an unset credential; the public accessors read it through
   * nonEmptyString, while isTokenServiceConfigured tests the raw value for emptiness.
   */
  private val AccessKeyId: Parameter[String] = register(Configuration.AccessKeyId, StringType, "")
  private val SecretAccessKey: Parameter[String] = register(Configuration.SecretAccessKey, StringType, "")

  private val BucketName: Parameter[String] = register(Configuration.BucketName, StringType, "")
  private val ResourceNameSuffix: Parameter[String] = register(Configuration.ResourceNameSuffix, StringType, "")
  private val Region: Parameter[String] = register(Configuration.Region, StringType, "")

  private val EndPoint: Parameter[String] = register(Configuration.EndPoint, StringType, "")
  private val UseV2Auth: Parameter[Boolean] = register(Configuration.UseV2Auth, BooleanType, false)

  /**
   * A list of string-to-string maps that defaults to Nil; encryptionKeys converts it to a List of
   * EncryptionKeyItems.KeyEntryType.
   */
  private val EncryptionKeys: Parameter[Iterable[Map[String, String]]] = register(Configuration.EncryptionKeys, ListOf(MapOf(StringType)), Nil)
  private val UseSSE: Parameter[Boolean] = register(Configuration.UseSSE, BooleanType, false)

  /**
   * These limits default to None, so a caller can tell an absent setting from an explicit number
   * and apply its own defaults.
   */
  private val MaxConnections: Parameter[Option[Int]] = register(Configuration.MaxConnections, OptionOf(IntType), None)
  private val ClientExecutionTimeout: Parameter[Option[Int]] = register(Configuration.ClientExecutionTimeout, OptionOf(IntType), None)
  private val ConnectionTimeout: Parameter[Option[Int]] = register(Configuration.ConnectionTimeout, OptionOf(IntType), None)
  private val SocketTimeout: Parameter[Option[Int]] = register(Configuration.SocketTimeout, OptionOf(IntType), None)
  private val RequestTimeout: Parameter[Option[Int]] = register(Configuration.RequestTimeout, OptionOf(IntType), None)

  private val UseCACertificates: Parameter[Boolean] = register(Configuration.UseCACertificates, BooleanType, false)
  private val CACertificates: Parameter[String] = register(Configuration.CACertificates, StringType, "")
  /**
   * This password is used only by sslContext, where it is passed to TrustManagers together with
   * the certificate paths.
   */
  private val JavaKeyStorePassword: Parameter[String] = register(Configuration.JavaKeyStorePassword, StringType, "changeit")

  /**
   * Unlike the other boolean flags here, this one defaults to true when the key is absent.
   */
  private val ForceGlobalBucketAccessEnabled: Parameter[Boolean] = register(Configuration.ForceGlobalBucketAccessEnabled, BooleanType, true)

  private val TokenServiceUrl: Parameter[Option[String]] = register(Configuration.TokenServiceUrl, OptionOf(StringType), None)
  private val TokenServiceUsername: Parameter[Option[String]] = register(Configuration.TokenServiceUsername, OptionOf(StringType), None)
  private val TokenServicePassword: Parameter[Option[String]] = register(Configuration.TokenServicePassword, OptionOf(StringType), None)
  private val RetryIntervalInSeconds: Parameter[Option[Int]] = register(Configuration.TokenServiceRetryIntervalInSeconds, OptionOf(IntType), None)
  private val RefreshPercentage: Parameter[Option[Int]] = register(Configuration.TokenServiceRefreshPercentage, OptionOf(IntType), None)
  /**
   * This timeout is the only token-service setting with a non-empty default, Some(15), so it is
   * present even when nothing else for the token service is set.
   */
  private val TokenServiceTimeoutInSeconds: Parameter[Option[Int]] = register(Configuration.TokenServiceTimeoutInSeconds, OptionOf(IntType), Some(15))

  def accessKeyId: Option[String] = AccessKeyId.nonEmptyString
  def secretAccessKey: Option[String] = SecretAccessKey.nonEmptyString
  def bucketName: String = BucketName.value
  def resourceNameSuffix: String = ResourceNameSuffix.value
  def region: Option[String] = Region.nonEmptyString
  def endPoint: Option[String] = EndPoint.nonEmptyString
  def useV2Auth: Boolean = UseV2Auth.value
  def encryptionKeys: List[EncryptionKeyItems.KeyEntryType] = EncryptionKeys.value.toList
  def useSSE: Boolean = UseSSE.value
  def maxConnections: Option[Int] = MaxConnections.value
  def clientExecutionTimeout: Option[Int] = ClientExecutionTimeout.value
  def connectionTimeout: Option[Int] = ConnectionTimeout.value
  def socketTimeout: Option[Int] = SocketTimeout.value
  def requestTimeout: Option[Int] = RequestTimeout.value
  def forceGlobalBucketAccessEnabled: Boolean = ForceGlobalBucketAccessEnabled.value

  def tokenServiceUrl: Option[String] = TokenServiceUrl.value
  def tokenServiceUsername: Option[String] = TokenServiceUsername.value
  def tokenServicePassword: Option[String] = TokenServicePassword.value
  def retryIntervalInSeconds: Option[Int] = RetryIntervalInSeconds.value
  def refreshPercentage: Option[Int] = RefreshPercentage.value
  def tokenServiceTimeoutInSeconds: Option[Int] = TokenServiceTimeoutInSeconds.value

  // The token service is only used when no static access keys are configured.
  def isTokenServiceConfigured: Boolean = tokenServiceConfiguration match {
    case None => false
    // Both static keys must be empty strings. For example, a configured token service with
    // AccessKeyId "" and SecretAccessKey "" gives true, but a non-empty value in either key gives
    // false.
    case Some(_) => AccessKeyId.value.isEmpty && SecretAccessKey.value.isEmpty
  }

  /**
   * This is rebuilt from the current parameter values on every call. Whether the result is Some or
   * None is decided by TokenServiceConfiguration.apply, and isTokenServiceConfigured depends on
   * that result.
   */
  def tokenServiceConfiguration: Option[TokenServiceConfiguration] = {
    TokenServiceConfiguration(tokenServiceUrl, tokenServiceUsername, tokenServicePassword, retryIntervalInSeconds, refreshPercentage, tokenServiceTimeoutInSeconds)
  }

  /**
   * Returns None when UseCACertificates is false. Otherwise it creates and initialises a new
   * SSLContext on every call.
   */
  def sslContext: Option[SSLContext] = {
    UseCACertificates.value match {
      case false => None
      case true =>
        val sslContext = SSLContext.getInstance("SSL")

        // The comma-separated list is split and empty entries are dropped. For example,
        // "a.pem,,b.pem" becomes List("a.pem", "b.pem"), and an empty setting becomes Nil.
        val caCertificatePaths = CACertificates.value.split(",").view.filter(p => p.nonEmpty).toList
        val trustManagers: Array[TrustManager] = TrustManagers(caCertificatePaths, JavaKeyStorePassword.value)

        // The empty KeyManager array means no client key material is configured. The null
        // SecureRandom makes the SSL provider use its default source of randomness.
        sslContext.init(Array[KeyManager](), trustManagers, null)
        Some(sslContext)
    }
  }
}

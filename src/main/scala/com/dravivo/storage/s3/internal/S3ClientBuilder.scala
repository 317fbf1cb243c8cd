package com.dravivo.storage.s3.internal

import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder}
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.apache.http.conn.ssl.SSLConnectionSocketFactory

/** Builds an S3 client from the S3 settings (end point, region, timeouts, connections, signer, CA certificates). */
private[internal] class S3ClientBuilder(config: Configuration, logger: ILogNode) {

  def build(credentialsProvider: AWSCredentialsProvider): AmazonS3 = {
    // Client-side encryption is not built in: stored contents would not be encrypted as configured.
    if (config.encryptionKeys.nonEmpty)
      throw new DravivoRuntimeException(s"${Configuration.EncryptionKeys} is set, but client-side encryption of S3 contents is not available in this runtime.")

    val clientConfiguration = new ClientConfiguration()
    config.maxConnections.foreach(clientConfiguration.setMaxConnections)
    config.clientExecutionTimeout.foreach(clientConfiguration.setClientExecutionTimeout)
    config.connectionTimeout.foreach(clientConfiguration.setConnectionTimeout)
    config.socketTimeout.foreach(clientConfiguration.setSocketTimeout)
    config.requestTimeout.foreach(clientConfiguration.setRequestTimeout)
    if (config.useV2Auth) clientConfiguration.setSignerOverride("S3SignerType")
    config.sslContext.foreach(context =>
      clientConfiguration.getApacheHttpClientConfig.setSslSocketFactory(new SSLConnectionSocketFactory(context)))

    val builder = AmazonS3ClientBuilder.standard()
      .withCredentials(credentialsProvider)
      .withClientConfiguration(clientConfiguration)
      .withForceGlobalBucketAccessEnabled(config.forceGlobalBucketAccessEnabled)
      // Contents are sent from a file (see AmazonS3StorageService), so their hash is known before they are sent
      // and the chunked uploads of signed streams are not needed.
      .withChunkedEncodingDisabled(true)
    config.endPoint match {
      case Some(endPoint) =>
        builder.setEndpointConfiguration(new EndpointConfiguration(endPoint, config.region.orNull))
      case None =>
        config.region.foreach(builder.setRegion)
    }
    if (logger.isDebugEnabled)
      logger.debug(s"S3 client for bucket '${config.bucketName}'${config.endPoint.map(e => s" at $e").getOrElse("")}${config.region.map(r => s" in region $r").getOrElse("")}")
    builder.build()
  }
}

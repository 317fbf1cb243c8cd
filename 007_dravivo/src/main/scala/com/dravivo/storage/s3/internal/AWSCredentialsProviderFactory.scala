/*
 * Picks the credentials provider for the S3 client: token-service credentials when that service is
 * configured, otherwise a fixed provider built from the configured access key pair.
 */
package com.dravivo.storage.s3.internal

import com.amazonaws.auth._

private[internal] object AWSCredentialsProviderFactory {

  def apply(tokenHandler: TokenHandler, config: Configuration): AWSCredentialsProvider = {
    if (config.isTokenServiceConfigured) {
      new TokenServiceCredentialsProvider(tokenHandler)
    } else {
      new AWSStaticCredentialsProvider(
        new BasicAWSCredentials(config.accessKeyId.get, config.secretAccessKey.get)
      )
    }
  }

}

package com.dravivo.storage.s3.internal

import com.amazonaws.services.s3.AmazonS3
import com.dravivo.configuration.ConfigParam
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

/**
 * Hands out the S3 client for the current settings. It is built at first use; a settings update that
 * changes an S3 setting builds a new one when the new settings are valid (else the validator logs why and
 * the client stays as it was).
 */
private[internal] class ClientProvider(config: Configuration,
                                       tokenHandler: TokenHandler,
                                       clientBuilder: S3ClientBuilder,
                                       validator: S3ConfigurationValidator) {

  @volatile private var current: Option[AmazonS3] = None

  def client: AmazonS3 = current.getOrElse(synchronized {
    current.getOrElse {
      if (!validator.isValid(logIssues = true))
        throw new DravivoRuntimeException("The S3 storage settings are not valid (see the log of StorageS3).")
      val created = build()
      current = Some(created)
      created
    }
  })

  def handleConfigurationUpdate(updatedKeys: Set[ConfigParam]): Unit =
    if (updatedKeys.exists(config.keys.contains)) synchronized {
      if (current.isDefined && validator.isValid(logIssues = true)) {
        val old = current
        current = Some(build())
        old.foreach(_.shutdown())
      }
    }

  private def build(): AmazonS3 = clientBuilder.build(AWSCredentialsProviderFactory(tokenHandler, config))
}

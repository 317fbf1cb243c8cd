package com.dravivo.storage.s3.internal

import com.amazonaws.auth.{AWSCredentials, AWSCredentialsProvider}

/** Gives the temporary S3 credentials of the token service. */
private[internal] trait TokenHandler {
  /** The current credentials of the token service. */
  def credentials: AWSCredentials

  /** Runs after each settings update: the token service settings may have changed. */
  def handleConfigurationUpdate(): Unit
}

/** The S3 client's credentials, from the token service. */
private[internal] class TokenServiceCredentialsProvider(tokenHandler: TokenHandler) extends AWSCredentialsProvider {
  override def getCredentials: AWSCredentials = tokenHandler.credentials

  override def refresh(): Unit = ()
}

package com.dravivo.storage.s3.internal

/** The settings of the token service that hands out temporary S3 credentials. */
private[internal] final case class TokenServiceConfiguration(url: String,
                                                             username: String,
                                                             password: String,
                                                             retryIntervalInSeconds: Option[Int],
                                                             refreshPercentage: Option[Int],
                                                             timeoutInSeconds: Option[Int])

private[internal] object TokenServiceConfiguration {
  /** The token service configuration, when its URL, user name and password are all set. */
  def apply(url: Option[String], username: Option[String], password: Option[String], retryIntervalInSeconds: Option[Int],
            refreshPercentage: Option[Int], timeoutInSeconds: Option[Int]): Option[TokenServiceConfiguration] =
    for (u <- url; n <- username; p <- password)
      yield TokenServiceConfiguration(u, n, p, retryIntervalInSeconds, refreshPercentage, timeoutInSeconds)
}

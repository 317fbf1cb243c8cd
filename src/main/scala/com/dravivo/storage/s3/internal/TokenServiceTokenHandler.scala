package com.dravivo.storage.s3.internal

// Stand-in: the token service (an outside host handing out temporary S3 credentials) is not part of this
// build and its protocol is not known here. This handler gives no credentials: with the token service
// configured (and no static keys), S3 calls fail with a clear message. Static keys (AccessKeyId and
// SecretAccessKey) work as usual.

import com.amazonaws.auth.AWSCredentials
import com.dravivo.http.internal.InternalHttp
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

/** The clock of the token handler. */
private[internal] class DateTimeNow

/** The scheduler of the token handler's refreshes. */
private[internal] class ThreadPoolScheduler

private[internal] class TokenServiceTokenHandler(http: InternalHttp,
                                                 config: Configuration,
                                                 now: DateTimeNow,
                                                 scheduler: ThreadPoolScheduler,
                                                 runtimeVersion: () => String,
                                                 logger: ILogNode) extends TokenHandler {

  private def unavailable = s"The S3 token service (${Configuration.TokenServiceUrl}) is not available in this runtime; " +
    s"set ${Configuration.AccessKeyId} and ${Configuration.SecretAccessKey} instead."

  override def credentials: AWSCredentials = throw new DravivoRuntimeException(unavailable)

  override def handleConfigurationUpdate(): Unit =
    if (config.isTokenServiceConfigured) logger.error(unavailable)
}

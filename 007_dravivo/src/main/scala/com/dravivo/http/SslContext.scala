/*
 * Builds the TLS context a service uses for outgoing connections. A client certificate is loaded
 * from a PKCS12 file only when both a file and a password are configured; otherwise the context
 * presents no client certificate. Either way, the caller's trust managers decide which servers are
 * accepted, and the result keeps the certificate path alongside the context.
 */
package com.dravivo.http

import java.nio.file.{Files, Path}
import java.security.KeyStore
import javax.net.ssl.{KeyManager, KeyManagerFactory, SSLContext, SSLSocketFactory, TrustManager}

import com.dravivo.http.configuration.CertificateInfo
import com.dravivo.integration.util.AutoCloseableUtil
import com.dravivo.logging.ILogNode

/**
 * Holds the path of the loaded client certificate file, or None when the context was built without
 * one.
 */
case class SslContext(context: SSLContext, clientCertificateFilePath: Option[Path]) {
  /**
   * The socket factory is fetched on first use and then reused.
   */
  lazy val socketFactory: SSLSocketFactory = context.getSocketFactory
}

object SslContext {
  def apply(certificateInfo: CertificateInfo, trustManagers: Array[TrustManager], serviceIdentifier: String, logger: ILogNode): SslContext = {
    // Wrapping in Option treats a null certificateInfo the same as an absent file or password.
    val certificateFile = Option(certificateInfo).flatMap(_.certificateFile)
    val password = Option(certificateInfo).flatMap(_.password)

    (certificateFile, password) match {
      // This branch runs only when both are set, so a file with no password falls through to the
      // no-certificate case.
      case (Some(file), Some(pass)) => createWithClientCertificate(trustManagers, serviceIdentifier, logger, file, pass)
      case _ => createWithoutClientCertificate(trustManagers, serviceIdentifier, logger)
    }
  }

  private def createWithClientCertificate(trustManagers: Array[TrustManager], serviceIdentifier: String, logger: ILogNode, file: Path, password: String): SslContext = {
    val clientCertPassword = password.toCharArray
    val keyStore = KeyStore.getInstance("PKCS12")
    // The stream is closed once loading finishes; a bad file or wrong password makes load throw,
    // and no context is built.
    AutoCloseableUtil.using(Files.newInputStream(file))(stream => {
      keyStore.load(stream, clientCertPassword)
    })

    val keyManagerFactory = KeyManagerFactory.getInstance("SunX509")
    // The store password also unlocks the private keys, so both must match.
    keyManagerFactory.init(keyStore, clientCertPassword)

    val sslContext = SSLContext.getInstance("SSL")
    // A null random source lets the platform pick its default.
    sslContext.init(keyManagerFactory.getKeyManagers, trustManagers, null)

    val aliases = keyStore.aliases
    while (aliases.hasMoreElements) {
      val alias = aliases.nextElement
      // Each alias is logged with its certificate text, or with nothing added when the alias holds
      // no certificate.
      val certificateMessage = Option(keyStore.getCertificate(alias)).fold("") { certificate => "\n" + certificate }
      logger.info(s"Added a client certificate for $serviceIdentifier.$certificateMessage")
    }

    SslContext(sslContext, Some(file))
  }

  private def createWithoutClientCertificate(trustManagers: Array[TrustManager], serviceIdentifier: String, logger: ILogNode): SslContext = {
    // An empty key manager array means no client certificate is offered during the handshake.
    val keyManagers = Array[KeyManager]()
    val sslContext = SSLContext.getInstance("SSL")
    sslContext.init(keyManagers, trustManagers, null)
    logger.info(s"No client certificate for $serviceIdentifier")

    SslContext(sslContext, None)
  }
}

package com.dravivo.basis.conf

import java.io.{File, FileInputStream}
import java.security.KeyStore
import java.security.cert.{CertificateFactory, X509Certificate}

import com.dravivo.logging.ILogNode
import javax.net.ssl.{SSLContext, TrustManagerFactory, X509TrustManager}

import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * Makes the runtime's outgoing TLS connections trust the CA certificates named in the settings
 * (CACertificates) besides the JVM's own trusted CAs. Without such settings the JVM's defaults stay.
 */
class CertificateProcessor(logger: ILogNode) {

  private val jvmDefault: SSLContext = SSLContext.getDefault

  /** Reads the CA certificates named in the configuration and installs the resulting trust as the default. */
  def afterConfigurationUpdated(configuration: Configuration): Unit = {
    val files = configuration.getCACertificates.asScala.toSeq
    if (files.isEmpty) {
      SSLContext.setDefault(jvmDefault)
    } else {
      val certificates = files.flatMap(read)
      val keyStore = KeyStore.getInstance(KeyStore.getDefaultType)
      keyStore.load(null, null)
      jvmTrustManager.getAcceptedIssuers.zipWithIndex.foreach { case (c, i) => keyStore.setCertificateEntry(s"jvm-$i", c) }
      certificates.zipWithIndex.foreach { case (c, i) => keyStore.setCertificateEntry(s"configured-$i", c) }
      val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
      trustManagers.init(keyStore)
      val context = SSLContext.getInstance("TLS")
      context.init(null, trustManagers.getTrustManagers, null)
      SSLContext.setDefault(context)
      logger.info(s"Trusting ${certificates.size} configured CA certificate(s) besides the JVM's own.")
    }
  }

  private def jvmTrustManager: X509TrustManager = {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    factory.init(null: KeyStore)
    factory.getTrustManagers.collectFirst { case t: X509TrustManager => t }
      .getOrElse(throw new IllegalStateException("The JVM has no X.509 trust manager."))
  }

  /** The certificates of a PEM or DER file. */
  private def read(file: File): Seq[X509Certificate] = {
    if (!file.isFile) throw new IllegalArgumentException(s"CA certificate file '$file' does not exist.")
    Using.resource(new FileInputStream(file)) { in =>
      CertificateFactory.getInstance("X.509").generateCertificates(in).asScala.collect { case c: X509Certificate => c }.toSeq
    }
  }
}

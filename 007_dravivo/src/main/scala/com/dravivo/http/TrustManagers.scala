/*
 * Produces trust managers that accept both the JVM's bundled CA certificates and extra CA
 * certificates read from the given file paths. The bundled keystore is loaded into memory,
 * extended, and then handed to a trust manager factory. The returned array is suitable for the
 * trustManagers argument of SslContext.
 */
package com.dravivo.http

import java.nio.file.{Files, Paths}
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.UUID

import com.dravivo.integration.util.AutoCloseableUtil
import javax.net.ssl.{TrustManager, TrustManagerFactory}

object TrustManagers {
  def apply(caCertificatePaths: List[String], javaKeyStorePassword: String): Array[TrustManager] = {
    val javaHomeDir = System.getProperty("java.home")
    val keyStorePath = Paths.get(javaHomeDir, "lib", "security", "cacerts")
    val keyStore = KeyStore.getInstance("JKS")
    AutoCloseableUtil.using(Files.newInputStream(keyStorePath))((stream) => {
      // The password must match the JVM keystore, or loading throws.
      keyStore.load(stream, javaKeyStorePassword.toCharArray)
    })
    val certFactory = CertificateFactory.getInstance("X.509")

    caCertificatePaths.foreach(path => {
      AutoCloseableUtil.using(Files.newInputStream(Paths.get(path)))(stream => {
        val caCertificate = certFactory.generateCertificate(stream)
        // A random alias keeps the added entries from replacing each other or existing ones; only
        // the in-memory copy changes.
        keyStore.setCertificateEntry(UUID.randomUUID().toString, caCertificate)
      })
    })

    val trustManagerFactory = TrustManagerFactory.getInstance("SunX509")
    // Init runs after every certificate is added, so the added ones are trusted.
    trustManagerFactory.init(keyStore)
    trustManagerFactory.getTrustManagers
  }
}

package com.dravivo.http.configuration

import java.nio.file.Path

/** The proxy outgoing HTTP requests go through. */
sealed trait InternalProxyConfiguration

case object NoProxy extends InternalProxyConfiguration

case class ProxyWithoutCredentials(host: String, port: Int) extends InternalProxyConfiguration

case class ProxyWithCredentials(host: String, port: Int, user: String, password: String) extends InternalProxyConfiguration {
  override def toString: String = s"ProxyWithCredentials($host,$port,$user,****)"
}

/** A client certificate (PKCS12 file) and the password that opens it. */
case class CertificateInfo(certificateFile: Option[Path], password: Option[String])

/*
 * Exposes a legacy-cookie flag, plus a Jetty HttpConfiguration slot that only this package can
 * read or set.
 */
package com.dravivo.m2ee.appcontainer

import org.eclipse.jetty.server.HttpConfiguration

trait Configuration {
  def allowLegacyCookies: Boolean

  // package-private
  private[appcontainer] def httpConfiguration: Option[HttpConfiguration]

  // package-private
  private[appcontainer] def httpConfiguration_=(httpConfiguration: HttpConfiguration): Unit
}

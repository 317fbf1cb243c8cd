/*
 * An OSGi component that registers one boolean parameter with the configuration registry and keeps
 * the request cookie compliance of a Jetty HttpConfiguration in line with it. Compliance is
 * applied again when the HttpConfiguration is assigned and after each configuration update. Until
 * a configuration is assigned, updates change nothing in Jetty.
 */
package com.dravivo.m2ee.appcontainer

import com.dravivo.configuration.ConfigTypes.asParam
import com.dravivo.configuration.{ConfigParam, ConfigTypes, ConfigValue, ConfigurationEventHandler, ConfigurationRegistry}
import com.dravivo.logging.{ILogManager, ILogNode}
import org.eclipse.jetty.http.CookieCompliance
import org.eclipse.jetty.server.HttpConfiguration
import org.osgi.service.component.annotations._
import org.osgi.service.event.EventHandler

@Component(
  service = Array(
    classOf[Configuration],
    classOf[EventHandler],
  ),
  property = Array(
    "event.topics:String=com/dravivo/events/configuration/updated",
    "event.topics:String=com/dravivo/events/model/loaded",
  ),
)
class ConfigurationImpl @Activate() (
  @Reference
  private[this] val logManager: ILogManager,
  @Reference
  private[this] val configurationRegistry: ConfigurationRegistry,
) extends Configuration
  with com.dravivo.configuration.Configuration
  with ConfigurationEventHandler {

  /**
   * Stays None until the setter runs, so earlier updates have no Jetty object to change.
   */
  private var _httpConfiguration: Option[HttpConfiguration] = None

  // Constants to configure Jetty
  private val AllowLegacyCookiesKey = asParam("RequestHandling.AllowLegacyCookies")

  /**
   * The flag defaults to false, which selects strict RFC6265 parsing.
   */
  override val config: scala.collection.mutable.Map[ConfigParam, ConfigValue] = {
    scala.collection.mutable.Map(
      AllowLegacyCookiesKey -> ConfigValue(ConfigTypes.Boolean, false),
    )
  }
  override val logger: ILogNode = logManager.getLogNode("M2EE")

  override def allowLegacyCookies: Boolean = config(AllowLegacyCookiesKey).value.asInstanceOf[Boolean]

  def httpConfiguration: Option[HttpConfiguration] = _httpConfiguration

  def httpConfiguration_=(httpConfiguration: HttpConfiguration): Unit = {
    // Option(null) gives None, so passing null clears the slot.
    _httpConfiguration = Option(httpConfiguration)
    configureLegacyCookieCompliance()
  }

  // This runs during construction, after config and the key constant are initialised.
  configurationRegistry.registerConfigurationParams(keys)

  override def getConfiguration: com.dravivo.configuration.Configuration = this

  /**
   * Which keys changed is ignored; compliance is applied again on every update.
   */
  override protected def afterConfigurationUpdated(configKeys: Set[ConfigParam]): Unit = {
    configureLegacyCookieCompliance()
  }

  /**
   * Does nothing unless an HttpConfiguration is present.
   */
  private def configureLegacyCookieCompliance(): Unit = {
    // For example, true sets RFC6265_LEGACY, and false sets RFC6265.
    if (allowLegacyCookies) {
      httpConfiguration.foreach(_.setRequestCookieCompliance(CookieCompliance.RFC6265_LEGACY))
    } else {
      httpConfiguration.foreach(_.setRequestCookieCompliance(CookieCompliance.RFC6265))
    }
  }
}

/*
 * Trait for configuration: each implementer lists typed ConfigEntry values in configEntries, and
 * their defaults fill the mutable config map the first time it is read. Call setLogManager and
 * setConfigurationRegistry first, then init, which registers keys with the registry. Each entry
 * reads its current value back from config, and resetConfig writes the defaults in again.
 */
package com.dravivo.connectionbus.configuration

import java.io.File

import com.dravivo.configuration.ConfigTypes.{Boolean => ConfigBoolean, File => ConfigFile, Int => ConfigInt, Long => ConfigLong, String => ConfigString}
import com.dravivo.configuration.{Configuration, ConfigParam, ConfigValue, ConfigurationEventHandler, ConfigurationRegistry}
import com.dravivo.configuration.ConfigTypes
import com.dravivo.logging.{ILogManager, ILogNode}

import scala.reflect.ClassTag

trait ConfigurationService extends Configuration with ConfigurationEventHandler {

  /**
   * Null until setLogManager runs, and the lazy logger keeps whatever it held when first read.
   */
  private var _logger: ILogNode = _

  // Only available after setLogManager has been called
  lazy val logger: ILogNode = _logger

  protected var configRegistry: ConfigurationRegistry = _

  def setLogManager(logManager: ILogManager): Unit = _logger = logManager.getLogNode("ConnectionBus")

  def setConfigurationRegistry(configurationRegistry: ConfigurationRegistry): Unit = configRegistry = configurationRegistry

  /**
   * Throws if setConfigurationRegistry has not run, since configRegistry is still null.
   */
  def init(): Unit = configRegistry.registerConfigurationParams(keys)

  override def getConfiguration: Configuration = this

  case object CaseInsensitiveBoolean extends ConfigTypes.ConfigType {

    def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): Any = value match {
      // Lowercasing lets "TRUE" or "True" parse the same as "true".
      case str: String => ConfigBoolean.parse(param, str.toLowerCase(), configTypePropsValues)
      case _ => ConfigBoolean.parse(param, value, configTypePropsValues)
    }
  }

  def configEntries: List[ConfigEntry[_]]

  /**
   * Mutable so that resetConfig and later updates can replace values in place.
   */
  override lazy val config: scala.collection.mutable.Map[ConfigParam, ConfigValue] = scala.collection.mutable.Map[ConfigParam, ConfigValue](configEntries.map(_.toMapEntry):_*)

  def basePath: File = configRegistry.basePath

  def resetConfig(): Unit =
    // Puts every entry's default back into config, overwriting any value set since.
    configEntries.foreach { entry => ((key: ConfigParam, value: ConfigValue) => config(key) = value).tupled(entry.toMapEntry) }

  case class ConfigEntry[A](name: String,
                            defaultValue: Option[A] = None,
                            configTypePropsValues: Map[String, Any] = Map.empty,
                            specialConfigType: Option[ConfigTypes.ConfigType] = None)(implicit ct: ClassTag[A]) {

    /**
     * An empty string counts as unset, so a value of "" gives None, as does null.
     */
    def value: Option[A] = Option(config(configParam).value.asInstanceOf[A]).filterNot(_ == "")

    private def initialConfigValue: ConfigValue = new ConfigValue(configType, defaultValue.orNull, configTypePropsValues)

    def toMapEntry: (ConfigParam, ConfigValue) = configParam -> this.initialConfigValue

    /**
     * An explicit specialConfigType wins; otherwise the ClassTag picks the type, and an unlisted
     * type such as Double throws on first use.
     */
    lazy val configType: ConfigTypes.ConfigType = specialConfigType.getOrElse({
      val cType = implicitly[ClassTag[A]]
      cType match {
        case ClassTag.Boolean => CaseInsensitiveBoolean
        case ClassTag.Int => ConfigInt
        case ClassTag.Long => ConfigLong
        case ConfigurationService.FileType => ConfigFile
        case ConfigurationService.StringType => ConfigString
        case _ => throw new IllegalArgumentException(s"Unsupported configuration type: $cType")
      }
    })

    private val configParam: ConfigParam = ConfigTypes.asParam(name)
  }
}

object ConfigurationService {
  /**
   * Compared by equality against an entry's ClassTag in configType.
   */
  val StringType: ClassTag[Nothing] = ClassTag(classOf[String])
  val FileType: ClassTag[Nothing] = ClassTag(classOf[File])
}

package com.dravivo.basis.conf

import scala.beans.BeanProperty

/**
  * A named configuration setting.
  *
  * @constructor creates a new configuration setting
  * @param name the setting name
  * @param value the setting value
  */
class ConfigurationSetting(val name: String, @BeanProperty var value: String) {

  /**
    * Checks the current [[value]] and modifies if needed.
    *
    * @param config a map containing existing settings
    * @param cc a checker implementation to perform the actual check
    * @param overwrite whether to overwrite an existing value, if present in the config map
    */
  def checkValue(
      config: java.util.Map[String, Object],
      cc: ConfigValueChecker,
      overwrite: java.lang.Boolean
  ): Unit = {
    // The checker's return value always replaces the stored value; the overwrite flag is only
    // passed on to the checker.
    this.value = cc.checkString(config, this.name, this.value, overwrite)
  }
}

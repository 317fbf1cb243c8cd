package com.dravivo.basis.conf

/** Checks the value of a configuration setting against the existing settings and gives the value to keep. */
trait ConfigValueChecker {
  /**
   * @param config    the existing settings (name -> value)
   * @param name      the setting's name
   * @param value     the setting's current value
   * @param overwrite whether an existing value in config may be replaced
   * @return the value the setting is to have
   */
  def checkString(config: java.util.Map[String, Object], name: String, value: String, overwrite: java.lang.Boolean): String
}

package com.dravivo.configuration

/**
 * The current value of a setting with the type that parses new values for it and the type's
 * properties (for example bounds).
 */
final case class ConfigValue(configType: ConfigTypes.ConfigType, value: Any, configTypePropsValues: Map[String, Any] = Map.empty) {
  /** This setting with a new value parsed by its type. */
  def withValue(param: ConfigParam, newValue: Any): ConfigValue =
    copy(value = configType.parse(param, newValue, configTypePropsValues))
}

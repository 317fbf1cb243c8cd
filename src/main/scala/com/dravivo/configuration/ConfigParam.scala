package com.dravivo.configuration

/** The key of a setting: its name as it appears in the runtime's settings. */
final case class ConfigParam(name: String) {
  override def toString: String = name
}

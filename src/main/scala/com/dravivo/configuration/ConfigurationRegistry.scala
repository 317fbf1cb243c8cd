package com.dravivo.configuration

import java.io.File

/** Knows every setting the runtime's components accept. Implemented by the runtime. */
trait ConfigurationRegistry {
  /** Registers settings of a component, so they are accepted in the runtime's settings. */
  def registerConfigurationParams(keys: Set[ConfigParam]): Unit

  /** Folder that relative paths in the settings are resolved against. */
  def basePath: File
}

package com.dravivo.configuration

import com.dravivo.logging.ILogNode

import scala.collection.mutable

/** A group of settings with their current values, keyed by setting name. */
trait Configuration {

  def config: mutable.Map[ConfigParam, ConfigValue]

  def logger: ILogNode

  /** The settings of this group. */
  def keys: Set[ConfigParam] = config.keySet.toSet

  /**
   * Takes the new values of this group's settings from values (setting name -> value); names of
   * other groups are ignored. A value its type cannot parse is logged and the old value kept.
   * Returns the settings whose value changed.
   */
  def updateConfiguration(values: scala.collection.Map[String, Any]): Set[ConfigParam] =
    config.synchronized {
      keys.flatMap { param =>
        values.get(param.name).flatMap { newValue =>
          val current = config(param)
          try {
            val updated = current.withValue(param, newValue)
            if (updated.value != current.value) {
              config(param) = updated
              Some(param)
            } else None
          } catch {
            case e: IllegalArgumentException =>
              Option(logger).foreach(_.error(e.getMessage))
              None
          }
        }
      }
    }
}

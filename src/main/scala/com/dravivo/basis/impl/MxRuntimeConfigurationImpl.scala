/*
 * Holds the core plug-in settings as a mutable map from parameter to typed value, seeded with
 * defaults, and reads each one back through a single cast helper. The getters convert on every
 * read, so a value changed in the map shows on the next call.
 */
package com.dravivo.basis.impl

import com.dravivo.basis.conf.MxRuntimeConfiguration
import com.dravivo.configuration.ConfigTypes.asParam
import com.dravivo.configuration.{ConfigParam, ConfigTypes, ConfigValue, Configuration}
import com.dravivo.connectionbus.modelsynchronization.ModelSynchronizationUpdater.UniquenessSyncMode
import com.dravivo.logging.ILogNode

import scala.concurrent.duration._

/**
 * The settings of the core plug-in (see MxRuntimeConfiguration), with their defaults:
 * ClusterSlave (false), ClusterUpgradeMaxWaitTime (ms, 600000), StorageService ("com.dravivo.storage.local"),
 * DatabaseUniqueness ("Enforce", "Diagnose" or "Disabled"), PerformDeleteFromStorage (true) and
 * LongLivedSessionTimeout (ms, 30 days).
 */
class MxRuntimeConfigurationImpl(override val logger: ILogNode) extends MxRuntimeConfiguration with Configuration {

  private val ClusterSlave = asParam("ClusterSlave")
  private val ClusterUpgradeMaxWaitTime = asParam("ClusterUpgradeMaxWaitTime")
  private val StorageService = asParam("StorageService")
  private val DatabaseUniqueness = asParam("DatabaseUniqueness")
  private val PerformDeleteFromStorage = asParam("PerformDeleteFromStorage")
  private val LongLivedSessionTimeout = asParam("LongLivedSessionTimeout")

  /**
   * The default timeout is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is past Int range,
   * so the Long literal 30L is needed.
   */
  override val config: scala.collection.mutable.Map[ConfigParam, ConfigValue] = scala.collection.mutable.Map(
    ClusterSlave -> ConfigValue(ConfigTypes.Boolean, false),
    ClusterUpgradeMaxWaitTime -> ConfigValue(ConfigTypes.Long, 600000L),
    StorageService -> ConfigValue(ConfigTypes.String, "com.dravivo.storage.local"),
    DatabaseUniqueness -> ConfigValue(ConfigTypes.String, "Enforce"),
    PerformDeleteFromStorage -> ConfigValue(ConfigTypes.Boolean, true),
    LongLivedSessionTimeout -> ConfigValue(ConfigTypes.Long, 30L * 24 * 60 * 60 * 1000)
  )

  /**
   * A parameter missing from config makes the map's apply throw NoSuchElementException.
   */
  private def value[T](param: ConfigParam): T = config(param).value.asInstanceOf[T]

  override def isClusterSlave: Boolean = value[Boolean](ClusterSlave)

  override def getMaxWaitTimeForClusterUpgrade: Long = value[Long](ClusterUpgradeMaxWaitTime)

  override def storageService: String = value[String](StorageService)

  /**
   * Spaces and case are ignored, so " Diagnose " gives DiagnoseUniqueness. Any other text, a typo
   * included, falls back to EnforceUniqueness.
   */
  override def databaseUniqueness: UniquenessSyncMode = value[String](DatabaseUniqueness).trim.toLowerCase match {
    case "disabled" => UniquenessSyncMode.Disabled
    case "diagnose" => UniquenessSyncMode.DiagnoseUniqueness
    case _ => UniquenessSyncMode.EnforceUniqueness
  }

  override def performDeleteFromStorage: Boolean = value[Boolean](PerformDeleteFromStorage)

  /**
   * The stored milliseconds become a FiniteDuration; the default 2,592,000,000 ms is 30 days.
   */
  override def longLivedSessionTimeout: FiniteDuration = value[Long](LongLivedSessionTimeout).millis
}

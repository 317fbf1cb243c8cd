/*
 * Models the project's settings document as a list of parts, and adopts each part so that its
 * container is the settings document. Runtime settings hold the password hash algorithm, the
 * rounding mode, the startup and shutdown microflow names, the optimistic locking flag and the
 * scheduled event time zone. Language settings hold the default code and the others. Hash
 * algorithms and rounding modes are closed sets of case objects, and each is parsed back from its
 * name.
 */
package com.dravivo.model.settings

import java.util

import com.dravivo.model.projects.ModelProjectDocument
import com.dravivo.modelstorage.ModelElementImpl

import scala.jdk.CollectionConverters._

/** The project's settings, in parts (runtime settings, language settings). */
class ModelProjectSettings(parts: List[ModelProjectSettingsPart]) extends ModelProjectDocument with ModelProjectSettingsExtension {
  // Sets this document as the container of each part.
  adopt(parts)

  override def getSettingsParts: util.List[ModelProjectSettingsPart] = parts.asJava
}

abstract class ModelProjectSettingsPart extends ModelElementImpl

/** The runtime settings of the project. Empty microflow names mean no such microflow. */
class ModelRuntimeSettings(
  hashAlgorithm: ModelHashAlgorithmType,
  roundingMode: ModelRoundingMode,
  afterStartupMicroflow: String,
  beforeShutdownMicroflow: String,
  enableDataStorageOptimisticLocking: Boolean,
  scheduledEventTimeZoneCode: String
) extends ModelProjectSettingsPart with ModelRuntimeSettingsExtension {

  override def getHashAlgorithm: ModelHashAlgorithmType = hashAlgorithm

  override def getRoundingMode: ModelRoundingMode = roundingMode

  def getAfterStartupMicroflow: String = afterStartupMicroflow

  def getBeforeShutdownMicroflow: String = beforeShutdownMicroflow

  def getEnableDataStorageOptimisticLocking: Boolean = enableDataStorageOptimisticLocking

  def getScheduledEventTimeZoneCode: String = scheduledEventTimeZoneCode
}

/** The languages of the project (codes such as "en_US") and the default one. */
class ModelLanguageSettings(defaultLanguageCode: String, languageCodes: List[String]) extends ModelProjectSettingsPart {

  def getDefaultLanguageCode: String = defaultLanguageCode

  /** All language codes, the default one included. */
  def getLanguageCodes: util.List[String] = (defaultLanguageCode :: languageCodes.filterNot(_ == defaultLanguageCode)).asJava
}

/** The algorithm the project hashes passwords with. */
sealed abstract class ModelHashAlgorithmType(name: String) {
  /**
   * valueOf matches against this name, so changing it changes which texts parse to this value.
   */
  override def toString: String = name
}

object ModelHashAlgorithmType {
  case object MD5 extends ModelHashAlgorithmType("MD5")
  case object SHA256 extends ModelHashAlgorithmType("SHA256")
  case object SSHA256 extends ModelHashAlgorithmType("SSHA256")
  case object BCRYPT extends ModelHashAlgorithmType("BCRYPT")

  /**
   * valueOf searches only this list, so a new algorithm object must be added here too, or its name
   * is rejected.
   */
  val values: List[ModelHashAlgorithmType] = List(MD5, SHA256, SSHA256, BCRYPT)

  /**
   * Matches case-insensitively, so "bcrypt" gives BCRYPT; any unknown name, null included, throws
   * IllegalArgumentException.
   */
  def valueOf(name: String): ModelHashAlgorithmType = values.find(_.toString.equalsIgnoreCase(name))
    .getOrElse(throw new IllegalArgumentException(s"Unknown hash algorithm '$name'"))
}

/** How the project rounds decimals. */
sealed abstract class ModelRoundingMode(name: String) {
  override def toString: String = name
}

object ModelRoundingMode {
  case object HALFEVEN extends ModelRoundingMode("HALFEVEN")
  case object HALFUP extends ModelRoundingMode("HALFUP")

  val values: List[ModelRoundingMode] = List(HALFEVEN, HALFUP)

  def valueOf(name: String): ModelRoundingMode = values.find(_.toString.equalsIgnoreCase(name))
    .getOrElse(throw new IllegalArgumentException(s"Unknown rounding mode '$name'"))
}

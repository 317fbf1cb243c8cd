/*
 * Checks whether the current S3 Configuration is usable, and can log each problem it finds.
 * Credentials pass when both static keys are present; otherwise every token service setting must
 * be present and its numeric values in range. Encryption passes when every configured key names an
 * algorithm the JVM's KeyGenerator recognises. isValid joins the two checks with a short-circuit
 * and, so encryption is not checked or logged when the credentials fail.
 */
package com.dravivo.storage.s3.internal

import java.security.NoSuchAlgorithmException

import cats.data.ValidatedNel
import cats.implicits._
import com.dravivo.logging.ILogNode

class S3ConfigurationValidator(config: Configuration, logger: ILogNode) {

  import config._

  def isValid(logIssues: Boolean): Boolean = {
    isCredentialsConfigurationValid(logIssues) &&
      isEncryptionConfigurationValid(logIssues)
  }

  def isCredentialsConfigurationValid(logIssues: Boolean): Boolean = {
    // If neither static key is set, the result is false with no warning, because the token service
    // is the expected alternative; if only one is set, the missing one is named in a warning.
    val staticCredentialsConfigured = (accessKeyId.isDefined, secretAccessKey.isDefined) match {
      case (false, false) => {
        false
      }

      case (false, _) => {
        if (logIssues) logger.warn(s"Updating S3 credentials not effective: ${Configuration.AccessKeyId} key missing")
        false
      }

      case (_, false) => {
        if (logIssues) logger.warn(s"Updating S3 credentials not effective: ${Configuration.SecretAccessKey} key missing")
        false
      }

      case (true, true) => {
        true
      }
    }

    // Without complete static credentials the token service configuration has to be valid
    if (!staticCredentialsConfigured) {
      // Call all validations below, then combine any errors. This will ensure that dependent configurations can provide information
      val resultAsWarnings = validateTokenServiceConfiguration()
      // swap turns an Invalid result into its list of issues, so the foreach only runs, and only
      // logs, when something is wrong.
      resultAsWarnings.swap.foreach { issues =>
        if (logIssues) issues.toList.foreach(logger.warn)
      }

      // Both validations run before their results are combined, so missing keys and bad values are
      // all reported in a single pass.
      val resultAsErrors = validateTokenServiceConfigurationValues()
      resultAsErrors.swap.foreach { issues =>
        if (logIssues) issues.toList.foreach(logger.error)
      }

      // Return only the actual validation state
      resultAsWarnings.isValid && resultAsErrors.isValid
    } else {
      true
    }
  }

  def isEncryptionConfigurationValid(logIssues: Boolean): Boolean = {
    def validateAlgorithm(algorithm: String): Boolean = {
      try {
        javax.crypto.KeyGenerator.getInstance(algorithm)
        true
      } catch {
        case e: NoSuchAlgorithmException => {
          if (logIssues) logger.error(s"Updating s3 encryption key failed: algorithm invalid (${e.getMessage})")
          false
        }
      }
    }

    // forall stops at the first unknown algorithm, so only that one is logged; an empty key list
    // passes.
    val allOk = encryptionKeys.forall(e => validateAlgorithm(e(EncryptionKeyItems.Algorithm)))
    if (!allOk && logIssues) {
      logger.error("Updating s3 encryption key failed: algorithm not specified for some items?")
    }
    allOk
  }

  private def validateTokenServiceConfiguration(): ValidatedNel[String, Unit] = {
    // toValidNel turns a missing value into its key name, and mapN collects every miss: without
    // URL and password the warning lists both names, comma-separated, before "key(s) missing".
    val tokenServiceUrlV = tokenServiceUrl.toValidNel(s"${Configuration.TokenServiceUrl}")
    val accessKeyIdV = tokenServiceUsername.toValidNel(s"${Configuration.TokenServiceUsername}")
    val secretAccessKeyV = tokenServicePassword.toValidNel(s"${Configuration.TokenServicePassword}")

    (tokenServiceUrlV, accessKeyIdV, secretAccessKeyV)
      .mapN((_, _, _) => ())
      .leftMap(_.toList.mkString(", "))
      .leftMap(issue => s"Updating Token service credentials not effective: $issue key(s) missing")
      .toValidatedNel
      .void
  }

  private def validateTokenServiceConfigurationValues(): ValidatedNel[String, Unit] = {
    val refreshPercentageV = refreshPercentage match {
      // Both ends are inclusive, so 0 and 99 pass and 100 fails; an unset value passes.
      case Some(value) if value < 0 || value > 99 => s"${Configuration.TokenServiceRefreshPercentage} should be between 0 and 99, it is $value".invalidNel[Unit]
      case _ => ().validNel[String]
    }

    val retryIntervalInSecondsV = retryIntervalInSeconds match {
      // A retry interval of 0 is allowed, but the timeout below must be at least 1, so 0 fails
      // there.
      case Some(value) if value < 0 => s"${Configuration.TokenServiceRetryIntervalInSeconds} should be greater than or equal to 0".invalidNel[Unit]
      case _ => ().validNel[String]
    }

    val timeoutInSecondsV = tokenServiceTimeoutInSeconds match {
      case Some(value) if value <= 0 => s"${Configuration.TokenServiceTimeoutInSeconds} should be greater than 0".invalidNel[Unit]
      case _ => ().validNel[String]
    }

    (refreshPercentageV, retryIntervalInSecondsV, timeoutInSecondsV)
      .mapN((_, _, _) => ())
      .leftMap(_.toList.mkString(", "))
      .toValidatedNel
      .void
  }
}

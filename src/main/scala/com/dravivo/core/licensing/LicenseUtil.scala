package com.dravivo.core.licensing

import java.util.concurrent.ConcurrentHashMap

import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IUser

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

/**
 * The runtime's licence. A key is installed through the settings (LicenseKey) or SetLicenseKeyAction,
 * and is accepted only when its signature verifies against a key the runtime trusts. This runtime
 * carries no trusted signing key, so every key is refused and the runtime stays unlicensed: it then
 * runs as the development edition, with a limited number of named users and a limited run time
 * after which requests to the database fail until the runtime is restarted.
 */
class LicenseUtil(logger: ILogNode, configuredKey: () => Option[String]) {
  import LicenseUtil._

  private def clock(): Long = System.currentTimeMillis()

  @volatile private var startedAt: Long = clock()
  @volatile private var license: Option[License] = None
  private val namedUsers = ConcurrentHashMap.newKeySet[String]()

  /** Reads the configured key, if any; without a valid one the runtime runs unlicensed. */
  def initializeLicense(): Unit = {
    startedAt = clock()
    configuredKey().map(_.trim).filter(_.nonEmpty) match {
      case None =>
        license = None
        logger.info(s"No licence installed; running unlicensed (development edition: at most $MaxUnlicensedUsers named users, " +
          s"requests to the database stop after ${MaxUnlicensedRunTime.toHours} hours).")
      case Some(key) =>
        try install(key)
        catch {
          case e: LicenseException =>
            license = None
            logger.error("The configured licence key was refused: " + e.getMessage + " Running unlicensed.")
        }
    }
  }

  /** Installs a licence key; throws LicenseException when the key cannot be verified. */
  def setLicenseKey(key: String): Unit = install(Option(key).map(_.trim).getOrElse(""))

  private def install(key: String): Unit = {
    if (key.isEmpty) throw new LicenseException("The licence key is empty.")
    license = Some(LicenseVerifier.verify(key))
    logger.info("Licence installed.")
  }

  def isLicensed: Boolean = license.isDefined

  /** An unlicensed runtime runs as the development edition. */
  def isDeveloperEdition: Boolean = license.isEmpty

  /** Throws LicenseException when an unlicensed runtime has run longer than it may. */
  def checkRuntimeDuration(): Unit =
    if (license.isEmpty && clock() - startedAt > MaxUnlicensedRunTime.toMillis)
      throw new LicenseException(s"This unlicensed runtime has run for more than ${MaxUnlicensedRunTime.toHours} hours. Restart it to go on.")

  /** Throws LicenseException when the user would exceed the number of named users the licence allows. */
  def checkSession(user: IUser): Unit = {
    val name = user.getName()
    if (!namedUsers.contains(name)) {
      if (maxNamedUsers > 0 && namedUsers.size >= maxNamedUsers)
        throw new LicenseException(s"The licence allows at most $maxNamedUsers named users.")
      namedUsers.add(name)
    }
  }

  /** The number of named users allowed (0: no limit). */
  def maxNamedUsers: Int = license.map(_.namedUsers).getOrElse(MaxUnlicensedUsers)

  /** The number of concurrent sessions allowed (0: no limit). */
  def maxConcurrentSessions: Long = license.map(_.concurrentSessions).getOrElse(0L)

  /** What the licence says, for the licence info action. */
  def getLicenseInfo: java.util.Map[String, AnyRef] = {
    val info = new java.util.LinkedHashMap[String, AnyRef]()
    info.put("licensed", java.lang.Boolean.valueOf(isLicensed))
    info.put("edition", if (isDeveloperEdition) "development" else "production")
    info.put("named_users", Integer.valueOf(maxNamedUsers))
    info.put("concurrent_sessions", java.lang.Long.valueOf(maxConcurrentSessions))
    info.put("named_users_seen", Integer.valueOf(namedUsers.size))
    if (license.isEmpty) {
      info.put("max_run_time_ms", java.lang.Long.valueOf(MaxUnlicensedRunTime.toMillis))
      info.put("run_time_ms", java.lang.Long.valueOf(clock() - startedAt))
    }
    info
  }

  /** The named users that have signed in since the start. */
  def getNamedUsers: Set[String] = namedUsers.asScala.toSet
}

object LicenseUtil {
  val MaxUnlicensedUsers: Int = 6
  val MaxUnlicensedRunTime: FiniteDuration = 4.hours
}

/** What a verified licence grants. */
final case class License(namedUsers: Int, concurrentSessions: Long)

/**
 * Verifies licence keys. A key is valid only when it is signed with a licence signing key this
 * runtime trusts; none is shipped with it, so no key can be verified here and every key is refused.
 */
object LicenseVerifier {
  def verify(key: String): License =
    throw new LicenseException("The licence key cannot be verified by this runtime: it trusts no licence signing key.")
}

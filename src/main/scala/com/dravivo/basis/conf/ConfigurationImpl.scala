/*
 * Holds the settings in a concurrent map and parses each typed value on every call, so changes
 * made through updateConfiguration take effect at the next read; XASId alone is fixed at
 * construction. Absent settings give defaults; values that cannot be parsed throw
 * IllegalArgumentException from the getter that reads them. Relative file paths resolve against
 * the runtime path.
 */
package com.dravivo.basis.conf

import java.io.File
import java.util.UUID

import com.dravivo.core.conf.Configuration.ScheduledEventExecution

import scala.jdk.CollectionConverters._

/**
 * The runtime's settings, taken from the settings the app container read (setting name -> value;
 * values are texts, numbers, booleans or lists). A setting that is absent takes its default.
 * Values changed later (UpdateConfigurationAction) come in through updateConfiguration.
 */
class ConfigurationImpl(initialSettings: java.util.Map[String, AnyRef]) extends Configuration {
  import ConfigurationImpl._

  /**
   * ConcurrentHashMap rejects null values, which is why nulls are skipped here and null updates
   * become removals.
   */
  private val settings = new java.util.concurrent.ConcurrentHashMap[String, AnyRef]()
  Option(initialSettings).foreach(_.asScala.foreach { case (k, v) => if (v != null) settings.put(k, v) })

  // Generated once when the settings name none, so it stays the same for the runtime's life.
  private val xasId: String = Option(settings.get(XASId)).map(_.toString).getOrElse(UUID.randomUUID().toString)

  @volatile private var mxRuntimeConfiguration: MxRuntimeConfiguration = _

  def setMxRuntimeConfiguration(config: MxRuntimeConfiguration): Unit = mxRuntimeConfiguration = config

  override def getMxRuntimeConfiguration: MxRuntimeConfiguration = mxRuntimeConfiguration

  /**
   * Cases are checked in order. With overwrite false, an existing key is left alone even when the
   * new value is null. A null value removes the key, so its getter falls back to its default.
   * Example: {SessionTimeout -> null, overwrite true} makes getSessionTimeout return 600000 again.
   */
  override def updateConfiguration(values: java.util.Map[String, Object], overwrite: Boolean): Unit =
    values.asScala.foreach {
      case (k, _) if !overwrite && settings.containsKey(k) =>
      case (k, null) => settings.remove(k)
      case (k, v) => settings.put(k, v)
    }

  /** All settings, as a copy. */
  def getSettings: java.util.Map[String, AnyRef] = new java.util.HashMap[String, AnyRef](settings)

  override def getSetting(name: String): AnyRef = settings.get(name)

  /**
   * Values are trimmed, so " P " reads as "P"; an absent setting gives the default untrimmed.
   */
  private def string(name: String, default: String): String = Option(settings.get(name)).map(_.toString.trim).getOrElse(default)

  /**
   * A Number keeps its integer part (1.9 gives 1); text " 600000 " gives 600000, while text such
   * as "10m" throws.
   */
  private def long(name: String, default: Long): Long = settings.get(name) match {
    case null => default
    case n: java.lang.Number => n.longValue
    case s => s.toString.trim.toLongOption.getOrElse(throw new IllegalArgumentException(s"Setting '$name' must be a whole number, not '$s'."))
  }

  /**
   * The default is by-name, so it is computed only when the setting is absent.
   */
  private def file(name: String, default: => File): File = settings.get(name) match {
    case null => default
    case f: File => f
    case s => resolve(new File(s.toString.trim))
  }

  /**
   * Example: "certs/ca.pem" with runtime path /srv/app becomes /srv/app/certs/ca.pem.
   */
  private def resolve(f: File): File = if (f.isAbsolute) f else new File(getRuntimePath, f.getPath)

  /** A list given as a JSON-style list, a Java list or a comma-separated text. */
  private def list(name: String): Seq[String] = settings.get(name) match {
    case null => Seq.empty
    case l: java.lang.Iterable[_] => l.asScala.map(String.valueOf).map(_.trim).filter(_.nonEmpty).toSeq
    // Example: "a.pem, ,b.pem" gives Seq("a.pem", "b.pem"); blank entries are dropped.
    case s => s.toString.split(',').map(_.trim).filter(_.nonEmpty).toSeq
  }

  override def getXASId: String = xasId

  override def getRuntimePath: File = settings.get(RuntimePath) match {
    // With no RuntimePath setting, the JVM's working directory is used.
    case null => new File(System.getProperty("user.dir")).getAbsoluteFile
    case f: File => f
    case s => new File(s.toString.trim).getAbsoluteFile
  }

  /** DTAP mode D (development) is the default. */
  override def isInDevelopment: Boolean = string(DTAPMode, "D").equalsIgnoreCase("D")

  /**
   * Matching ignores case, so "none" selects NONE, which is also the default when the setting is
   * absent.
   */
  override def getScheduledEventExecution: ScheduledEventExecution = {
    val value = string(ScheduledEventExecutionKey, ScheduledEventExecution.NONE.name)
    ScheduledEventExecution.values.find(_.name.equalsIgnoreCase(value)).getOrElse(
      throw new IllegalArgumentException(s"Setting '$ScheduledEventExecutionKey' must be one of ${ScheduledEventExecution.values.mkString(", ")}, not '$value'."))
  }

  override def getMyScheduledEvents: java.util.Set[String] = list(MyScheduledEvents).toSet.asJava

  /**
   * Milliseconds: the default of 300000 is five minutes.
   */
  override def getClusterManagerActionInterval: Long = long(ClusterManagerActionInterval, 300000L)

  override def getClusterManagerQueryTimeout: Int = long(ClusterManagerQueryTimeout, 60L).toInt

  override def getSessionKeepAliveUpdatesInterval: Long = long(SessionKeepAliveUpdatesInterval, 100000L)

  /**
   * Default 600000 ms, ten minutes.
   */
  override def getSessionTimeout: Long = long(SessionTimeout, 600000L)

  /**
   * Default: data/database under the runtime path.
   */
  override def getBuiltInDatabasePath: File = file(BuiltInDatabasePath, new File(getRuntimePath, "data/database"))

  /**
   * Each listed path resolves as in resolve, and missing files are not checked here.
   */
  override def getCACertificates: java.util.List[File] = list(CACertificates).map(p => resolve(new File(p))).asJava
}

/**
 * Setting names as they appear in the settings map; the getters look them up by these exact,
 * case-sensitive keys.
 */
object ConfigurationImpl {
  val XASId = "XASId"
  val RuntimePath = "RuntimePath"
  val DTAPMode = "DTAPMode"
  val ScheduledEventExecutionKey = "ScheduledEventExecution"
  val MyScheduledEvents = "MyScheduledEvents"
  val ClusterManagerActionInterval = "ClusterManagerActionInterval"
  val ClusterManagerQueryTimeout = "ClusterManagerQueryTimeout"
  val SessionKeepAliveUpdatesInterval = "SessionKeepAliveUpdatesInterval"
  val SessionTimeout = "SessionTimeout"
  val BuiltInDatabasePath = "BuiltInDatabasePath"
  val CACertificates = "CACertificates"
}

package com.dravivo.basis.conf

import java.io.File

/** The runtime's settings, read from its settings file. Implemented by ConfigurationImpl. */
trait Configuration extends com.dravivo.core.conf.Configuration {

  /** Folder of the built-in (embedded HSQLDB) database. */
  def getBuiltInDatabasePath: File

  /** Files of the CA certificates the runtime trusts besides the JVM's own (PEM or DER). */
  def getCACertificates: java.util.List[File]

  /** The raw value of a setting, or null when it is not set. */
  def getSetting(name: String): AnyRef

  /** The core plug-in's settings, once the runtime has handed them over (null before). */
  def getMxRuntimeConfiguration: MxRuntimeConfiguration
}

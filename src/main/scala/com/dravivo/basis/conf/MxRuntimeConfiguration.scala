package com.dravivo.basis.conf

import com.dravivo.connectionbus.modelsynchronization.ModelSynchronizationUpdater.UniquenessSyncMode

import scala.concurrent.duration.FiniteDuration

/** Settings of the core plug-in of the runtime. Implemented by basis.impl.MxRuntimeConfigurationImpl. */
trait MxRuntimeConfiguration {

  /** Whether this instance follows a cluster leader (it then never changes the database schema). */
  def isClusterSlave: Boolean

  /** How long (milliseconds) a follower waits for the leader to upgrade the database. */
  def getMaxWaitTimeForClusterUpgrade: Long

  /** Package name (prefix) of the storage service of file documents. */
  def storageService: String

  /** How the database synchronization treats the model's uniqueness rules. */
  def databaseUniqueness: UniquenessSyncMode

  /** Whether the files of deleted file documents are deleted from the storage. */
  def performDeleteFromStorage: Boolean

  /** Timeout of sessions of users who chose to stay signed in. */
  def longLivedSessionTimeout: FiniteDuration
}

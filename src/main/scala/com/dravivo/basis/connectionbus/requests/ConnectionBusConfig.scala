package com.dravivo.basis.connectionbus.requests

import java.math.RoundingMode

import com.dravivo.connectionbus.modelsynchronization.ModelSynchronizationUpdater.UniquenessSyncMode

/**
 * Settings the connection bus works with: how decimals are rounded, whether database
 * synchronization checks uniqueness constraints, whether stores use optimistic locking, and
 * whether files of deleted file documents are to be deleted from storage (then synchronization
 * that drops file documents records their files for cleanup).
 */
case class ConnectionBusConfig(
    decimalRoundingMode: RoundingMode,
    uniquenessSyncMode: UniquenessSyncMode,
    enableOptimisticLocking: Boolean,
    performDeleteFromStorage: Boolean
) {

  /**
   * Files are not deleted from storage.
   */
  def this(decimalRoundingMode: RoundingMode, uniquenessSyncMode: UniquenessSyncMode, enableOptimisticLocking: Boolean) =
    this(decimalRoundingMode, uniquenessSyncMode, enableOptimisticLocking, false)
}

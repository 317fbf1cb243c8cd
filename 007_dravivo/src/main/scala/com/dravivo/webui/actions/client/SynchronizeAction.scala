package com.dravivo.webui.actions.client

/**
 * Why an object of an offline client could not be synchronized; its subtypes are in the offline package.
 */
trait SyncFailure {
  def getReason: String
}

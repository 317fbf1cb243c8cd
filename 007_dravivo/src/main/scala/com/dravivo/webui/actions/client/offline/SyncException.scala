/*
 * Reports a sync failure for an identifier from an exception; getReason gives only its message,
 * which is null if none was set.
 */
package com.dravivo.webui.actions.client.offline

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.webui.actions.client.SyncFailure

case class SyncException(id: IDravivoIdentifier, reason: Exception) extends SyncFailure {
  override def getReason = reason.getMessage
}

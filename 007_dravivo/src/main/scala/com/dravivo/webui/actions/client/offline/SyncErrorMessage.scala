/*
 * Records a sync failure for an identifier, with getReason returning the given reason text
 * unchanged.
 */
package com.dravivo.webui.actions.client.offline

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.webui.actions.client.SyncFailure

case class SyncErrorMessage(id: IDravivoIdentifier, reason: String) extends SyncFailure {
  override def getReason = reason
}

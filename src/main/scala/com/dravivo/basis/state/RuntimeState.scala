package com.dravivo.basis.state

import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

/** The objects the runtime holds in its state, by id. */
trait RuntimeState {
  def retrieve(id: IDravivoIdentifier): Option[IDravivoObject]
}

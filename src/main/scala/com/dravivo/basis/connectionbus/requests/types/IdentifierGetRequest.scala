package com.dravivo.basis.connectionbus.requests.types

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

/**
 * A get request for the objects with the given identifiers.
 */
trait IdentifierGetRequest extends GetRequest {

  def addIdentifier(identifier: IDravivoIdentifier): Unit
}

package com.dravivo.basis.connectionbus.requests.types

import java.util

import com.dravivo.systemwideinterfaces.core.IDravivoObject

/**
 * A request that creates, changes or deletes objects.
 */
trait StoreRequest {

  def addObject(dravivoObject: IDravivoObject): Unit

  def getObjects(): util.List[IDravivoObject]
}

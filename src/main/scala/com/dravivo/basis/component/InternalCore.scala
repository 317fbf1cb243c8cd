package com.dravivo.basis.component

import com.dravivo.basis.action.Context
import com.dravivo.core.MicroflowCall
import com.dravivo.core.internal.ICore
import com.dravivo.datastorage.XPathQuery
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

/**
 * The core as the runtime's own code sees it: besides what the connection bus uses (ICore), it
 * retrieves, creates, commits and deletes objects, runs microflows and tells the instance id.
 * Implemented by core.internal.CoreImpl.
 */
trait InternalCore extends ICore {

  /** Binds the core to the component whose connection bus, sessions and scheme it works with. */
  def setComponent(component: LocalComponent): Unit

  /** Id of this runtime instance. */
  def getXASId: String

  /** A new context with system rights. */
  override def createSystemContext(): Context

  /** An XPath query to set up (variables, sorting, schema) and execute. */
  def createXPathQuery(xpath: String): XPathQuery

  /** The object with the given id, or null if there is none. */
  def retrieveId(context: IContext, id: IDravivoIdentifier): IDravivoObject

  /** A new object of the given entity, with its default values; it is stored on commit. */
  def instantiate(context: IContext, objectType: String): IDravivoObject

  /** Stores the new and changed objects; returns them. */
  def commit(context: IContext, objects: java.util.List[IDravivoObject]): java.util.List[IDravivoObject]

  /** Deletes the objects; returns whether all were deleted. */
  def delete(context: IContext, objects: java.util.List[IDravivoObject]): Boolean

  /** Deletes the object; returns whether it was deleted. */
  def delete(context: IContext, dravivoObject: IDravivoObject): Boolean

  /** Deletes the object with the given query timeout (seconds); returns whether it was deleted. */
  def delete(context: IContext, queryTimeout: Int, dravivoObject: IDravivoObject): Boolean

  /** Deletes the objects without running their event handlers; useDeleteBehavior also deletes what the model's delete behavior says. */
  def deleteWithoutEvents(context: IContext, objects: java.util.List[IDravivoObject], useDeleteBehavior: Boolean): Boolean

  /** A call of the microflow with the given qualified name. */
  def microflowCall(microflowName: String): MicroflowCall

  /** The model's text with the given key in the language of the context's user. */
  def getInternationalizedString(context: IContext, key: String): String

  /** The number of concurrent sessions the licence allows (0: no limit). */
  def getNumberConcurrentSessions: Long
}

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

  /** The component the core is bound to (null before setComponent). */
  def getComponent: LocalComponent

  /** Id of this runtime instance. */
  def getXASId: String

  /** A new context with system rights. */
  override def createSystemContext(): Context

  /** An XPath query to set up (variables, sorting, schema) and execute. */
  def createXPathQuery(xpath: String): XPathQuery

  /** The object with the given id, or null if there is none. */
  def retrieveId(context: IContext, id: IDravivoIdentifier): IDravivoObject

  // The settings (page paths), retrieval along an association.
  /** The runtime's settings. */
  def getConfiguration: com.dravivo.core.conf.Configuration

  /** The data type of the result of the microflow with the given qualified name. */
  def getReturnType(microflowName: String): com.dravivo.systemwideinterfaces.core.IDataType

  // A data type the model names (consumed OData columns, mapping parameters).
  /** The data type the model names: "String", "Integer", "DateTime", ..., an entity's qualified name. */
  def createDataType(typeName: String): com.dravivo.systemwideinterfaces.core.IDataType

  /** The objects the association (path) links the object to, in either direction. */
  def retrieveByPath(context: IContext, dravivoObject: IDravivoObject, path: String): java.util.List[IDravivoObject]

  /**
   * The objects of objectType (or a specialization) the association (path) links the object to: those it refers to
   * when it stands on the association's parent side (fromParent), else those that refer to it.
   */
  def retrieveByPath(context: IContext, dravivoObject: IDravivoObject, path: String, objectType: String, fromParent: Boolean): java.util.List[IDravivoObject]

  /** A new object of the given entity, with its default values; it is stored on commit. */
  def instantiate(context: IContext, objectType: String): IDravivoObject

  /** Stores the new and changed objects; returns them. */
  def commit(context: IContext, objects: java.util.List[IDravivoObject]): java.util.List[IDravivoObject]

  /** Stores the new and changed objects without the commit action around it (no validation, no event actions); returns them. */
  def commitWithoutEvents(context: IContext, objects: java.util.List[IDravivoObject]): java.util.List[IDravivoObject]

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

  /** The model's text with the given key in the language (the key itself when the model has no such text). */
  def getInternationalizedString(languageCode: String, key: String): String

  /** The number of concurrent sessions the licence allows (0: no limit). */
  def getNumberConcurrentSessions: Long

  /**
   * Stores content as the contents of the file document (System.FileDocument or a specialization) in the
   * configured storage service, under a new storage key, and commits the file document.
   */
  def storeFileDocumentContent(context: IContext, fileDocument: IDravivoObject, content: java.io.InputStream): Unit

  /** storeFileDocumentContent that also sets the file document's name. */
  def storeFileDocumentContent(context: IContext, fileDocument: IDravivoObject, fileName: String, content: java.io.InputStream): Unit

  /** The contents of the file document, read from the configured storage service. */
  def getFileDocumentContent(context: IContext, fileDocument: IDravivoObject): java.io.InputStream

  // What the client actions and the background job registry call.

  /** Stores the new or changed object; returns it. */
  def commit(context: IContext, dravivoObject: IDravivoObject): IDravivoObject

  /** The objects with the ids that exist, in the order of the ids. */
  def retrieveIdList(context: IContext, ids: java.util.List[IDravivoIdentifier]): java.util.List[IDravivoObject]

  /** Sets the members of the object from the values a client sends as text (null: no value); does not commit. */
  def change(context: IContext, dravivoObject: IDravivoObject, changes: java.util.Map[String, String]): Boolean

  def createRetrievalSchema(): com.dravivo.basis.connectionbus.requests.RetrievalSchema

  def createOQLTextGetRequest(): com.dravivo.basis.connectionbus.requests.types.OQLTextGetRequest

  /** The rows an OQL request retrieves (an empty table when it retrieves none). */
  def retrieveOQLDataTable(context: IContext, request: com.dravivo.basis.connectionbus.requests.types.OQLTextGetRequest): com.dravivo.basis.connectionbus.data.DataTable

  /** Runs the microflow with the parameter values in the context and gives its result. */
  def execute(context: IContext, microflowName: String, params: java.util.Map[String, _]): AnyRef

  /** Runs the action again and again through the action manager (see ActionManager.scheduleWithFixedDelay). */
  def scheduleWithFixedDelay(action: com.dravivo.systemwideinterfaces.core.ICoreAction[_], initialDelay: Long, delay: Long,
                             unit: java.util.concurrent.TimeUnit, trackFuture: Boolean): java.util.concurrent.ScheduledFuture[_]

  /** Stores the image's contents as storeFileDocumentContent does (no thumbnail of width x height is kept). */
  def storeImageDocumentContent(context: IContext, image: IDravivoObject, content: java.io.InputStream, thumbnailWidth: Int, thumbnailHeight: Int): Unit

  // Ends the session of a call that logged in for it.
  /** Ends the session: a user session is destroyed and its System.Session object deleted. */
  def logout(session: com.dravivo.systemwideinterfaces.core.ISession): Unit
}

package com.dravivo.core.internal

import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject}

/**
 * The core as the connection bus sees it: the runtime's domain model (meta objects and meta
 * associations), identifiers, contexts, token resolution and log nodes. Implemented by the runtime.
 */
trait ICore {
  /** The log node with the given name. */
  def getLogger(name: String): ILogNode

  /** An identifier for a numeric object id. */
  def createDravivoIdentifier(id: Long): IDravivoIdentifier

  /** An identifier parsed from its text form (the numeric id as a string). */
  def createDravivoIdentifier(id: String): IDravivoIdentifier

  /** A new context with system rights. */
  def createSystemContext(): IContext

  /** Resolves a token such as "[%CurrentDateTime%]" in the given context; other text is returned as is. */
  def resolveTokens(context: IContext, value: String): AnyRef

  /** Whether subClassName names the entity superClassName or one of its specializations. */
  def isSubClassOf(superClassName: String, subClassName: String): Boolean

  /** The meta object (entity) with the given qualified name; throws CoreRuntimeException if unknown. */
  def getMetaObject(name: String): IMetaObject

  /** All meta objects of the domain model. */
  def getMetaObjects: java.util.Collection[IMetaObject]

  /** The meta association with the given qualified name, or null if there is none. */
  def getMetaAssociation(name: String): IMetaAssociation

  /** All meta associations of the domain model. */
  def getMetaAssociations: java.util.Collection[IMetaAssociation]

  /** The objects an XPath query retrieves in the given context. */
  def retrieveXPathQuery(context: IContext, xpath: String): java.util.List[IDravivoObject]

  // What the import and export mappings and request bodies read.
  /** The data type the model names: "String", "Integer", "DateTime", ..., an entity's qualified name. */
  def createDataType(typeName: String): com.dravivo.systemwideinterfaces.core.IDataType

  /** The contents of the file document, read from the configured storage service. */
  def getFileDocumentContent(context: IContext, fileDocument: IDravivoObject): java.io.InputStream

  /** The objects the association (path) links the object to, in either direction. */
  def retrieveByPath(context: IContext, dravivoObject: IDravivoObject, path: String): java.util.List[IDravivoObject]

  /** The parameters of the microflow with the given qualified name with their data types, in their order. */
  def getInputParameters(microflowName: String): java.util.Map[String, com.dravivo.systemwideinterfaces.core.IDataType]

  /** The model's text with the key in the language, its placeholders ({0}, ...) filled with args; the key without one. */
  def getInternationalizedString(languageCode: String, key: String, args: Array[AnyRef]): String
}

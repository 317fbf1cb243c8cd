/*
 * Describes a call to an import mapping. It holds the mapping as a string, the argument variable
 * name, an object-handling backup choice, a commit option, a range, a content type and a flag that
 * forces a single occurrence. Reference settings start as null and the flag as false, and each is
 * exposed by a plain getter.
 */
package com.dravivo.integration.model.microflows

import com.dravivo.integration.model.mappings.ModelObjectHandlingBackupEnum
import com.dravivo.model.microflows.{ModelCommitEnum, ModelRange}
import com.dravivo.modelstorage.{LazyContainer, ModelElement, ModelProperty}

import scala.jdk.CollectionConverters._

class ModelImportMappingCall(val id: java.util.UUID, val container: LazyContainer) extends ModelElement {
  /**
   * Stored under ReturnValueMapping, although the field and getter are called mapping.
   */
  @ModelProperty(name = "ReturnValueMapping")
  protected var mapping: String = _
  @ModelProperty(name = "ObjectHandlingBackup")
  protected var objectHandlingBackup: ModelObjectHandlingBackupEnum = _
  @ModelProperty(name = "Commit")
  protected var commit: ModelCommitEnum = _
  /**
   * Tagged ParameterVariableName, while the field and getter say mappingArgumentVariableName.
   * Renaming either one leaves the other unchanged.
   */
  @ModelProperty(name = "ParameterVariableName")
  protected var mappingArgumentVariableName: String = _
  @ModelProperty(name = "Range")
  protected var range: ModelRange = _
  @ModelProperty(name = "ContentType")
  protected var contentType: ModelContentType = _
  /**
   * Defaults to false through `_` until it is set.
   */
  @ModelProperty(name = "ForceSingleOccurrence")
  protected var forceSingleOccurrence: Boolean = _

  def getMapping: String = mapping

  def getObjectHandlingBackup: ModelObjectHandlingBackupEnum = objectHandlingBackup

  def getCommit: ModelCommitEnum = commit

  def getMappingArgumentVariableName: String = mappingArgumentVariableName

  def getRange: ModelRange = range

  def getContentType: ModelContentType = contentType

  def getForceSingleOccurrence: Boolean = forceSingleOccurrence
}

object ModelImportMappingCall {
  def apply(id: java.util.UUID, container: LazyContainer) = new ModelImportMappingCall(id, container)
}

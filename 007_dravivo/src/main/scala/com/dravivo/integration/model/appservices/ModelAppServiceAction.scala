/*
 * Holds one app service action's settings as fields, each tagged with a stored property name, and
 * exposes them only through getters. Nothing in the class assigns them.
 */
package com.dravivo.integration.model.appservices

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

class ModelAppServiceAction(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  /**
   * With the `_` default every String field starts as null and stays so unless set from outside
   * this class, so each String getter can return null.
   */
  @ModelProperty(name = "Name") protected var name: String = _
  @ModelProperty(name = "Caption") protected var caption: String = _
  @ModelProperty(name = "Description") protected var description: String = _
  @ModelProperty(name = "QualifiedName") protected var qualifiedName: String = _
  @ModelProperty(name = "Microflow") protected var microflow: String = _
  @ModelProperty(name = "ReturnType") protected var actionReturnType: String = _
  /**
   * Defaults to false until set elsewhere.
   */
  @ModelProperty(name = "ReturnTypeCanBeEmpty") protected var returnTypeCanBeEmpty: Boolean = _

  def getName: String =
    name

  def getCaption: String =
    caption

  def getDescription: String =
    description

  def getQualifiedName: String =
    qualifiedName

  def getMicroflow: String =
    microflow

  def getActionReturnType: String =
    actionReturnType

  def getReturnTypeCanBeEmpty: Boolean =
    returnTypeCanBeEmpty
}

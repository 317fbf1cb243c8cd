package com.dravivo.core.objectmanagement

import java.util

/**
 * The validation errors of one object (by its id, guid): per member name the message, and the
 * validation rules that failed.
 */
class DataValidationInfo(val guid: Long) {

  /** Member name -> message, in the order the errors were added. */
  val errorFields: util.Map[String, String] = new util.LinkedHashMap[String, String]()

  private val failedValidations = new util.LinkedHashMap[String, util.List[_]]()

  def addErrorField(memberName: String, message: String): Unit = errorFields.put(memberName, message)

  def addErrorField(memberName: String, message: String, validations: util.List[_]): Unit = {
    errorFields.put(memberName, message)
    failedValidations.put(memberName, validations)
  }

  /** The validation rules that failed for the member (empty when none were given). */
  def getValidations(memberName: String): util.List[_] = failedValidations.getOrDefault(memberName, util.Collections.emptyList())

  def getGuid: Long = guid

  override def toString: String = s"DataValidationInfo($guid, $errorFields)"
}

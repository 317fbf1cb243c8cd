package com.dravivo.systemwideinterfaces.core.meta

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

/** A validation rule of an attribute, checked on the values of the objects a commit stores. */
trait IDataValidation {

  /** The attribute the rule is on. */
  def getMetaPrimitive(): IMetaPrimitive

  def getValidationType(): IDataValidation.ValidationType

  /** Whether the value (of the rule's attribute in the object) passes the rule. */
  def isValid(context: IContext, dravivoObject: IDravivoObject, value: AnyRef): Boolean
}

object IDataValidation {
  sealed abstract class ValidationType(val name: String) {
    override def toString: String = name
  }

  object ValidationType {
    case object REQUIRED extends ValidationType("REQUIRED")
    case object UNIQUE extends ValidationType("UNIQUE")
    case object LENGTH extends ValidationType("LENGTH")
    case object RANGE extends ValidationType("RANGE")
    case object REGEX extends ValidationType("REGEX")
    case object EQUALS_TO extends ValidationType("EQUALS_TO")
  }
}

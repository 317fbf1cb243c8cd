package com.dravivo.systemwideinterfaces.core

import java.util

/**
 * An object of an entity: its identifier and its members.
 */
trait IDravivoObject {

  def getId(): IDravivoIdentifier

  /**
   * The name of the entity of the object.
   */
  def getType(): String

  def getMember(context: IContext, memberName: String): IDravivoObjectMember[_]

  /**
   * All members of the object by name.
   */
  def getMembers(context: IContext): util.Map[String, _ <: IDravivoObjectMember[_]]

  def getValue[T](context: IContext, memberName: String): T

  /**
   * The members whose value changed since the object was last stored.
   */
  def getChangedMembers(context: IContext): util.List[_ <: IDravivoObjectMember[_]]
}

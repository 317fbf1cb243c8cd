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
   * The state of the object: INSTANTIATED until it is first stored, NORMAL once it is.
   */
  def getState(): IDravivoObject.ObjectState

  /**
   * Sets the value of the member (for a reference: the identifier of the object referred to).
   */
  def setValue(context: IContext, memberName: String, value: Any): Unit

  /**
   * The members whose value changed since the object was last stored.
   */
  def getChangedMembers(context: IContext): util.List[_ <: IDravivoObjectMember[_]]
}

object IDravivoObject {

  /** The state of an object in its life. */
  sealed abstract class ObjectState(name: String) {
    override def toString: String = name
  }

  object ObjectState {
    /** Created and not stored yet. */
    case object INSTANTIATED extends ObjectState("INSTANTIATED")
    /** Stored in the database. */
    case object NORMAL extends ObjectState("NORMAL")
  }
}

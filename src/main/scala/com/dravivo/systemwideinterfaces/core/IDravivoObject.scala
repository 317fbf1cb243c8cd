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

  /** Whether the object has a member (attribute or association) with that name. */
  def hasMember(memberName: String): Boolean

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

  // The entity of the object, and its creation date.
  def getMetaObject: com.dravivo.systemwideinterfaces.core.meta.IMetaObject

  /** When the object was created, if its entity stores that (member "createdDate"); null otherwise. */
  def getCreatedDate(context: IContext): java.util.Date =
    if (hasMember("createdDate")) getValue[java.util.Date](context, "createdDate") else null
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
    /** Stored because an object referring to it was committed, and not committed itself since. */
    case object AUTOCOMMITTED extends ObjectState("AUTOCOMMITTED")

    /** The state with the name toString gives; throws IllegalArgumentException for another name. */
    def valueOf(name: String): ObjectState = Seq(INSTANTIATED, NORMAL, AUTOCOMMITTED).find(_.toString == name)
      .getOrElse(throw new IllegalArgumentException(s"No object state '$name'."))
  }
}

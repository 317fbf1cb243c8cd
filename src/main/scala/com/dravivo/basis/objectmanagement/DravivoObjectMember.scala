package com.dravivo.basis.objectmanagement

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember.{MemberState, MemberValueState}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObjectMember}

/**
 * A member of a runtime object holding its value: NOT_SET until a value is given (from the database or by a
 * caller), and changed when a caller gave it a value since the object was last stored.
 */
trait DravivoObjectMember[T] extends IDravivoObjectMember[T] {
  protected def name: String

  private var value: T = _
  private var state: MemberValueState = MemberValueState.NOT_SET
  private var changed = false
  /** The value the object was read or last stored with. */
  private var original: T = _

  override def getName: String = name

  override def getValue(context: IContext): T = value

  override def getMemberValueState(context: IContext): MemberValueState = state

  override def isVirtual: Boolean = false

  /** The entity of the object holding the member (its access rules decide write access). */
  private var owner: com.dravivo.systemwideinterfaces.core.meta.IMetaObject = _

  def setOwner(metaObject: com.dravivo.systemwideinterfaces.core.meta.IMetaObject): Unit = owner = metaObject

  override def hasWriteAccess(context: IContext): Boolean = hasAccess(context, _.getWriteAccessMembers())

  override def hasReadAccess(context: IContext): Boolean = hasAccess(context, _.getReadAccessMembers())

  private def hasAccess(context: IContext, members: com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess => java.util.Set[String]): Boolean =
    context.isSudo() || (owner != null && owner.hasAccess(context, members(_).contains(name)))

  /** The microflow computing a virtual member's value; null for a stored member. */
  def getVirtualCaller: String = null

  def isChanged: Boolean = changed

  /** Takes a value read from the database: the member is set and unchanged. */
  def load(newValue: T): Unit = {
    value = newValue
    original = newValue
    state = MemberValueState.SET
    changed = false
  }

  /** Takes a value a caller gives: the member is set and changed. */
  def set(newValue: T): Unit = {
    value = newValue
    state = MemberValueState.SET
    changed = true
  }

  /** The object was stored: its values are the stored ones now. */
  def markStored(): Unit = {
    changed = false
    original = value
  }

  /** CHANGED when the member was given a value since the object was last stored. */
  def getState: MemberState = if (changed) MemberState.CHANGED else MemberState.NORMAL

  def setState(memberState: MemberState): Unit = changed = memberState == MemberState.CHANGED

  def setMemberValueState(memberValueState: MemberValueState): Unit = state = memberValueState

  def getOriginalValue(context: IContext): T = original

  /** Takes the value the object was stored with (an object rebuilt from its serialized form, a version raised by a store). */
  def setInitialValue(initialValue: Any): Unit = { original = convert(initialValue); value = original }

  /** Takes a value given by a caller; the member's state is set by setState where the caller knows it. */
  def setValue(context: IContext, newValue: Any, changedByCaller: Boolean): Unit = {
    value = convert(newValue)
    state = MemberValueState.SET
    if (changedByCaller) changed = true
  }

  /** Converts a value given by a caller (or read from the database) to the member's type. */
  def convert(value: Any): T
}

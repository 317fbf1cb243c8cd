package com.dravivo.basis.objectmanagement

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember.MemberValueState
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

  override def getName: String = name

  override def getValue(context: IContext): T = value

  override def getMemberValueState(context: IContext): MemberValueState = state

  override def isVirtual: Boolean = false

  def isChanged: Boolean = changed

  /** Takes a value read from the database: the member is set and unchanged. */
  def load(newValue: T): Unit = {
    value = newValue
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
  def markStored(): Unit = changed = false

  /** Converts a value given by a caller (or read from the database) to the member's type. */
  def convert(value: Any): T
}

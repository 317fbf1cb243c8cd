package com.dravivo.basis.objectmanagement.member

import com.dravivo.basis.objectmanagement.DravivoObjectMember
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * Member of a hash string attribute (a password): its value is the hash. It is empty while no password is set.
 */
trait DravivoHashStringImpl extends DravivoObjectMember[String] {

  private var emptyFlag: Option[Boolean] = None

  /** Whether no password is set: as set by setIsEmpty, else whether the member holds no hash. */
  def isEmpty: Boolean = emptyFlag.getOrElse(getValue(null) == null)

  def setIsEmpty(empty: Boolean): Unit = emptyFlag = Some(empty)

  /** The hash the object was stored with. */
  def setInitialHash(hash: String): Unit = setInitialValue(hash)

  def setHash(context: IContext, hash: String): Unit = setValue(context, hash, false)
}

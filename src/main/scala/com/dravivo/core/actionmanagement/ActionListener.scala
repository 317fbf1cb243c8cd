package com.dravivo.core.actionmanagement

import java.util
import java.util.function.Consumer

import com.dravivo.systemwideinterfaces.core.{ICoreAction, IDravivoObject}

/**
 * Listens to actions of one class: says which of them it accepts (check) and what runs before,
 * instead of (replace) and after an accepted action. Besides named event actions it holds plain
 * object events (before events may cancel the action when they fail).
 */
abstract class ActionListener[T <: ICoreAction[_]](private val targetClass: Class[T]) extends Cloneable {

  /** The event actions a listener runs before and after an accepted action, and the name of the one it runs instead. */
  protected var before = new util.ArrayList[EventActionInfo[_]]()
  protected var after = new util.ArrayList[EventActionInfo[_]]()
  protected var replace: String = _

  def getTargetClass: Class[T] = targetClass

  /** Whether this listener applies to the given action. */
  def check(action: T): Boolean

  def getBefore: util.List[EventActionInfo[_]] = before

  def getAfter: util.List[EventActionInfo[_]] = after

  def getReplace: String = replace

  def addBeforeEvent(event: Consumer[IDravivoObject], cancelActionOnFailure: Boolean): Unit =
    before.add(new ActionListener.ObjectEvent(event, cancelActionOnFailure))

  def addAfterEvent(event: Consumer[IDravivoObject]): Unit = after.add(new ActionListener.ObjectEvent(event, false))

  override def clone(): ActionListener[T] = {
    val copy = super.clone().asInstanceOf[ActionListener[T]]
    copy.before = new util.ArrayList[EventActionInfo[_]](before)
    copy.after = new util.ArrayList[EventActionInfo[_]](after)
    copy
  }
}

object ActionListener {
  /**
   * An object event as an event action: it runs on each event object. A failing event stops the action only
   * when its registration asked for it (cancelActionOnFailure); other failures are logged.
   */
  class ObjectEvent(val event: Consumer[IDravivoObject], val cancelActionOnFailure: Boolean)
    extends EventActionInfo[java.lang.Boolean](String.valueOf(event), false)
}

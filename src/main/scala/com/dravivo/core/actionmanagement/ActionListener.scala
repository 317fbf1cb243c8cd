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

  /** The named event actions a listener runs before and after an accepted action, and the one it runs instead. */
  protected var before = new util.ArrayList[EventActionInfo[_]]()
  protected var after = new util.ArrayList[EventActionInfo[_]]()
  protected var replace: String = _
  private var beforeEvents = new util.ArrayList[(Consumer[IDravivoObject], Boolean)]()
  private var afterEvents = new util.ArrayList[Consumer[IDravivoObject]]()

  def getTargetClass: Class[T] = targetClass

  /** Whether this listener applies to the given action. */
  def check(action: T): Boolean

  def getBefore: util.List[EventActionInfo[_]] = before

  def getAfter: util.List[EventActionInfo[_]] = after

  def getReplace: String = replace

  def addBeforeEvent(event: Consumer[IDravivoObject], cancelActionOnFailure: Boolean): Unit =
    beforeEvents.add((event, cancelActionOnFailure))

  def addAfterEvent(event: Consumer[IDravivoObject]): Unit = afterEvents.add(event)

  /**
   * Runs the before events on each object. A failing event whose registration asked for it stops
   * the action: the exception is rethrown; other failures are passed to onError.
   */
  def runBeforeEvents(objects: util.List[IDravivoObject], onError: Throwable => Unit): Unit =
    beforeEvents.forEach { case (event, cancel) =>
      objects.forEach { obj =>
        try event.accept(obj)
        catch { case e: Exception => if (cancel) throw e else onError(e) }
      }
    }

  /** Runs the after events on each object; failures are passed to onError. */
  def runAfterEvents(objects: util.List[IDravivoObject], onError: Throwable => Unit): Unit =
    afterEvents.forEach { event =>
      objects.forEach { obj =>
        try event.accept(obj)
        catch { case e: Exception => onError(e) }
      }
    }

  override def clone(): ActionListener[T] = {
    val copy = super.clone().asInstanceOf[ActionListener[T]]
    copy.before = new util.ArrayList[EventActionInfo[_]](before)
    copy.after = new util.ArrayList[EventActionInfo[_]](after)
    copy.beforeEvents = new util.ArrayList(beforeEvents)
    copy.afterEvents = new util.ArrayList(afterEvents)
    copy
  }
}

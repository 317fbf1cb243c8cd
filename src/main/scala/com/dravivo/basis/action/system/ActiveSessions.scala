/*
 * Helpers for system actions: they gather the distinct non-system sessions that have a Context
 * running now, check the model metadata for an attribute, and stamp those sessions' System.Session
 * objects with the current time in one commit, returning how many objects were stamped.
 */
package com.dravivo.basis.action.system

import java.util.Date

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.{InternalCore, MxRuntime}
import com.dravivo.basis.session.Session
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._

/** The user sessions in which actions run now, and their System.Session objects. */
private[system] object ActiveSessions {
  val SessionEntity = "System.Session"

  /**
   * Cleared references and contexts other than Context are dropped, and distinct keeps a session
   * that has several running actions only once.
   */
  def userSessionsWithExecutions(runtime: MxRuntime): Seq[Session] =
    runtime.getCurrentExecutions.toSeq
      .flatMap(reference => Option(reference.get))
      .collect { case c: Context => c.getSession() }
      .filterNot(_.isSystemSession())
      .distinct

  def hasAttribute(core: InternalCore, entity: String, attribute: String): Boolean =
    core.getMetaObjects.asScala.find(_.getName == entity).exists(_.getMetaPrimitives.asScala.exists(_.getName == attribute))

  /** Sets the date attribute of the sessions' System.Session objects to now and commits them. */
  def stampSessionObjects(core: InternalCore, context: IContext, sessions: Seq[Session], attribute: String): Int =
    // Returns zero when there are no sessions or the model lacks the attribute, so nothing is
    // queried or committed.
    if (sessions.isEmpty || !hasAttribute(core, SessionEntity, attribute)) 0
    else {
      val now = new Date
      val objects: Seq[IDravivoObject] = sessions.flatMap { session =>
        core.createXPathQuery("//" + SessionEntity + "[SessionId = $sessionId]")
          .setVariable("sessionId", session.getId.toString)
          .execute(context).asScala
      }
      objects.foreach(_.setValue(context, attribute, now))
      if (objects.nonEmpty) core.commit(context, objects.asJava)
      objects.size
    }
}

package com.dravivo.basis.action.user.commithandling

import java.util.UUID

import com.dravivo.basis.component.InternalCore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.jdk.CollectionConverters._

/**
 * Finds the objects a session stored by autocommit (new objects stored because an object
 * referring to them was committed) and that were not committed explicitly since. Each is listed
 * by a System.AutoCommitEntry object (SessionId: the session; ObjectId: the object's id).
 */
object AutoCommitUtil {

  private val AutoCommitEntryEntity = "System.AutoCommitEntry"

  /** The autocommitted objects of the session that still exist; none when the model has no autocommit entries. */
  def loadAutoCommittedObjects(core: InternalCore, context: IContext, sessionId: UUID): Seq[IDravivoObject] =
    if (!core.getMetaObjects.asScala.exists(_.getName == AutoCommitEntryEntity)) Seq.empty
    else {
      val query = core.createXPathQuery("//" + AutoCommitEntryEntity + "[SessionId = $sessionId]")
      query.setVariable("sessionId", sessionId.toString)
      query.execute(context).asScala.toSeq.flatMap { entry =>
        Option(entry.getValue[AnyRef](context, "ObjectId")).flatMap {
          case id: IDravivoIdentifier => Option(core.retrieveId(context, id))
          case id => Option(core.retrieveId(context, core.createDravivoIdentifier(String.valueOf(id))))
        }
      }
    }
}

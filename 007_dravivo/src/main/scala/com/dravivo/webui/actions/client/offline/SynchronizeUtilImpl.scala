/*
 * Applies changes made on an offline client to stored objects and commits them, turning each
 * per-object problem into a SyncFailure value instead of letting it abort the batch. change feeds
 * member values to the core and turns a failure into a SyncErrorMessage, while commit reports both
 * ids that no longer exist and objects whose commit failed or threw. logFailures writes such
 * failures to the Synchronization logger. handleSynchronizationFailure keeps a rejected change by
 * storing it as a System.SynchronizationError object, with any related file copied by
 * copyFileDocumentContent.
 */
package com.dravivo.webui.actions.client.offline

import com.dravivo.basis.action.Context
import scala.collection.JavaConverters._
import com.dravivo.basis.component.InternalCore
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import com.dravivo.util.using.Using
import com.dravivo.webui.jsonserialization.{IncomingChange, MemberChange}
import com.dravivo.webui.requesthandling.RequestHandlingUtilImpl
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.actions.client.SyncFailure

import scala.util.{Failure, Success, Try}

import spray.json._

object SynchronizeUtilImpl extends SynchronizeUtil {

  override def change(core: InternalCore, context: Context, obj: IDravivoObject, changes: Seq[(String, MemberChange)]): Option[SyncErrorMessage] = {
    // If a member name appears twice, the later change wins in toMap, and an absent value becomes
    // null. The second toMap forces the lazy mapValues view into a real map before it is converted
    // to a Java map.
    val changesMap = changes.toMap.mapValues(_.value.orNull).toMap.asJava

    Try(core.change(context, obj, changesMap)) match {
      case Success(_) => None
      case Failure(e) =>
        val validationInfo = RequestHandlingUtilImpl.findValidationInfo(e)

        // Validation details are also recorded on the context, so the caller sees them alongside
        // the returned message.
        validationInfo.foreach(context.addDataValidation)

        // Failures that carry validation info report it; any other failure reports the error itself.
        validationInfo.map(v => SyncErrorMessage(obj.getId, v.toString))
          .orElse(Some(SyncErrorMessage(obj.getId, e.toString)))
    }
  }

  /**
    * Commit objects.
    *
    * @param core            core instance
    * @param context         context to commit objects in
    * @param ids             ids of the objects to commit
    */
  override def commit(core: InternalCore, context: Context, ids: Set[IDravivoIdentifier]): Set[SyncFailure] = {
    val mxObjs = core.retrieveIdList(context, ids.toSeq.asJava).asScala
    // Set difference finds ids the core did not return: asking for {1, 2, 3} and getting objects 1
    // and 3 yields one "unable to find object" failure for 2.
    val missingIds = ids -- mxObjs.map(_.getId)
    val objectsNotFound: Set[SyncFailure] = missingIds.map { id => SyncErrorMessage(id, "unable to find object") }
    val commitFailures = mxObjs.flatMap { mxobj =>
      Try {
        val returnedMxObj = core.commit(context, mxobj)
        // A null result from the core's commit is read as a before-commit rejection, not as an
        // exception.
        if (returnedMxObj != null) None
        else Some(SyncErrorMessage(mxobj.getId, "before commit failed"))
      } match {
        case Failure(e: Exception) => Some(SyncException(mxobj.getId, e))
        // Only Exceptions become SyncException; any other non-fatal Throwable is rethrown and ends
        // the whole commit.
        case Failure(e) => throw e
        case Success(value) => value
      }
    }

    // Adding to the Set also drops duplicate failures.
    objectsNotFound ++ commitFailures
  }

  def logFailures(webUI: WebUI, failures: Seq[SyncFailure]): Unit = {
    failures.foreach {
      case SyncErrorMessage(id, reason) => webUI.getLogger("Synchronization").error(s"Failed to synchronize object '${id.toLong}' (${id.getObjectType}): $reason.")
      case SyncException(id, reason) => webUI.getLogger("Synchronization").error(s"Failed to synchronize object '${id.toLong}' (${id.getObjectType})", reason)
    }
  }

  def handleSynchronizationFailure(core: InternalCore, systemContext: Context, webUI: WebUI, reason: String, change: IncomingChange, file: Option[IDravivoObject], userId: IDravivoIdentifier): Unit = {
    // An id that cannot be turned into an identifier still gets stored, with "Unknown" as its
    // type.
    val objectType = Try(core.createDravivoIdentifier(change.id).getObjectType).getOrElse("Unknown")
    // Each member becomes a JSON field, and a missing value becomes null: members a = "x" and b =
    // none serialize as {"a":"x","b":null}.
    val serializedChanges = JsObject(change.members.map {
      case (memberName, memberChange) => memberName -> memberChange.value.map(JsString(_)).getOrElse(JsNull)
    }).toString

    val synchronizationFailure = core.instantiate(systemContext, "System.SynchronizationError")
    synchronizationFailure.setValue(systemContext, "Reason", reason)
    synchronizationFailure.setValue(systemContext, "ObjectId", change.id.toString)
    synchronizationFailure.setValue(systemContext, "ObjectType", objectType)
    synchronizationFailure.setValue(systemContext, "ObjectContent", serializedChanges)
    synchronizationFailure.setValue(systemContext, "System.owner", userId)
    // The error record is committed before the file step, so a failed file copy cannot lose the
    // stored change.
    core.commit(systemContext, synchronizationFailure)

    // Store the related file, if any
    Try {
      val synchronizationFailureFile = core.instantiate(systemContext, "System.SynchronizationErrorFile")
      synchronizationFailureFile.setValue(systemContext, "System.owner", userId)
      synchronizationFailureFile.setValue(systemContext, "System.SynchronizationErrorFile_SynchronizationError", synchronizationFailure.getId)

      file.foreach(copyFileDocumentContent(core, systemContext, _, synchronizationFailureFile))
    } recover {
      // Failures in the file step are only logged and never propagate.
      case e => webUI.getLogger().error("Failed to copy file for synchronization failure", e)
    }

    webUI.getLogger("Synchronization").error(s"Failed to synchronize object '${change.id}': $reason. To prevent data loss, the changes have been stored under 'System.SynchronizationError' with id '${synchronizationFailure.getId.toLong}'.")
  }

  def copyFileDocumentContent(core: InternalCore, context: Context, fromMxObject: IDravivoObject, toMxObject: IDravivoObject): Unit = {
    // Using closes the content stream after storing. Image targets go through the image store and
    // all other targets through the plain file store.
    Using.using(core.getFileDocumentContent(context, fromMxObject)) { inputStream =>
      if (core.isSubClassOf("System.Image", toMxObject.getType)) {
        core.storeImageDocumentContent(context, toMxObject, inputStream, 120, 120)
      } else {
        core.storeFileDocumentContent(context, toMxObject, inputStream)
      }
    }
  }
}

/*
 * Handles an offline client's sync request carrying a "guids" array and a "changes" object keyed
 * by guid, then member name, then a "value" field. The changes are checked and applied to state
 * under a sudo clone of the context. Objects whose changes were all accepted are committed, and
 * every rejection or failure is logged. The response lists the requested guids as server objects
 * in client JSON.
 */
package com.dravivo.webui.actions.client.offline

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.{MemberChange, DravivoObjectConverter}
import com.dravivo.webui.requesthandling.{ClientContext, RequestHandlingUtilImpl}
import spray.json.DefaultJsonProtocol._
import spray.json._

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * None stands for a JSON null value, which clears the member.
 */
final case class OfflineMemberChange(value: Option[String]) extends MemberChange

final case class OfflineIncomingChange(id: String, members: Map[String, OfflineMemberChange])

class SelectiveSyncAction(val webUI: WebUI) extends OfflineClientAction {

  /**
    * Reads the changes object, keyed by guid and then by member name.
    */
  implicit object OfflineIncomingChangeReader extends RootJsonReader[Iterable[OfflineIncomingChange]] {
    /**
     * For example, {"12":{"Name":{"value":"x"}}} becomes one change with id "12" and Name mapped
     * to Some("x").
     */
    def read(json: JsValue): Iterable[OfflineIncomingChange] = json match {
      case allChanges: JsObject =>
        allChanges.fields.keys.map { guid =>
          val offlineChanges = allChanges.fields(guid).asJsObject
          val valueMap = offlineChanges.fields.keys.map{ memberName =>
            val value = offlineChanges.fields(memberName).asJsObject.fields("value")
            memberName -> OfflineMemberChange(value match {
              case JsString(value) => Option.apply(value)
              // A string array is joined with commas, so ["a","b"] becomes "a,b".
              case JsArray(value) => Option.apply(value.map {
                case JsString(value) => value
              }.mkString(","))
              case JsNull => None
              // Numbers and booleans keep their JSON text, so 5 becomes "5".
              case default => Option.apply(default.toString)
            })}.toMap
          OfflineIncomingChange(guid, valueMap)
        }
      case _ =>
        // parseChanges catches this through Try and rethrows it as a DravivoRuntimeException.
        throw new DeserializationException("Unexpected input")
    }
  }

  override protected def handleRequest(context: ClientContext, jsObject: JsObject): JsObject = {
    val incomingRequestGuids = parseGuids(jsObject)
    val (incomingChangesGuids, incomingChanges) = parseChanges(jsObject)

    // Failures are collected per object, and an object may yield several entries.
    val changesFailures = addChangesToState(context, incomingChanges)
    /* When some changes were rejected, don't try to commit those objects, but return the server version instead */
    val idsToCommit = incomingChangesGuids.diff(changesFailures.map(_.id).toSet)
    val commitFailures = SynchronizeUtilImpl.commit(core, context, idsToCommit)
    SynchronizeUtilImpl.logFailures(webUI, changesFailures ++ commitFailures)
    /* retrieve the incoming objects and convert them to the client json format */
    val retrievedObjectsJsons = core.retrieveIdList(context, incomingRequestGuids.asJava).asScala.map { obj =>
      DravivoObjectConverter.convert(webUI.getDecimalMathContext, context, obj)
    }

    JsObject(
      "objects" -> JsArray(retrievedObjectsJsons.toVector)
    )
  }

  /**
    * Parses the jsObject argument and retrieves a list of guids
    *
    * @param jsObject The object containing the guids
    * @return a list of parsed guids
    */
  private def parseGuids(jsObject: JsObject) = {
    // A missing field, a non-array, or any element that fails string or identifier conversion all
    // end in the same "Unexpected input" error.
    jsObject.fields
      .get("guids") // extract the "guids" field
      .collect { case m: JsArray => m } // only a JsArray is accepted
      .flatMap { guids =>
      Try {
        guids.convertTo[List[String]] map core.createDravivoIdentifier // convert to Dravivo GUIDs or die trying
      }.toOption
    }
      .getOrElse(throw new DravivoRuntimeException("Unexpected input"))
  }

  private def parseChanges(jsObject: JsObject) = {
    jsObject.fields
      .get("changes")
      .collect { case m: JsObject => m }
      .flatMap { changes =>
        Try {
          val incomingChanges = changes.convertTo[Iterable[OfflineIncomingChange]]

          // gather the identifiers of the changed objects
          val incomingGuids =
            // Returns the identifiers to commit as a set, together with the raw changes that are
            // still to be applied.
            incomingChanges.map(change => core.createDravivoIdentifier(change.id)).toSet
          (incomingGuids, incomingChanges)
        }.toOption
      }
      .getOrElse(throw new DravivoRuntimeException("Unexpected input"))
  }

  private def addChangesToState(context: ClientContext,
                                changes: Iterable[OfflineIncomingChange]) = {
    // The sudo clone is used to retrieve and modify objects, but write access is checked against
    // the caller's own context.
    val sudoContext = context.createSudoClone()
    val guids = changes.map(change => change.id.toLong)
    val mxObjects = sudoContext.state.retrieveFromStateOrDatabase(core, sudoContext, guids.toList)
    mxObjects.flatMap { obj =>
      // Each retrieved object is matched back to its change by comparing its numeric id as a
      // string.
      val change = changes.find(_.id == obj.getId.toLong.toString)
        .getOrElse(throw new DravivoRuntimeException(s"Internal error: object with id ${obj.getId.toLong} not found"))
      val checkedChanges = change.members
        .map { memberChange =>
          val memberName = memberChange._1
          if (!obj.hasMember(memberName)) {
            val message = RequestHandlingUtilImpl
              .wrongObjectMessage(obj, s"Object contains invalid attribute $memberName")
            Left(SyncErrorMessage(obj.getId, message))
          } else {
            val member = obj.getMember(sudoContext, memberName)
            if (!member.hasWriteAccess(context)) {
              val message = RequestHandlingUtilImpl
                .wrongChangeMessage(obj, memberName, "No write access for changed member")
              Left(SyncErrorMessage(obj.getId, message))
            } else
              Right(memberChange)
          }
        }
      // Accepted members are still applied when others are rejected, but only the first rejection
      // is reported. For example, an object with a valid Name and a non-writable Secret gets Name
      // applied, reports one Secret error, and is then excluded from the commit.
      val (rejectedChanges, acceptedChanges) = SynchronizeUtilImpl.partition(checkedChanges.toSeq)
      val validationFailures = SynchronizeUtilImpl.change(core, sudoContext, obj, acceptedChanges)

      rejectedChanges.headOption ++ validationFailures
    }
  }
}

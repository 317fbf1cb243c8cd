/*
 * Rebuilds a background job's stored result from its JSON text into feedback instructions, data
 * validation info, an optional user exception, session state and the request's incoming changes.
 * fromJson parses the text once and passes the same JSONObject to one private reader per part,
 * returning the five results as a tuple in that order. Each reader takes its own top-level key.
 * The implicit JSONArrayExt lets the readers map and iterate JSONArray elements as untyped values,
 * which they then cast.
 */
package com.dravivo.webui.backgroundjob

import java.math.BigDecimal
import java.util.{Date, HashMap}

import scala.collection.JavaConverters._

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.conf.JSONConverter
import com.dravivo.basis.objectmanagement.DravivoIdentifier
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IFeedback, IDravivoObject, UserException}
import org.json.{JSONArray, JSONException, JSONObject}
import com.dravivo.webui.feedback.Feedback
import com.dravivo.webui.jsonserialization._

/**
 * Holds the rebuilt objects plus four lists of long ids; getStateInfo leaves an id list empty when
 * its key is absent.
 */
case class StateInfo(objects: List[IDravivoObject], commits: List[Long], rollbacks: List[Long], deletes: List[Long], creates: List[Long])
case class RequestInfo(changes: Seq[IncomingChange])

/**
 * The component supplies the core, which is used for logging and for resolving object arguments in
 * feedback.
 */
class JsonToBackgroundJobResult(component: LocalComponent) {

  private val core = component.core
  private val logger = core.getLogger("BackgroundJobInfo")

  def fromJson(context: Context, asyncId: Long, jsonString: String): (List[Feedback], List[DataValidationInfo], Option[UserException], StateInfo, RequestInfo) = {

    // Only the parse step is wrapped: it logs the raw text and rethrows as DravivoRuntimeException
    // with the job id. Errors raised later by the readers, such as a missing required key,
    // propagate unchanged.
    val json = try {
      new JSONObject(jsonString)
    } catch {
      case jex: JSONException =>
        logger.error(s"An error occurred while creating JSONObject from stored result: '$jsonString'", jex)
        throw new DravivoRuntimeException(s"The stored result of the background job with id '$asyncId' is not a valid json string.", jex)
    }

    (getFeedbackList(context, json),
     getDataValidationList(json),
     getUserException(json),
     getStateInfo(context, json),
     getRequestInfo(context, json))
  }

  private def getFeedbackList(context: Context, json: JSONObject) = {

    def toFeedback(fb: Any) = {
      val fbJson = fb.asInstanceOf[JSONObject]

      new Feedback(context) {
        feedbackType = IFeedback.Type.valueOf(fbJson.getString(FeedbackJSONFields.FeedbackType))
        targetType = IFeedback.TargetType.valueOf(fbJson.getString(FeedbackJSONFields.Target))

        // Filled one entry per argument, and assigned to params only after the whole Args array
        // has been read.
        private val parameters = new HashMap[String, Object]

        fbJson.getJSONArray(FeedbackJSONFields.Args).foreach { e =>
          val argJson = e.asInstanceOf[JSONObject]
          val key = argJson.getString(FeedbackJSONFields.ArgName)
          // ArgType picks the conversion: DravivoObjectImpl loads the object by its long id,
          // BigDecimal is parsed from its string form, and Date is built from a long millisecond
          // value.
          val value: Object = argJson.getString(FeedbackJSONFields.ArgType) match {
            case "DravivoObjectImpl" => core.retrieveId(context, new DravivoIdentifier(component, argJson.getLong(FeedbackJSONFields.ArgValue)))
            case "BigDecimal" => new BigDecimal(argJson.getString(FeedbackJSONFields.ArgValue))
            case "Date" => new Date(argJson.getLong(FeedbackJSONFields.ArgValue))
            // Any other type is wrapped in a one-key object under the argument's own name and
            // passed through JSONConverter.convertToMap, keeping the value of the first entry.
            case _ =>
              val entry = new JSONObject
              entry.put(key, argJson.get(FeedbackJSONFields.ArgValue))
              JSONConverter.convertToMap(entry).head._2
          }
          parameters.put(key, value)
        }
        params = parameters
      }
    }

    val fbl = json.getJSONArray(FeedbackJSONFields.Instructions)
    fbl.map(toFeedback)
  }

  private def getDataValidationList(json: JSONObject) = {
    def toErrorField(ef: Any) = {
      val efJson = ef.asInstanceOf[JSONObject]
      efJson.getString(DataValidationInfoJSONFields.Name) -> efJson.getString(DataValidationInfoJSONFields.Message)
    }

    def toDataValidation(dv: Any) = {
      val dviJson = dv.asInstanceOf[JSONObject]
      val dvi = new DataValidationInfo(dviJson.getLong(DataValidationInfoJSONFields.Guid))
      val efs = dviJson.getJSONArray(DataValidationInfoJSONFields.ErrorFields)
      // Pairs are added in array order; a repeated field name is passed to addErrorField again as
      // it comes.
      efs.map(toErrorField).foreach { case (k, v) => dvi.addErrorField(k, v) }
      dvi
    }

    val dvl = json.getJSONArray(DataValidationInfoJSONFields.DataValidation)
    dvl.map(toDataValidation)
  }

  private def getUserException(json: JSONObject) = {
    // When the key is absent the result is None. Otherwise its string becomes the message of a
    // Custom category UserException.
    if(json.has(UserExceptionJSONFields.UserExc)) {
      Some(new UserException(UserException.ExceptionCategory.Custom, json.getString(UserExceptionJSONFields.UserExc)))
    } else None
  }

  private def getStateInfo(context: Context, json: JSONObject) = {
    val state = json.getJSONObject(StateJSONFields.State)
    // The Objects array is required, unlike the id lists below; each element is converted with the
    // given context.
    val objects = state.getJSONArray(StateJSONFields.Objects)
      .toJSONObjectCollection
      .asScala
      .map(JsonToMxObject.toMxObject(_, context))
      .toList
    // optJSONArray gives null for a missing key, which Option turns into Nil. Each element is cast
    // to Number, so int and long values both become Long, while a non-numeric element throws
    // ClassCastException.
    val commits = Option(state.optJSONArray(StateJSONFields.Commits))
      .map(_.toCollection.asScala.toList.map(_.asInstanceOf[Number].longValue))
      .getOrElse(Nil)
    val rollbacks = Option(state.optJSONArray(StateJSONFields.Rollbacks))
      .map(_.toCollection.asScala.toList.map(_.asInstanceOf[Number].longValue))
      .getOrElse(Nil)
    val deletes = Option(state.optJSONArray(StateJSONFields.Deletes))
      .map(_.toCollection.asScala.toList.map(_.asInstanceOf[Number].longValue))
      .getOrElse(Nil)
    val newPersistable = Option(state.optJSONArray(StateJSONFields.Creates))
      .map(_.toCollection.asScala.toList.map(_.asInstanceOf[Number].longValue))
      .getOrElse(Nil)

    new StateInfo(objects,
                  commits,
                  rollbacks,
                  deletes,
                  newPersistable)
  }

  private def getRequestInfo(context: Context, json: JSONObject) = {
    def toIncomingChange(ic: JSONObject) = {

      def toMemberChange(mc: JSONObject) = {
        // A member that carries Hash becomes a HashedMemberChange and any other member becomes an
        // UnhashedMemberChange. In both cases a missing Value gives None through the null default
        // of optString.
        mc.getString(RequestJSONFields.Name) ->
        (if(mc.has(RequestJSONFields.Hash)) {
          new HashedMemberChange(
            Option(mc.optString(RequestJSONFields.Value, null)),
            mc.getString(RequestJSONFields.Hash)
          )
        } else {
            new UnhashedMemberChange(
              Option(mc.optString(RequestJSONFields.Value, null))
            )
        })
      }

      // toMap keeps the last change when a member name appears twice.
      val members = ic.getJSONArray(RequestJSONFields.Members)
        .toJSONObjectCollection
        .asScala
        .map(toMemberChange)
        .toMap

      new IncomingChange(
        ic.getLong(RequestJSONFields.ID),
        members
      )
    }

    // The Request object is required and getJSONObject throws if it is missing.
    val request = json.getJSONObject(RequestJSONFields.Request)
    val changes = request.optJSONArray(RequestJSONFields.Changes)
      .toJSONObjectCollection
      .asScala
      .map(toIncomingChange)
      .toSeq

    new RequestInfo(changes)
  }

  // Lets a JSONArray be mapped and iterated like a Scala collection
  implicit class JSONArrayExt(jsonArray: JSONArray) {
    /**
     * Each call copies the array into a new List, so results keep the array's element order.
     */
    def map[A](f: (Any => A)): List[A]       = jsonArray.toCollection.asScala.map(f).toList
    def foreach[A](f: (Any => A)): Unit      =
      jsonArray.toCollection.asScala.foreach(f)
  }
}

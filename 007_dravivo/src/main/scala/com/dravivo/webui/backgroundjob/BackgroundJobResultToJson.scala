/*
 * Builds one JSON reply from the end state of a background job. The public toJson fills a single
 * JSONObject with top-level keys: instructions, datavalidation, state, request and, when there is
 * one, userexception. Each private helper adds one of these keys by wrapping collections in
 * toJsonArray with a per-element converter. The private toJson(v) turns feedback argument values
 * into types that org.json can store.
 */
package com.dravivo.webui.backgroundjob

import com.dravivo.core.internal.ICore
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.core.IFeedback
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.UserException
import org.json.JSONArray
import org.json.JSONObject
import com.dravivo.webui.jsonserialization.HashedMemberChange
import com.dravivo.webui.jsonserialization.IncomingChange
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.webui.state.ClientState
import scala.collection.JavaConverters._

class BackgroundJobResultToJson(core: ICore) {

  /**
   * Serializes the feedback, data validation, user exception, client state
   * and incoming changes of a background job into one JSON string.
   */
  def toJson(
    jobContext: ClientContext,
    incomingChanges: Seq[IncomingChange],
    ueo: Option[UserException]): String = {

    val resultObject = new JSONObject

    feedbackToJson(jobContext.feedbackList, resultObject)
    dataValidationToJson(jobContext.getDataValidationList.asScala, resultObject)
    userExceptionToJson(ueo, resultObject)
    stateToJson(jobContext.state, jobContext, resultObject)
    requestToJson(incomingChanges, resultObject)

    resultObject.toString
  }

  import FeedbackJSONFields._
  private def feedbackToJson(fbl: Iterable[IFeedback], jsonObject: JSONObject): JSONObject = {

    def fbToJson(fb: IFeedback): JSONObject = {

      def argsToJson: JSONArray = {
        val argsValue = new JSONArray
        fb.getParams.asScala.foreach {
          case (k, v) =>
            val argEntry = new JSONObject
            argEntry.put(ArgName, k)
              .put(ArgType, v.getClass.getSimpleName())
              .put(ArgValue, toJson(v))
            argsValue.put(argEntry)
        }
        argsValue
      }

      val fbObj = new JSONObject
      fbObj.put(Target, fb.getTargetType.toString)
      fbObj.put(FeedbackType, fb.getType.toString)

      fbObj.put(Args, argsToJson)
    }

    // Returns the same jsonObject after the put, so the helpers can be chained if needed.
    jsonObject.put(Instructions, toJsonArray(fbl)(fbToJson))
  }

  import DataValidationInfoJSONFields._
  private def dataValidationToJson(dvl: Iterable[DataValidationInfo], jsonObject: JSONObject): JSONObject = {

    def dvInfoToJson(info: DataValidationInfo): JSONObject = {

      def efToJson(entry: (String, String)): JSONObject = {
        val efObj = new JSONObject
        efObj.put(Name, entry._1)
        efObj.put(Message, entry._2)
      }

      val infoJson = new JSONObject
      infoJson.put(Guid, info.guid)
      // errorFields is a Java map, so asScala lets each (field, message) pair become one {name,
      // message} object.
      infoJson.put(ErrorFields, toJsonArray(info.errorFields.asScala)(efToJson))
    }

    jsonObject.put(DataValidation, toJsonArray(dvl)(dvInfoToJson))
  }

  import UserExceptionJSONFields._
  private def userExceptionToJson(ueo: Option[UserException], jsonObject: JSONObject) = {
    ueo.foreach { ue =>
      // The key is written only for Some, so a client tells success from a user error by whether
      // userexception is present.
      jsonObject.put(UserExc, ue.getMessage)
    }
  }

  import StateJSONFields._
  private def stateToJson(state: ClientState, jobContext: ClientContext, jsonObject: JSONObject) = {
    val json = new JSONObject
    json.put(Objects, toJsonArray(state.retrieveFromState)(MxObjectToJson.toJson(_, jobContext)))
    // The id collections go into the arrays as they are (identity), unlike objects, which are
    // converted by MxObjectToJson.
    json.put(Commits, toJsonArray(state.getCommittedIds)(identity))
    json.put(Rollbacks, toJsonArray(state.getRollbackedIds)(identity))
    json.put(Deletes, toJsonArray(state.getDeletedIds)(identity))
    json.put(Creates, toJsonArray(state.getCreatedStateIds)(identity))
    jsonObject.put(State, json)
  }

  import RequestJSONFields._
  private def requestToJson(incomingChanges: Seq[IncomingChange], jsonObject: JSONObject) = {

    def changeToJson(change: IncomingChange): JSONObject = {
      val changeObj = new JSONObject
      changeObj.put(ID, change.id)

      def memberChangeToJson(member: Tuple2[String, com.dravivo.webui.jsonserialization.MemberChange]): JSONObject = {
        val memberObj = new JSONObject
        // The Name is qualified because DataValidationInfoJSONFields.Name is imported too. An
        // absent value becomes JSONObject.NULL because org.json drops a key when put is given a
        // plain null; this keeps "value": null in the output.
        memberObj.put(RequestJSONFields.Name, member._1).put(Value, member._2.value.getOrElse(JSONObject.NULL))
        member._2 match {
          // Only hashed member changes carry a hash key; other MemberChange kinds get name and
          // value only.
          case hmc: HashedMemberChange => memberObj.put(Hash, hmc.hash)
          case _ => // ignored
        }
        memberObj
      }

      changeObj.put(Members, toJsonArray(change.members)(memberChangeToJson))
    }

    val json = new JSONObject
    json.put(Changes, toJsonArray(incomingChanges)(changeToJson))
    jsonObject.put(Request, json)
  }

  /**
   * Keeps the iteration order of i and puts each converted element in turn. An empty input gives
   * [].
   */
  private def toJsonArray[A](i: Iterable[A])(f: A => Any): JSONArray = {
    val jsonArray = new JSONArray
    i.map(f).foreach(jsonArray.put(_))
    jsonArray
  }

  // Converts a feedback argument into a value that JSONObject can hold
  private def toJson(v: Any): Any = {
    v match {
      // A Date becomes epoch milliseconds. A BigDecimal becomes a string, which keeps every digit
      // instead of rounding it to a JSON double.
      case d: java.util.Date => d.getTime.asInstanceOf[Object]
      case d: java.math.BigDecimal => d.toString
      // Identifiers are matched before IDravivoObject, so a value that is both is sent as its own
      // number.
      case m: IDravivoIdentifier => m.toLong.asInstanceOf[Object]
      // Scala Iterables are converted element by element through this same method, so nested
      // collections become nested arrays.
      case i: Iterable[_] => toJsonArray(i)(toJson)
      case m: IDravivoObject => m.getId.toLong.asInstanceOf[Object]
      case _ => v
    }
  }
}

/*
 * Writes a request's data validation results and client feedback into the JSON response.
 * writeValidationsAndFeedback first emits the context's validations as a "datavalidation" object.
 * It then compacts the feedback list by merging refresh entries and keeping only those the client
 * has meta data access to. The remaining feedback is emitted as an "instructions" object. Each
 * part is passed to the result serializer only when non-empty, and validations are written before
 * instructions.
 */
package com.dravivo.webui.requesthandling.helpers

import java.math.MathContext

import com.dravivo.basis.action.Context
import scala.collection.JavaConverters._
import spray.json.DefaultJsonProtocol._
import spray.json._
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.core.IFeedback.Type
import com.dravivo.systemwideinterfaces.core.IFeedback
import com.dravivo.webui.feedback.{FeedbackParamGetter, RefreshClassFeedback, RefreshObjectListFeedback}
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.{ResultSerializer, ValueConverter}
import com.dravivo.webui.requesthandling.ClientContext

trait FeedbackHandling {
  /**
   * Supplies the configuration, logger and runtime core used below; implementers must provide it.
   */
  protected val webUI: WebUI

  protected def writeValidationsAndFeedback(mathContext: MathContext, context: ClientContext, resultSerializer: ResultSerializer): Unit = {
    val dataValidations = context.getDataValidationList.asScala
    if (dataValidations.nonEmpty) {
      val dataValidationAst = convertDataValidations(dataValidations.toSeq)
      resultSerializer.generateJsResult(dataValidationAst)
    }

    val threshold = webUI.getConfiguration.feedbackSizeWarningThreshold
    val feedback = getCompactedFeedback(context)
    // The threshold is checked against the compacted list, so all merged refreshes count as at
    // most two items; exceeding it only logs a warning and drops nothing.
    if (feedback.size > threshold) {
      webUI.getLogger("WebUI").warn(s"Feedback size of ${feedback.size} exceeds threshold of $threshold items which can result in severe performance problems.")
    }
    if (feedback.nonEmpty) {
      val instructionsAst = feedbackToInstructions(mathContext, context, feedback)
      resultSerializer.generateJsResult(instructionsAst)
    }
  }

  /**
   * Each validation becomes {"guid", "errorFields"}, where each error field is a {"name",
   * "message"} pair; one invalid field yields a one-element array.
   */
  private def convertDataValidations(dataValidationInfos: Seq[DataValidationInfo]): JsObject = {
    val dataValidations = dataValidationInfos.map(dataValidation => {
      val errorFields = dataValidation.errorFields.asScala.map {
        case (name, message) =>
          JsObject("name" -> name.toJson, "message" -> message.toJson)
      }.toSeq

      JsObject(
        "guid" -> dataValidation.guid.toString.toJson,
        "errorFields" -> JsArray(errorFields: _*)
      )
    })

    JsObject("datavalidation" -> dataValidations.toJson)
  }

  // Merges all refresh feedback into one class refresh and one object list refresh,
  // keeping only objects and classes the client has meta data access to.
  private def getCompactedFeedback(context: ClientContext): List[IFeedback] = {
    val core = webUI.getRuntime.getMainComponent.core
    val feedbacks = context.feedbackList.toList

    // REFRESH_OBJECT gives one guid and REFRESH_OBJECT_LIST gives several. Duplicates are removed
    // before identifiers are created, so a guid named by both kinds is refreshed once.
    val idsToRefresh = feedbacks
      .flatMap(feedback =>
        if (feedback.getType == IFeedback.Type.REFRESH_OBJECT) {
          List(FeedbackParamGetter.getObjectGuid(feedback.getParams))
        } else if (feedback.getType == IFeedback.Type.REFRESH_OBJECT_LIST) {
          FeedbackParamGetter.getObjectGuids(feedback.getParams)
        } else {
          List.empty
        }
      )
      .distinct
      .map(core.createDravivoIdentifier)
      .filter(id => core.getMetaObject(id.getObjectType).hasMetaDataAccess(context))

    val classNamesToRefresh = feedbacks
      .flatMap(feedback => {
        if (feedback.getType == IFeedback.Type.REFRESH_CLASS) {
          FeedbackParamGetter.getObjectClasses(feedback.getParams)
        } else {
          List.empty
        }
      })
      .distinct
      .filter(name => core.getMetaObject(name).hasMetaDataAccess(context))

    // Non-refresh feedback keeps its order, with the class refresh and then the object list
    // refresh appended. For example, [message, REFRESH_OBJECT a, REFRESH_CLASS X] becomes
    // [message, RefreshClass(X), RefreshObjectList(a)].
    feedbacks
      .filter(feedback => !Seq(Type.REFRESH_OBJECT, Type.REFRESH_OBJECT_LIST, Type.REFRESH_CLASS).contains(feedback.getType)) ++
      (if (classNamesToRefresh.nonEmpty) Seq(new RefreshClassFeedback(classNamesToRefresh)) else Seq.empty) ++
      (if (idsToRefresh.nonEmpty) Seq(new RefreshObjectListFeedback(idsToRefresh)) else Seq.empty)
  }

  private def feedbackToInstructions(mathContext: MathContext, context: Context, feedback: Seq[IFeedback]) = {
    val instructions = feedback.map(feedback => {
      // Each param value is converted with the request's MathContext, and param names become the
      // keys of "args".
      val argsPart = feedback.getParams.asScala.mapValues(ValueConverter.convertFeedbackValue(mathContext, context, _)).toMap.toJson

      // Target and type are sent as lowercased enum names.
      JsObject(
        "target" -> feedback.getTargetType.toString.toLowerCase.toJson,
        "type" -> feedback.getType.toString.toLowerCase.toJson,
        "args" -> argsPart
      )
    })

    JsObject("instructions" -> instructions.toJson)
  }
}

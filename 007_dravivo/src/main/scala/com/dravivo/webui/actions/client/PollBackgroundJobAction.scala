/*
 * Answers a client's poll for the status of a background job, named by the "asyncid" request
 * parameter. With no session it only sets a 460 or 401 status. With a session, it asks the
 * background job registry for the job's status inside a request context. Each status is mapped to
 * a pair: either a Left HTTP status or a Right JSON body with a "finished" flag, plus the outgoing
 * state. Exceptions are turned into a status by processException, and validations and feedback are
 * written in both the success and failure paths.
 */
package com.dravivo.webui.actions.client

import scala.language.postfixOps

import spray.json.JsFalse
import spray.json.JsObject
import spray.json.JsTrue

import org.json.JSONObject
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.m2ee.api.IMxRuntimeResponse
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.webui.backgroundjob._
import com.dravivo.webui.jsonserialization.OutgoingState
import com.dravivo.webui.jsonserialization.ResultSerializer
import com.dravivo.webui.requesthandling.helpers._
import com.dravivo.webui.internal.WebUI

class PollBackgroundJobAction(

  val webUI: WebUI)

    extends ClientAction2 with SessionHandling with ProfileHandling with ContextHandling with StateHandling with FeedbackHandling {
  import ExceptionHandling._

  override def execute(

    jsonRequest: JSONObject,

    resultWriter: ResultSerializer,

    request: IMxRuntimeRequest,

    response: IMxRuntimeResponse) {

    getSessionFromRequest(request) match {

      case None =>

        response setStatus {
          // 460 marks a session that was ended by a newer login, which the client can tell apart
          // from a plain 401.
          if (isSessionKilledByNewLogin(request)) {
            460
          } else {
            401
          }
        }

      case Some(session) => profileRequest(jsonRequest, request, session) {

        session.keepAlive()

        inContext(session, request, response) { implicit context =>

          // Try also catches the exceptions thrown for Failed below, so they reach
          // processException instead of escaping the action.
          val either = util.Try {

            val params = getParams(jsonRequest)

            val backgroundJobRegistry = webUI.getBackgroundJobRegistry

            val asyncId = params.getLong("asyncid")

            // Every branch must yield the same pair type, so the withState blocks return it too.
            val (result, outgoingState) = backgroundJobRegistry.determineStatusOf(context, asyncId) match {

              case Successful(feedbackList, datavalidationList, stateInfo, requestInfo) => {

                withState(Seq.empty, requestInfo.changes, context) {

                  // Copies the objects and the commit, rollback, delete and create sets recorded
                  // by the job into this request's context, so they are sent to the client.
                  context.resetStateFromBackgroundJob(

                    stateInfo.objects, stateInfo.commits, stateInfo.rollbacks, stateInfo.deletes, stateInfo.creates)

                  feedbackList foreach context.addFeedback

                  datavalidationList foreach context.addDataValidation

                  Right(JsObject("response" -> JsObject("finished" -> JsTrue)))

                }
              }

              case DatavalidationError(feedbackList, datavalidationList, stateInfo, requestInfo) => {

                withState(Seq.empty, requestInfo.changes, context) {

                  context.resetStateFromBackgroundJob(

                    stateInfo.objects, stateInfo.commits, stateInfo.rollbacks, stateInfo.deletes, stateInfo.creates)

                  feedbackList foreach context.addFeedback

                  datavalidationList foreach context.addDataValidation

                  // Data validation errors produce status 551 and, through getOrElse below, an
                  // empty JSON body.
                  Left(551)

                }
              }

              case Failed(ue) => {

                ue match {

                  case Some(exception) => throw exception

                  case None => {

                    throw new DravivoRuntimeException(s"Long running microflow ($asyncId) failed due to an error.")

                  }
                }
              }

              // An unknown id is reported as finished with no state, so the client stops polling
              // for it.
              case Unknown => {

                (Right(JsObject("response" -> JsObject("finished" -> JsTrue))), OutgoingState.empty)

              }

              case Running => (Right(JsObject("response" -> JsObject("finished" -> JsFalse))), OutgoingState.empty)

            }

            (result, outgoingState)

          }
          

          either match {

            case util.Success((result, state)) => {

              // For example, Left(551) gives status 551 and an empty body, while Right(body) gives
              // 200 and that body.
              response setStatus (result left).getOrElse(200)

              resultWriter generateJsResult (result right).getOrElse(JsObject.empty)

              OutgoingState.write(webUI, context, resultWriter, state)

              writeValidationsAndFeedback(webUI.getDecimalMathContext, context, resultWriter)

            }

            case util.Failure(exception: Exception) => {

              response setStatus processException(webUI, Some(context), exception, resultWriter)

              writeValidationsAndFeedback(webUI.getDecimalMathContext, context, resultWriter)

            }

            // Throwables that are not Exceptions are rethrown here rather than turned into a
            // status.
            case util.Failure(throwable) => throw throwable

          }

        }

      }

    }

  }

}

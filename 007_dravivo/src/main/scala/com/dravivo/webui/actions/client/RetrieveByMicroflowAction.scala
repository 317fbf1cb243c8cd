/*
 * Runs the microflow behind a list query for a client request and returns the ids of the objects
 * to show. It reads the query id, microflow parameters and optional paging from the request, looks
 * up the query, and checks that the user may run the microflow; if not, it adds login feedback and
 * returns an empty object. Otherwise it runs the microflow, cuts the result to the page size,
 * registers the results and their associated objects in the client state, and replies with their
 * guids. A Left from getMicroflowQuery is passed through unchanged.
 */
package com.dravivo.webui.actions.client

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.InternalCore
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import org.json.JSONObject
import com.dravivo.webui.feedback.LoginFeedback
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.XASJsonProtocol.{BooleanJsonFormat, dravivoIdentifierFormat, immSeqFormat}
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.webui.schemas.FullObjectSchema.getAssociatedObjects
import com.dravivo.webui.WebUIException
import spray.json.{JsObject, _}

import java.lang
import scala.collection.JavaConverters._
import scala.util.Either

class RetrieveByMicroflowAction(webUI: WebUI, core: InternalCore)
  extends ((ClientContext, JSONObject) => Either[Int, JsObject]) {

  override def apply(context: ClientContext, params: JSONObject): Either[Int, JsObject] = {
    val queryId = params.getString("queryId")
    val mfParams = params.getJSONObject("params")
    // optJSONObject yields null when "paging" is absent, so Option turns that into None and paging
    // is skipped.
    val pagingOpt = Option(params.optJSONObject("paging")).map(paging => {
      val name = paging.getString("name")
      val offset = paging.getLong("offset")
      val amount = paging.getLong("amount")
      (name, offset, amount)
    })

    QueryUtil.getMicroflowQuery(webUI, context, queryId).map(query => {
      val microflow = webUI.getMicroflow(query.getMicroflow).get
      if (!ExecuteMicroflowUtil.isAuthorized(webUI, context, microflow)) {
        context.addFeedback(new LoginFeedback())
        JsObject.empty
      } else {
        try {
          //Parse parameters and add a paging object if needed.
          val parameterMap =
            ExecuteMicroflowUtil.parseParameters(core, context, microflow.getQualifiedName, mfParams) ++
              pagingOpt.map { case (name, offset, amount) => name -> createPagingObject(context, offset, amount) }
          val amountOpt = pagingOpt.map { case (_, _, amount) => amount }

          //Execute the microflow, listify the result.
          val result: Seq[IDravivoObject] = Option(
            core.execute(context, query.getMicroflow, parameterMap.asJava)
          ) map {
            // A null result becomes an empty Seq. A single object is wrapped in a Seq, so both
            // result shapes are handled alike.
            case list: lang.Iterable[IDravivoObject] => list.asScala.toSeq
            case obj: IDravivoObject => Seq(obj)
          } getOrElse Seq.empty

          //Apply paging.
          val pagedResult: Seq[IDravivoObject] =
            // With amount 10, the paging object asks for 11. If the microflow returns 11, only 10
            // are sent and hasMoreItems below is true.
            amountOpt.map(amount => result.slice(0, amount.toInt)).getOrElse(result)

          //Add guids for sending to client.
          val resultWithAssociated = pagedResult.flatMap(o => getAssociatedObjects(query, core, context, o))
            .distinct
          context.state.addResultObjects(resultWithAssociated)
          // extraGuids keeps only the associated objects whose ids are not already in resultGuids.
          val resultGuids = pagedResult.map(_.getId)
          JsObject(
            "resultGuids" -> resultGuids.toJson,
            "extraGuids" -> resultWithAssociated.map(_.getId).filterNot(resultGuids.contains).toJson,
            "hasMoreItems" -> amountOpt.exists(amount => result.length > amount).toJson
          )
        } catch {
          // Any failure is rethrown with the widget and page names so the error can be traced to
          // its list.
          case e: Exception =>
            throw new WebUIException(
              "Exception while retrieving data for list widget '" + query.getWidgetName
                + "' on page '" + query.getPageName + "'",
              e
            )
        }
      }
    })
  }

  // One extra item is requested so that hasMoreItems can be determined.
  private def createPagingObject(context: Context, offset: Long, amount: Long): IDravivoObject = {
    val sudoContext = context.createSudoClone()
    val pagingObject = core.instantiate(sudoContext, "System.Paging")
    pagingObject.setValue(sudoContext, "Offset", offset)
    pagingObject.setValue(sudoContext, "Amount", amount + 1)
    pagingObject
  }
}

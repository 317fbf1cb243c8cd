/*
 * Looks up a list widget's retrieval or microflow query by id among the pages' queries, answering
 * Left(404) after logging a warning when no page has it.
 */
package com.dravivo.webui.actions.client

import com.dravivo.basis.action.Context
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.model.forms.{ModelMicroflowQuery, ModelRetrievalQuery}

/** Finds the query a list widget's request names by its id; an unknown id answers 404. */
object QueryUtil {
  val UnknownQuery = 404

  def getXpathQuery(webUI: WebUI, context: Context, queryId: String): Either[Int, ModelRetrievalQuery] =
    // toRight takes its argument by name, so unknown runs, and warns, only when the lookup finds
    // nothing.
    webUI.getRetrievalQuery(queryId).toRight(unknown(webUI, queryId))

  def getMicroflowQuery(webUI: WebUI, context: Context, queryId: String): Either[Int, ModelMicroflowQuery] =
    webUI.getMicroflowQuery(queryId).toRight(unknown(webUI, queryId))

  private def unknown(webUI: WebUI, queryId: String): Int = {
    webUI.getLogger().warn(s"A client asked for the unknown query '$queryId'.")
    UnknownQuery
  }
}

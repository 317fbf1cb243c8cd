package com.dravivo.webui.jsonserialization

import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.webui.actions.ActionUtil
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.requesthandling.ClientContext
import spray.json.{JsArray, JsObject}

/**
 * The objects an answer sends to the client (the client's state after the request), with the changes the request
 * sent, which the client already holds.
 */
case class OutgoingState(objects: Seq[IDravivoObject], incomingChanges: Seq[IncomingChange])

object OutgoingState {
  val empty: OutgoingState = OutgoingState(Nil, Nil)

  /** Writes the objects of the state (each once) under "objects". */
  def write(webUI: WebUI, context: ClientContext, resultWriter: ResultSerializer, state: OutgoingState): Unit =
    if (state.objects.nonEmpty) {
      val distinct = ActionUtil.deduplicate(state.objects).sortBy(_.getId().toLong())
      resultWriter.generateJsResult(JsObject("objects" ->
        JsArray(distinct.map(DravivoObjectConverter.convert(webUI.getDecimalMathContext, context, _)).toVector)))
    }
}

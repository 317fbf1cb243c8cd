/*
 * Pushes objects held in one microflow variable to the client as PushToClientFeedback. It reads
 * the named variable, keeps only objects whose state is NORMAL, removes duplicates with
 * ActionUtil.deduplicate and maps them to their ids. Feedback is added only when the microflow
 * runs in a ClientContext and at least one id remains.
 */
package com.dravivo.webui.actions.microflow

import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.IDravivoObject.ObjectState
import com.dravivo.webui.actions.ActionUtil
import com.dravivo.webui.feedback.PushToClientFeedback
import com.dravivo.webui.requesthandling.ClientContext

import scala.collection.JavaConverters._

class PushToClientAction(dataVariableName: String)
  extends MicroflowAction {

  override def getName = {
    "PushToClient"
  }

  override def getInputVariableNames: java.util.Set[String] = {
    // The only variable this action reads, the same one getObjectsToSend looks up.
    Set(dataVariableName).asJava
  }

  /**
   * The match result is Unit, so this action yields no value of its own.
   */
  override def execute(microflow: Microflow): Any = {
    val objectsIdsToPush = getObjectsToSend(microflow)
      .map(_.getId)

    microflow.getContext match {
      case clientContext: ClientContext if objectsIdsToPush.nonEmpty =>
        clientContext.addFeedback(new PushToClientFeedback(objectsIdsToPush))
      case _ =>
    }
  }

  private def getObjectsToSend(microflow : Microflow) : Seq[IDravivoObject] = {
    val allCommittedObjs = MicroflowUtil.translateVariableValueToObjectList(microflow.getVariable(dataVariableName))
      .asScala
      .filter(obj => obj.getState == ObjectState.NORMAL)

    // Deduplication runs after the state filter, so only NORMAL objects reach it.
    ActionUtil.deduplicate(allCommittedObjs)
  }
}

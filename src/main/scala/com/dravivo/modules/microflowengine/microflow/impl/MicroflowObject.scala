package com.dravivo.modules.microflowengine.microflow.impl

import java.util.UUID

import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import org.json.JSONObject

/** An object of a microflow structure: the start, an action, or the end. */
abstract class MicroflowObject(id: UUID, objectName: String) {
  def getId(): UUID = id

  def getObjectName: String = objectName

  /** The action the object runs; null for events. */
  def getMicroflowAction: MicroflowAction = null

  def getMetaInfo: JSONObject = new JSONObject().put("id", String.valueOf(id)).put("name", objectName)
}

class StartEvent(id: UUID) extends MicroflowObject(id, "Start")

/** The end of a microflow; the expression, if any, gives the microflow's result. */
class EndEvent(id: UUID, val returnValue: Option[MxExpression]) extends MicroflowObject(id, "End")

/** An activity running an action. */
class ActionActivity(id: UUID, action: MicroflowAction) extends MicroflowObject(id, action.getName) {
  override def getMicroflowAction: MicroflowAction = action
}

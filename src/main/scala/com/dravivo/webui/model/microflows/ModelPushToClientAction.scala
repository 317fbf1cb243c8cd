package com.dravivo.webui.model.microflows

import com.dravivo.basis.component.LocalComponent
import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modelstorage.{ClassInfo, ModelReader}
import com.dravivo.modules.microflowengine.actions.{MicroflowAction, MicroflowActionFactory}
import com.dravivo.webui.actions.microflow.PushToClientAction

import java.util.UUID

/**
 * The microflow action that sends the (committed) objects of a variable to the client the microflow runs for:
 * {"$type": "Microflows$PushToClientAction", "id": "...", "dataVariableName": "Orders"}.
 */
class ModelPushToClientAction(id: UUID, dataVariableName: String) extends ModelMicroflowAction(id, null) {
  def getDataVariableName: String = dataVariableName
}

object ModelPushToClientAction {
  val PushToClientAction = "Microflows$PushToClientAction"

  val classes: Map[String, ClassInfo] = Map(
    PushToClientAction -> ClassInfo(classOf[ModelPushToClientAction], (json, r: ModelReader) =>
      new ModelPushToClientAction(Option(r.text(json, "id")).map(UUID.fromString).getOrElse(UUID.randomUUID()), json.getString("dataVariableName")))
  )
}

/** Builds the web UI's microflow actions for the microflow engine. */
class WebUIMicroflowActionFactory extends MicroflowActionFactory {
  override def createMicroflowAction(component: LocalComponent, modelMicroflowAction: ModelMicroflowAction): MicroflowAction =
    modelMicroflowAction match {
      case push: ModelPushToClientAction => new PushToClientAction(push.getDataVariableName)
      case other => throw new IllegalArgumentException(s"The web UI has no microflow action for ${other.getClass.getName}.")
    }
}

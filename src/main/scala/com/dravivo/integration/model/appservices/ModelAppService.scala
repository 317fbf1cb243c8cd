package com.dravivo.integration.model.appservices

import java.util
import java.util.Collections

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.ModelProperty

/** An app service of a module: the actions it offers, each running a microflow (called by app service call actions). */
class ModelAppService extends ModelDocument {
  @ModelProperty(name = "Name") protected var name: String = _
  @ModelProperty(name = "Actions", elementType = classOf[ModelAppServiceAction]) protected var actions: util.List[ModelAppServiceAction] = new util.ArrayList[ModelAppServiceAction]

  override def getName: String = name

  def getActions: util.List[ModelAppServiceAction] = Collections.unmodifiableList(actions)
}

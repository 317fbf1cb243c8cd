package com.dravivo.workflows.model.settings

import java.util

import com.dravivo.model.settings.ModelProjectSettingsPart
import com.dravivo.modelstorage.ModelProperty

/** The project's workflow settings: the user roles that may start any workflow (none given: each workflow's own). */
class ModelWorkflowsProjectSettingsPart extends ModelProjectSettingsPart {
  @ModelProperty(name = "GlobalUserRoles", elementType = classOf[String])
  protected var globalUserRoles: util.List[String] = _

  /** Null when the project gives no global roles. */
  def getGlobalUserRoles: util.List[String] = globalUserRoles
}

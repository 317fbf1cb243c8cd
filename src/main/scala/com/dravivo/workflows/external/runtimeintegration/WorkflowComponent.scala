package com.dravivo.workflows.external.runtimeintegration

import com.dravivo.basis.component.{InternalCore, MxRuntime}
import com.dravivo.workflows.external.microflow.WorkflowsMicroflowsActionFactory
import com.dravivo.workflows.internal.WorkflowsModule
import com.dravivo.workflows.logging.LogNodeNames
import com.dravivo.workflows.model.{WorkflowsModel, WorkflowsModelClasses}
import com.dravivo.workflows.model.settings.ModelWorkflowsProjectSettingsPart

import scala.jdk.CollectionConverters._

/**
 * The workflows of a runtime. initialize (before the runtime loads the model) registers the workflow model types,
 * the workflow microflow actions and the workflow user actions; the workflow model and module are built from the
 * loaded model when first used.
 */
class WorkflowComponent(mxRuntime: MxRuntime) {

  def initialize(): Unit = {
    mxRuntime.registerModelClasses(WorkflowsModelClasses.classes)
    mxRuntime.registerMicroflowActionFactory(new WorkflowsMicroflowsActionFactory(this), WorkflowsMicroflowsActionFactory.classes.asJava)
    WorkflowUserActions.register(mxRuntime, this)
  }

  /** The core of the runtime's main component (there once the runtime has started). */
  def core: InternalCore = mxRuntime.getMainComponent.core

  lazy val workflowModel: WorkflowsModel = {
    val project = mxRuntime.getModelProjectStore.getProject
    val settings = mxRuntime.getModelProjectStore.getProjectSettings.getSettingsParts.asScala
      .collectFirst { case part: ModelWorkflowsProjectSettingsPart => part }.orNull
    new WorkflowsModel(settings, project.getModules.asScala)
  }

  lazy val workflowsModule: WorkflowsModule =
    new WorkflowsModule(core, workflowModel, mxRuntime.getActionRegistry, core.getLogger(LogNodeNames.Workflows))
}

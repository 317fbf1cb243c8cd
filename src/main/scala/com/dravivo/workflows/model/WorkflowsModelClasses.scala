/*
 * Maps each type name as the stored model writes it (a prefix and a type name joined by $) to
 * ClassInfo.annotated of the Scala class that stands for it. The seven entries cover the workflow
 * document, its start and end activities, three microflow actions and the project settings part.
 */
package com.dravivo.workflows.model

import com.dravivo.modelstorage.ClassInfo
import com.dravivo.workflows.model.microflows.{ModelOpenUserTaskAction, ModelSetTaskOutcomeAction, ModelWorkflowCallAction}
import com.dravivo.workflows.model.settings.ModelWorkflowsProjectSettingsPart
import com.dravivo.workflows.model.workflows.{ModelEndWorkflowActivity, ModelStartWorkflowActivity, ModelWorkflow}

/** The model element types of workflows, as the workflow component registers them before the model is loaded. */
object WorkflowsModelClasses {
  /**
   * A Map keeps one entry per key, so a repeated key would keep only its last class.
   */
  val classes: Map[String, ClassInfo] = Map(
    "Workflows$Workflow" -> ClassInfo.annotated(classOf[ModelWorkflow]),
    "Workflows$StartWorkflowActivity" -> ClassInfo.annotated(classOf[ModelStartWorkflowActivity]),
    "Workflows$EndWorkflowActivity" -> ClassInfo.annotated(classOf[ModelEndWorkflowActivity]),
    "Workflows$WorkflowCallAction" -> ClassInfo.annotated(classOf[ModelWorkflowCallAction]),
    "Workflows$SetTaskOutcomeAction" -> ClassInfo.annotated(classOf[ModelSetTaskOutcomeAction]),
    "Workflows$OpenUserTaskAction" -> ClassInfo.annotated(classOf[ModelOpenUserTaskAction]),
    "Settings$WorkflowsProjectSettingsPart" -> ClassInfo.annotated(classOf[ModelWorkflowsProjectSettingsPart])
  )
}

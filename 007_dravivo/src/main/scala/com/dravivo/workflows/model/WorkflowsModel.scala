/*
 * Gathers a project's workflow settings and modules, flattening every module's documents into one
 * vector and picking out the workflow documents from it.
 */
package com.dravivo.workflows.model

import com.dravivo.model.projects.{ModelDocument, ModelModule}
import com.dravivo.workflows.model.settings.ModelWorkflowsProjectSettingsPart
import com.dravivo.workflows.model.workflows.ModelWorkflow

import scala.collection.JavaConverters._

class WorkflowsModel(
                    val settings: ModelWorkflowsProjectSettingsPart,
                    val modules: Iterable[ModelModule]
                    ) {

  lazy val allDocuments: Vector[ModelDocument] = modules.flatMap { m => m.getAllDocuments.asScala }.toVector
  /**
   * Because this is a strict val, it forces allDocuments during construction, so the lazy val
   * defers nothing.
   */
  val workflows: Seq[ModelWorkflow] = allDocuments.collect { case w: ModelWorkflow => w }

  /** The user roles that may start any workflow, when the project's workflow settings give them. */
  def getGlobalUserRoles: Option[Set[String]] = Option(settings).flatMap(s => Option(s.getGlobalUserRoles)).map(_.asScala.toSet)

}

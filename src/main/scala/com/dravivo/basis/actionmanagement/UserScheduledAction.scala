/*
 * Runs a named microflow as a scheduled action. When the model has
 * System.ScheduledEventInformation, each run is recorded in such an object, committed at the start
 * and again at the end. execute creates the record, calls the microflow, then sets the end status
 * to Completed or Error before returning or rethrowing. The companion's markRunningActionsStopped
 * closes the records that an instance left as Running.
 */
package com.dravivo.basis.actionmanagement

import java.util.{Date, TimeZone}

import com.dravivo.basis.component.LocalComponent
import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.core.internal.ICore
import com.dravivo.basis.component.InternalCore
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

/**
 * A scheduled event of the model: runs its microflow in a system context. Each run is recorded in
 * a System.ScheduledEventInformation object (name, description, start and end time, status
 * Running / Completed / Error) when the model has that entity.
 */
class UserScheduledAction[R](
  component: LocalComponent,
  logManager: ILogManager,
  name: String,
  documentation: String,
  microflowName: String,
  timeZone: TimeZone
) extends CoreAction[R](component.createSystemContext()) {

  import UserScheduledAction._

  private val logger: ILogNode = logManager.getLogNode("Scheduler")

  setActionName(name)

  override def execute(): R = {
    // Each run gets a new system context rather than the one created when the action was built.
    val context = component.createSystemContext()
    // None when the entity is missing, so the finishing steps below are skipped.
    val information = startInformation(component.core, context)
    logger.info(s"Running scheduled event '$name'.")
    try {
      val result = component.core.microflowCall(microflowName).execute[R](context)
      information.foreach(finishInformation(component.core, context, _, StatusCompleted))
      logger.info(s"Finished scheduled event '$name'.")
      result
    } catch {
      case NonFatal(e) =>
        // The record is closed as Error before the exception is rethrown, so the caller still sees
        // the failure.
        information.foreach(finishInformation(component.core, context, _, StatusError))
        logger.error(s"Scheduled event '$name' failed.", e)
        throw e
    }
  }

  private def startInformation(core: InternalCore, context: IContext): Option[IDravivoObject] =
    if (!hasInformationEntity(core)) None
    else {
      val information = core.instantiate(context, InformationEntity)
      information.setValue(context, "Name", name)
      information.setValue(context, "Description", documentation)
      information.setValue(context, "StartTime", new Date)
      information.setValue(context, "Status", StatusRunning)
      // The association to the instance is set only when the runtime reports an instance id.
      Option(component.runtime.getInstanceId).foreach(id => information.setValue(context, InstanceAssociation, id))
      // Committed at once, so the Running status is stored while the microflow runs and not only
      // at the end.
      core.commit(context, java.util.Collections.singletonList(information))
      Some(information)
    }

  /**
   * A failure to record the end is only logged, so it never replaces the microflow's result or its
   * exception.
   */
  private def finishInformation(core: InternalCore, context: IContext, information: IDravivoObject, status: String): Unit =
    try {
      information.setValue(context, "EndTime", new Date)
      information.setValue(context, "Status", status)
      core.commit(context, java.util.Collections.singletonList(information))
    } catch {
      case NonFatal(e) => logger.warn(s"Could not record the end of scheduled event '$name'.", e)
    }
}

object UserScheduledAction {
  private val InformationEntity = "System.ScheduledEventInformation"
  private val InstanceAssociation = "System.ScheduledEventInformation_XASInstance"
  private val StatusRunning = "Running"
  private val StatusCompleted = "Completed"
  private val StatusError = "Error"
  private val StatusStopped = "Stopped"

  private def hasInformationEntity(core: ICore): Boolean =
    core.getMetaObjects.asScala.exists(_.getName == InformationEntity)

  /**
   * Marks the scheduled events still recorded as running on the given instance as stopped (on
   * shutdown, so that they do not stay "Running" forever).
   */
  def markRunningActionsStopped(core: InternalCore, context: IContext, instanceId: IDravivoIdentifier): Unit =
    // Does nothing without an instance id or without the information entity in the model.
    if (instanceId != null && hasInformationEntity(core)) {
      // The instance id goes into the XPath as its long value, selecting the records still Running
      // on that instance.
      val running = core.retrieveXPathQuery(context,
        s"//$InformationEntity[Status = '$StatusRunning'][$InstanceAssociation = ${instanceId.toLong}]")
      if (!running.isEmpty) {
        running.forEach { information =>
          information.setValue(context, "Status", StatusStopped)
          information.setValue(context, "EndTime", new Date)
        }
        // All matched records are committed together in one call; when none match, no commit
        // happens.
        core.commit(context, running)
      }
    }
}

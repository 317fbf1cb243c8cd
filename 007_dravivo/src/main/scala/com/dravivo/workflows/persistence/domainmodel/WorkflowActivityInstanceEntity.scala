/*
 * Typed view over a generic EntityInstance for workflow activity records. Each getter or setter
 * reads or writes one value in the wrapped instance, keyed by a name from the companion's private
 * Attributes or Associations objects, so callers never handle raw keys. The state is stored as the
 * enumeration's name string and parsed back on read.
 */
package com.dravivo.workflows.persistence.domainmodel

import com.dravivo.workflows.persistence.domainmodel.WorkflowActivityInstanceEntity.ActivityInstanceState.ActivityInstanceState
import com.dravivo.workflows.persistence.{EntityId, EntityInstance}

import java.util.Date

case class WorkflowActivityInstanceEntity(entityInstance: EntityInstance) {
  def getId: EntityId = entityInstance.id
  def getName: String = entityInstance.getValue(WorkflowActivityInstanceEntity.Attributes.Name)
  def setName(activityName:String): Unit = entityInstance.setValue(WorkflowActivityInstanceEntity.Attributes.Name, activityName)
  
  /**
   * Enumeration.withName throws NoSuchElementException unless the stored string matches one of the
   * four names exactly. For example, "Suspended" gives Suspended.
   */
  def getState: ActivityInstanceState = WorkflowActivityInstanceEntity.ActivityInstanceState.withName(
    entityInstance.getValue(WorkflowActivityInstanceEntity.Attributes.EngineState)
  )

  /**
   * Writes the name given to Value, such as "Finished", which is the exact string getState parses
   * back.
   */
  def setState(state: ActivityInstanceState): Unit = entityInstance.setValue(
    WorkflowActivityInstanceEntity.Attributes.EngineState,
    state.toString
  )

  /**
   * The owning workflow's id is stored under an association key, not an attribute key.
   */
  def getWorkflowId: EntityId = entityInstance.getValue(WorkflowActivityInstanceEntity.Associations.Workflow)
  def setWorkflowId(workflowId:EntityId): Unit = entityInstance.setValue(WorkflowActivityInstanceEntity.Associations.Workflow, workflowId)

  def getIndex: Int = entityInstance.getValue(WorkflowActivityInstanceEntity.Attributes.Index)
  def setIndex(index: Int): Unit = entityInstance.setValue(WorkflowActivityInstanceEntity.Attributes.Index, index)

  def getStartTime: Date = entityInstance.getValue(WorkflowActivityInstanceEntity.Attributes.StartTime)
  def setStartTime(date: Date): Unit = entityInstance.setValue(WorkflowActivityInstanceEntity.Attributes.StartTime, date)

  def getEndTime: Date = entityInstance.getValue(WorkflowActivityInstanceEntity.Attributes.EndTime)
  def setEndTime(date: Date): Unit = entityInstance.setValue(WorkflowActivityInstanceEntity.Attributes.EndTime, date)

  def getError: String = entityInstance.getValue(WorkflowActivityInstanceEntity.Attributes.Error)
  def setError(error:String): Unit = entityInstance.setValue(WorkflowActivityInstanceEntity.Attributes.Error, error)
}

object WorkflowActivityInstanceEntity {
  /**
   * Public type name for these records, while the keys below stay private to the companion.
   */
  val Entity = "System.WorkflowActivity"
  private object Attributes {
    val Name = "Name"
    /**
     * The property is called EngineState here but is stored under the key "State".
     */
    val EngineState = "State"
    val Index = "Index"
    val StartTime = "StartTime"
    val EndTime = "EndTime"
    val Error = "Error"
  }

  private object Associations {
    val Workflow = "System.WorkflowActivity_Workflow"
  }

  /**
   * The strings passed to Value are what gets persisted, so renaming one would stop stored records
   * from parsing.
   */
  object ActivityInstanceState extends Enumeration {
    type ActivityInstanceState = Value
    val Started = Value("Started")
    val Suspended = Value("Suspended")
    val Finished = Value("Finished")
    val Aborted = Value("Aborted")
  }
}

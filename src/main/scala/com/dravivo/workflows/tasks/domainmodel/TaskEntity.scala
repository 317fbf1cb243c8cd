/*
 * Gives typed access to a stored task object. Each getter reads one attribute or association of
 * the wrapped EntityInstance by its stored name, and each setter writes one; none of them commits.
 * Optional values come back as Option, and empty texts count as absent. States and model ids are
 * stored as text and parsed on read. The companion objects hold the member names, the entity names
 * and the state enumeration, and UserTaskEntity adds the page name and target users.
 */
package com.dravivo.workflows.tasks.domainmodel

import java.util.{Date, UUID}

import com.dravivo.workflows.external.{EntityId, EntityInstance}

/** A task of a workflow, stored as a System.WorkflowTask (or a specialization); reads and writes the object. */
class TaskEntity(val entityInstance: EntityInstance) {
  import TaskEntity._

  def getId: EntityId = entityInstance.id

  /**
   * The workflow is held through an association; the value read is the associated object's id.
   */
  def getWorkflowId: EntityId = entityInstance.getValue[EntityId](Associations.Workflow)
  def setWorkflowId(id: EntityId): Unit = entityInstance.setValue(Associations.Workflow, id)

  /** The stored activity (System.WorkflowActivity) of the workflow the task does. */
  def getTaskDefinitionId: EntityId = entityInstance.getValue[EntityId](Associations.TaskDefinition)
  def setTaskDefinitionId(id: EntityId): Unit = entityInstance.setValue(Associations.TaskDefinition, id)

  def getStartTime: Date = entityInstance.getValue[Date](Attributes.StartTime)
  def setStartTime(date: Date): Unit = entityInstance.setValue(Attributes.StartTime, date)

  /**
   * A null end time reads as None.
   */
  def getEndTime: Option[Date] = Option(entityInstance.getValue[Date](Attributes.EndTime))
  def setEndTime(date: Date): Unit = entityInstance.setValue(Attributes.EndTime, date)

  /**
   * Both null and "" read as None, so setOutcome("") clears the outcome as far as getOutcome can
   * see.
   */
  def getOutcome: Option[String] = Option(entityInstance.getValue[String](Attributes.Outcome)).filter(_.nonEmpty)
  def setOutcome(outcome: String): Unit = entityInstance.setValue(Attributes.Outcome, outcome)

  def getOutcomeModelId: Option[UUID] =
    // Stored as text: null or "" is None, and text that UUID.fromString cannot parse throws
    // IllegalArgumentException.
    Option(entityInstance.getValue[String](Attributes.OutcomeModelId)).filter(_.nonEmpty).map(UUID.fromString)
  def setOutcomeModelId(id: UUID): Unit = entityInstance.setValue(Attributes.OutcomeModelId, id.toString)

  /** withName fails for a stored text that names no state. */
  def getState: TaskState.Value = TaskState.withName(entityInstance.getValue[String](Attributes.State))
  /**
   * Writes the value's name, which getState reads back through withName; for example, InProgress
   * is stored as "InProgress".
   */
  def setState(state: TaskState.Value): Unit = entityInstance.setValue(Attributes.State, state.toString)

  /**
   * Returned as stored, without the Option wrapping that the outcome gets.
   */
  def getReason: String = entityInstance.getValue[String](Attributes.Reason)
  def setReason(reason: String): Unit = entityInstance.setValue(Attributes.Reason, reason)
}

object TaskEntity {
  val Entity = "System.WorkflowTask"

  private object Attributes {
    val State = "State"
    val Reason = "Reason"
    val Outcome = "Outcome"
    val OutcomeModelId = "OutcomeModelId"
    val StartTime = "StartTime"
    val EndTime = "EndTime"
  }

  private object Associations {
    /**
     * Association names carry the System module prefix, unlike the plain attribute names above.
     */
    val Workflow = "System.WorkflowTask_Workflow"
    val TaskDefinition = "System.WorkflowTask_WorkflowActivity"
  }

  /** The stored states; the names are the stored texts. */
  object TaskState extends Enumeration {
    /**
     * Value(name) sets the text that toString gives and that withName looks up, so renaming a
     * value stops objects stored under the old text from reading.
     */
    val Initialized = Value("Initialized")
    val Targeted = Value("Targeted")
    val Starting = Value("Starting")
    val InProgress = Value("InProgress")
    val Completed = Value("Completed")
    val Aborted = Value("Aborted")
    val Failed = Value("Failed")
  }
}

/** A task a microflow does (System.WorkflowSystemTask). */
class SystemTaskEntity(entityInstance: EntityInstance) extends TaskEntity(entityInstance)

object SystemTaskEntity {
  val Entity = "System.WorkflowSystemTask"
}

/** A task a user does on a page (System.WorkflowUserTask). */
class UserTaskEntity(entityInstance: EntityInstance) extends TaskEntity(entityInstance) {
  def getPageName: String = entityInstance.getValue[String](UserTaskEntity.PageName)
  def setPageName(pageName: String): Unit = entityInstance.setValue(UserTaskEntity.PageName, pageName)

  /**
   * A null list reads as Nil, so callers get no null.
   */
  def getTargetUsers: List[EntityId] = Option(entityInstance.getValue[List[EntityId]](UserTaskEntity.TargetUsers)).getOrElse(Nil)
  def setTargetUsers(users: List[EntityId]): Unit = entityInstance.setValue(UserTaskEntity.TargetUsers, users)
}

object UserTaskEntity {
  val Entity = "System.WorkflowUserTask"
  private val PageName = "PageName"
  /**
   * Target users are held through an association and are named like the task associations.
   */
  private val TargetUsers = "System.WorkflowUserTask_TargetUsers"
}

/*
 * Saves a workflow instance and its activity path through a Transaction. It inserts when the
 * instance has no entity and updates otherwise. Insert resolves the definition, persisting it
 * first if needed, creates entities for the workflow and every activity, links them and commits
 * them together. Update creates entities only for activities that lack one, refreshes the last
 * stored activity and the workflow state, and commits just those. The returned copy carries the
 * resulting entities, so the next call takes the update path.
 */
package com.dravivo.workflows.persistence

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.workflows.definition.{DatabaseVersionId, WorkflowDefinition}
import com.dravivo.workflows.instance.{WorkflowActivityInstance, WorkflowActivityInstanceState, WorkflowInstance, WorkflowInstanceState}
import com.dravivo.workflows.persistence.domainmodel.{WorkflowActivityInstanceEntity, WorkflowInstanceEntity}

class WorkflowInstanceDatabaseRepositoryImpl(workflowDefinitionRepository: WorkflowDefinitionDatabaseRepository) extends WorkflowInstanceRepository {

  override def persistWorkflow(transaction: Transaction, workflowInstance: WorkflowInstance): WorkflowInstance = {
    workflowInstance.entity.fold(
      insertWorkflow(transaction, workflowInstance)
    )(
      existingEntity => updateWorkflow(transaction, workflowInstance, existingEntity)
    )
  }

  /**
   * Creates an activity entity that is not yet linked to a workflow, because the caller sets the
   * workflow id once the workflow entity exists. The index is the activity's position in the path,
   * and error and end time are written only when present.
   */
  private def insertInstanceActivity(transaction: Transaction)(activity: WorkflowActivityInstance, index: Int): WorkflowActivityInstance = {
    val WorkflowActivityInstanceState(startTime, state, error, endTime) = activity.state
    val activityEntity = new WorkflowActivityInstanceEntity(transaction.create(WorkflowActivityInstanceEntity.Entity))
    activityEntity.setName(activity.definition.name)
    activityEntity.setState(state)
    activityEntity.setIndex(index)
    activityEntity.setStartTime(startTime)
    error.foreach(activityEntity.setError)
    endTime.foreach(activityEntity.setEndTime)

    activity.copy(
      entity = Some(activityEntity)
    )
  }

  private def insertWorkflow(transaction: Transaction, instance: WorkflowInstance): WorkflowInstance = {
    // A definition with no database id is persisted in this transaction. A known id is reloaded
    // instead, and if that reload returns nothing the method throws.
    val workflowDefinition = workflowDefinitionRepository.getDatabaseId(instance.definition)
      .fold[Option[WorkflowDefinition[DatabaseVersionId]]](
        Some(workflowDefinitionRepository.persistWorkflowDefinition(transaction, instance.definition))
      )(
        workflowDefinitionRepository.getWorkflowDefinition(transaction, _)
      )
      .getOrElse(throw new DravivoRuntimeException("Can't find corresponding definition for workflow instance"))

    val activities = instance.path.zipWithIndex.map((insertInstanceActivity(transaction) _).tupled)

    val WorkflowInstanceState(state, reason) = instance.state
    val entity = new WorkflowInstanceEntity(transaction.create(WorkflowInstanceEntity.Entity), activities.flatMap(_.entity).toList)
    entity.setName(instance.definition.name)
    entity.setDefinitionId(workflowDefinition.id.entityId)
    entity.setState(state)
    reason.foreach(entity.setReason)
    // Activity entities exist before the workflow entity, so their back reference to the workflow
    // id is filled in only here.
    activities.flatMap(_.entity).foreach(_.setWorkflowId(entity.getId))

    transaction.commit(entity.entityInstance, activities.flatMap(_.entity).map(_.entityInstance).toList: _*)

    instance.copy(
      definition = workflowDefinition,
      path = activities,
      entity = Some(entity)
    )
  }

  private def updateWorkflow(transaction: Transaction, instance: WorkflowInstance, existingInstance: WorkflowInstanceEntity): WorkflowInstance = {
    // zipWithIndex runs before the filter, so indexes stay positions in the full path. For
    // example, with two stored activities and one new one, the new activity gets index 2.
    val newActivities = instance.path.zipWithIndex.filter(_._1.entity.isEmpty).map((insertInstanceActivity(transaction) _).tupled)
    newActivities.flatMap(_.entity).foreach(_.setWorkflowId(existingInstance.getId))

    // Only the last stored activity is refreshed, with its state, error and end time, and its
    // start time keeps the stored value.
    val previousLastActivity = for {
      lastActivityEntity <- existingInstance.activities.lastOption
      lastActivity <- instance.path.find(_.entity.contains(lastActivityEntity))
    } yield {
      val WorkflowActivityInstanceState(_, state, error, endTime) = lastActivity.state
      lastActivityEntity.setState(state)
      error.foreach(lastActivityEntity.setError)
      endTime.foreach(lastActivityEntity.setEndTime)
      lastActivity.copy(
        entity = Some(lastActivityEntity)
      )
    }

    val WorkflowInstanceState(state, reason) = instance.state
    existingInstance.setState(state)
    reason.foreach(existingInstance.setReason)
    transaction.commit(existingInstance.entityInstance, (previousLastActivity.flatMap(_.entity).map(_.entityInstance).toList ::: newActivities.flatMap(_.entity).map(_.entityInstance).toList): _*)

    // dropRight(1) drops the last stored entry, whose refreshed copy comes from
    // previousLastActivity. The path is rebuilt as stored entries, then that refreshed entry, then
    // the new ones.
    val oldActivities = instance.path.filter(_.entity.nonEmpty).dropRight(1)
    val allActivities = oldActivities ++ previousLastActivity.toVector ++ newActivities

    instance.copy(
      path = allActivities,
      entity = Some(existingInstance.copy(activities = allActivities.flatMap(_.entity).toList))
    )
  }

}

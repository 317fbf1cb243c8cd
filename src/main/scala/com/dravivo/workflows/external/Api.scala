package com.dravivo.workflows.external

import java.util.{Date, UUID}

/** The id of a stored object. */
trait EntityId

/** A stored object of an entity, read and written by member name (references as EntityId, reference sets as lists). */
trait EntityInstance {
  def id: EntityId
  def entityType: String
  /** The model ids of the object's entity and its generalizations, the entity's own first. */
  def entityTypeIds: List[UUID]
  def getCreatedDate: Date
  def getValue[A](member: String): A
  def setValue(member: String, value: Any): Unit
}

/** The context the engine works in (the runtime's context behind it). */
trait ExecutionContext

/** A context a workflow is started or run in. */
trait WorkflowContext extends ExecutionContext

/** A database transaction: objects created in it are stored on commit; savepoints nest. */
trait Transaction {
  def transactionContext: ExecutionContext
  def create(entity: String): EntityInstance
  def commit(instances: EntityInstance*): Unit
  /** Runs fn in a nested transaction; its failure rolls back only what fn did. */
  def withinSavepoint[C](fn: () => C): C
  /** Runs the action once the transaction has been committed. */
  def registerAfterCommit(action: () => Unit): Unit
}

trait TransactionManager {
  def withTransaction[A](executionContext: ExecutionContext)(fn: Transaction => A): A
}

/** Reads stored objects. */
trait WorkflowStorageRepository {
  def retrieveById(context: ExecutionContext, id: EntityId): Option[EntityInstance]
}

/**
 * The variables an expression of a workflow sees, by name without the "$" ("WorkflowContext", "WorkflowInstance",
 * "UserTask"); "$Name/Member" reads a member of the object a variable holds.
 */
class VariableMap(values: Map[String, AnyRef]) {
  def get(name: String): Option[AnyRef] = values.get(name)

  def evaluate(text: String): AnyRef = text.trim.stripPrefix("$").split("/").toList match {
    case name :: members =>
      val start = get(name).getOrElse(throw new IllegalArgumentException(s"The workflow has no variable '$name'."))
      members.foldLeft(start) {
        case (instance: EntityInstance, member) => instance.getValue[AnyRef](member)
        case (value, member) => throw new IllegalArgumentException(s"'$value' has no member '$member'.")
      }
    case Nil => throw new IllegalArgumentException("Empty expression.")
  }
}

package com.dravivo.workflows.persistence

import com.dravivo.basis.component.{InternalCore => ICore}

import scala.collection.JavaConverters._

trait Backend {
  /**
    * Returns the entity instance with the given id, or None if it doesn't exist.
    *
    * @param context     the context to execute this in
    * @param entityId    the id of the entity to retrieve
    * @return            Some(instance) if it exists, None if it doesn't exist
    */
  def retrieveById(context: WorkflowContext, entityId: EntityId): Option[EntityInstance]

  /**
    * Returns a list of entity instances that can be retrieved by the given path from the given entity instance.
    *
    * @param context           the context to execute this in
    * @param entityInstance    the entity instance to use as starting point
    * @param path              the path to retrieve by
    * @return                  List of retrieved entity instances
    */
  def retrieveByPath(context: WorkflowContext, entityInstance: EntityInstance, path: String): List[EntityInstance]
}

object Backend {
  /**
    * Creates a new backend that uses a Dravivo runtime `ICore` object to retrieve its data.
    * @param core     the `ICore` object to use
    * @return         the new backend
    */
  def fromRuntimeCore(core: ICore): Backend = CoreBackend(core)

  /**
   * Private, so callers get it only through fromRuntimeCore and see just the Backend trait.
   */
  private case class CoreBackend(core: ICore) extends Backend {
    override def retrieveById(context: WorkflowContext, entityId: EntityId): Option[EntityInstance] = {
      // The same runtime context goes to core and to every wrapped result, so returned instances
      // share the caller's context.
      val runtimeContext = WorkflowContext.runtimeContext(context)
      // Option turns a null from retrieveId into None for a missing entity.
      Option(core.retrieveId(runtimeContext, EntityId.getDravivoIdentifier(entityId)))
        .map(EntityInstance.fromDravivoObject(runtimeContext, _))
    }
    override def retrieveByPath(context: WorkflowContext, entityInstance: EntityInstance, path: String): List[EntityInstance] = {
      val runtimeContext = WorkflowContext.runtimeContext(context)
      // toList copies the Java list into an immutable Scala list; an empty result gives Nil.
      core.retrieveByPath(runtimeContext, EntityInstance.getDravivoObject(entityInstance), path).asScala.toList
        .map(EntityInstance.fromDravivoObject(runtimeContext, _))
    }
  }
}

package com.dravivo.webui.state

import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * The state of a client request: the objects it holds (by id, in the order they came), the objects the answer
 * lists as its result, and the ids of the objects committed, rolled back, deleted and created while it ran.
 */
class ClientStateImpl extends ClientState {

  private val objects = mutable.LinkedHashMap.empty[Long, IDravivoObject]
  private var results = List.empty[IDravivoObject]
  private var committed = List.empty[Long]
  private var rolledBack = List.empty[Long]
  private var deleted = List.empty[Long]
  private var created = List.empty[Long]

  override def retrieveFromState: List[IDravivoObject] = synchronized(objects.values.toList)

  override def getFromState(id: IDravivoIdentifier): Option[IDravivoObject] = synchronized(objects.get(id.toLong()))

  override def getCommittedIds: List[Long] = synchronized(committed)

  override def getRollbackedIds: List[Long] = synchronized(rolledBack)

  override def getDeletedIds: List[Long] = synchronized(deleted)

  override def getCreatedStateIds: List[Long] = synchronized(created)

  /** The objects become part of the state and of the answer's result. */
  override def addResultObjects(objs: Seq[IDravivoObject]): Unit = synchronized {
    objs.foreach(o => objects.put(o.getId().toLong(), o))
    results = results ++ objs.filterNot(o => results.exists(_.getId().toLong() == o.getId().toLong()))
  }

  override def getResultObjects: List[IDravivoObject] = synchronized(results)

  override def retrieveFromStateOrDatabase(core: ICore, context: IContext, ids: List[Long]): List[IDravivoObject] =
    fromStateOrDatabase(core, context, ids)

  /** As retrieveFromStateOrDatabase: the objects here hold all their members, whatever the schema asks. */
  override def retrieveFromStateOrDatabaseUsingXPathSchema(core: ICore, context: IContext, ids: List[Long], schema: RetrievalSchema): List[IDravivoObject] =
    fromStateOrDatabase(core, context, ids)

  /** The objects with the ids, in their order: from the state where it holds them, else from the database (which then are held). */
  private def fromStateOrDatabase(core: ICore, context: IContext, ids: List[Long]): List[IDravivoObject] =
    ids.flatMap { id =>
      synchronized(objects.get(id)).orElse {
        val identifier = core.createDravivoIdentifier(id)
        Option(identifier.getObjectType()).flatMap { entity =>
          val found = core.retrieveXPathQuery(context, s"//$entity[id = ${identifier.toLong()}]").asScala.headOption
          found.foreach(o => synchronized(objects.put(id, o)))
          found
        }
      }
    }

  override def resetStateFromBackgroundJob(objs: List[IDravivoObject], commits: List[Long], rollbacks: List[Long],
                                           deletes: List[Long], creates: List[Long]): Unit = synchronized {
    objects.clear()
    objs.foreach(o => objects.put(o.getId().toLong(), o))
    committed = commits
    rolledBack = rollbacks
    deleted = deletes
    created = creates
  }
}

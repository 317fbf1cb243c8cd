package com.dravivo.integration.data.odata

import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType}

import scala.collection.concurrent.TrieMap

/** The key properties of a remote entity, each by name with the type of its values. */
final case class ODataKey(parts: Seq[(String, IDataType)])

/** The value of one key property of a remote object. */
sealed trait ODataKeyPart

/** A key property holding a whole number (e.g. the object id of the remote app). */
final case class LongWrappedKeyPart(value: Long) extends ODataKeyPart

/** Maps the keys of remote objects to the ids of local objects, and back. */
trait LocalToRemoteMapping {
  def remoteToLocalIdentifiers(entity: String, remoteKeys: Seq[Key]): Seq[Long]

  def localToRemoteIdentifiers(entity: ModelEntityType, localKeys: Seq[Long], context: IContext): Seq[Key]
}

/** The remote entity id of each local entity id, as learned from the ids the remote services answered. */
class RemoteKeyStore {
  private val keys = TrieMap.empty[Short, Short]

  def contains(localEntityId: Short): Boolean = keys.contains(localEntityId)

  def addKey(localEntityId: Short, remoteEntityId: Short): Unit = keys.putIfAbsent(localEntityId, remoteEntityId)

  def getKey(localEntityId: Short): Option[Short] = keys.get(localEntityId)
}

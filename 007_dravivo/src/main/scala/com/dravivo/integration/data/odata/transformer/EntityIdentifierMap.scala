package com.dravivo.integration.data.odata.transformer

import com.dravivo.core.internal.ICore
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.integration.data.odata._
import com.dravivo.integration.model.odata.{ODataQuery, Property, QueryOperations, Select, Top}
import com.dravivo.systemwideinterfaces.core.IContext

/**
  * Maps local entity identifiers to the remote object identifiers, using an
  * entity lookup table.
  *
  * The first 16 bits of the OData object key are used in Dravivo for identifying
  * the entity the object belongs to. The remaining 48 bits belong to the identifier of the object within the
  * set of entity-class instances. This results in about 280 * 10^12 capable Objects.
  *
  */
class EntityIdentifierMap(core: ICore, retrieveFeed: IContext => ODataQuery => Vector[reader.FeedTag], key: ODataKey, store: RemoteKeyStore)
  extends LocalToRemoteMapping {

  private val significantBits  = 48 // 48 bits (6 bytes) for the actual ID giving over 280 * 10^12 capable Objects
  private val objectIdBitmask = 0x0000FFFFFFFFFFFFL // 0000 0000 0000 0000 1111 1111 1111 1111  1111 1111 1111 1111  1111 1111 1111 1111

  /**
    * Registers a remote object identifier, with an entity name.
    *
    * @param localEntityName The name of the entity.
    * @param remoteObjectId  The remote object ID.
    */
  private def register(localEntityName: String, remoteObjectId: Long) = {
    val localEntityId = core.getMetaObject(localEntityName).getId

    // Only the first remote id seen for an entity fixes its mapping. Later ids with different
    // upper 16 bits are not checked and leave the stored value unchanged.
    if (!store.contains(localEntityId)) {
      // The remote entity id is the top 16 bits of the remote object id, e.g.
      // 0x0003_0000_0000_002A gives 3.
      val remoteEntityId = entityIdFromIdentifier(remoteObjectId)

      store.addKey(localEntityId, remoteEntityId)
    }
  }

  /**
    * Transform remote object identifier to local object identifier.
    *
    * @param remoteId The remote object identifier.
    * @return The local object identifier.
    */
  private def local(remoteId: Long, localEntityName: String): Long = {
    val localEntityId = core.getMetaObject(localEntityName).getId
    // For example, remote id 0x0003_0000_0000_002A with local entity id 7 becomes
    // 0x0007_0000_0000_002A. The low 48 bits are kept as they are.
    val objectId = remoteId & objectIdBitmask

    createIdentifier(localEntityId, objectId)
  }

  /**
    * Transform local object identifier to remote object identifier.
    *
    * @param localId The local object identifier.
    * @return The remote object identifier.
    */
  private def remote(localId: Long): Option[Long] = {
    val localEntityId = entityIdFromIdentifier(localId)

    store.getKey(localEntityId).map(entityId => {
      createIdentifier(entityId, localId & objectIdBitmask)
    })
  }

  /**
    * Within the the objectID, the first 2 Bytes represent the ID of the entity.
    * This method extracts the EntityID from objectID( First 2 Bytes of the ID )
    *
    * @param identifier The local object identifier.
    * @return The entity ID.
    */
  private def entityIdFromIdentifier(identifier: Long): Short = (identifier >> significantBits).toShort

  /**
    * Shifts the entityID into the upper bits and combines it with the objectID into a single identifier
    *
    * @param entityId The entity identifier
    * @param objectId The object identifier
    * @return The new identifier.
    */
  private def createIdentifier(entityId: Short, objectId: Long): Long = (entityId.toLong << significantBits) | objectId

  override def remoteToLocalIdentifiers(entity: String, remoteKeys: Seq[Key]): Seq[Long] = {
    remoteKeys map {
      // Only single-part keys that wrap a Long are accepted. Any other key shape throws below.
      case Seq((_, LongWrappedKeyPart(id))) => {
        // Registering here lets a later localToRemoteIdentifiers find the mapping without querying
        // the remote feed.
        register(entity, id)

        local(id, entity)
      }
      case _ => throw new RuntimeException("Complex keys are not supported")
    }
  }

  /**
    * Get remote key or create a remote key based on the remote object ID.
    *
    * @param entity The entity type.
    * @param localKeys The local object keys.
    * @param context A Dravivo context.
    * @return The remote object keys.
    */
  override def localToRemoteIdentifiers(entity: ModelEntityType, localKeys: Seq[Long], context: IContext): Seq[Key] = {
    // Each local key is mapped in turn.
    localKeys map { localKey => remote(localKey) match {
      case Some(id) => Seq(key.parts.head._1 -> LongWrappedKeyPart(id))
      case None =>
        // With no mapping stored yet, the key of any one remote object is fetched so its upper 16
        // bits give the remote entity id.
        val anyRemoteId = retrieveRemoteObjectId(entity, context) match {
          case Some(x) => x
          case None => throw new RuntimeException("Key not present")
        }
        register(entity.name, anyRemoteId)
        // This succeeds only if the upper 16 bits of localKey equal the meta object id of
        // entity.name, the value just registered. Otherwise None.get throws.
        Seq(key.parts.head._1 -> LongWrappedKeyPart(remote(localKey).get))
    }}
  }

  /**
    * Retrieves the ID of the first remote object of the given entity type.
    *
    * @param entityType The entity type.
    * @param context A Dravivo context.
    * @return The remote object ID, if any.
    */
  private def retrieveRemoteObjectId(entityType: ModelEntityType, context: IContext): Option[Long] = {
    val idName = key.parts.head._1

    // Create a query for retrieving the key for a single object
    val queryForFirstId = QueryOperations(
      filter = None,
      paging = None,
      select = Some(Select(Seq(Property(name = idName)))),
      sort = None,
      top = Some(Top(1)),
      skip = None,
      search = None
    )
    val oDataQuery = ODataQuery(entityType = entityType, ignoreCustomRequestQuery = false, queries = queryForFirstId)

    // Retrieve OData objects using the query, then return the keys
    for {
      // FeedTag holds the retrieved OData entity values
      entry <- retrieveFeed(context)(oDataQuery).collectFirst {
        case entry: reader.FeedEntry => entry
      }
      property <- entry.properties.collectFirst {
        // A key property without a value is skipped, so the result is None and the caller throws
        // "Key not present".
        case property: reader.EntryValueProperty if property.name == idName && property.value.isDefined =>
          property
      }
    } yield property.value.get.toLong
  }
}

/*
 * Fills the name caches of the Mapper it is mixed into from a MappingModel, so model names can be
 * turned into database names. updateNameMappings walks every entity. Each entity records its table
 * name and guid, then its built-in columns, attributes, remote primary key attributes, parent
 * associations, indices and unique constraints, all written into maps the Mapper exposes.
 * Associations named System.owner or System.changedBy get no table of their own and are stored as
 * a column of the entity. The trait keeps no state itself; everything lands in the Mapper's maps.
 */
package com.dravivo.connectionbus.mapping

import com.dravivo.connectionbus.ConnectionBusConstants
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Association
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Entity
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.EntityIndex
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel

import scala.jdk.CollectionConverters._
import scala.language.postfixOps

/**
 * The self-type gives access to the Mapper's map getters and helpers such as getIndexKey,
 * getDatabaseName, updateColumnMapping and updateCascadingDeletes.
 */
trait MappingCacheUpdater { this: Mapper =>
  def updateNameMappings(mappingModel: MappingModel): Unit =
    mappingModel.getEntities.asScala foreach updateEntityMappings

  private def updateEntityMappings(entity: Entity): Unit = {
    // An entity with a remote primary key goes into the remote-key table map instead of the
    // ordinary table map; see addTableName.
    addTableName(entity.entityName, entity.tableName, entity.hasRemotePrimaryKey)
    modelObjectIdsToObjectNames.update(entity.guid, entity.entityName)

    updateSpecialAttributeMappings(entity)
    entity.getAttributes.asScala foreach (a => updateAttributeMappings(entity, a))
    // Remote primary key attributes go through the same column and sequence mapping as declared
    // attributes.
    entity.getRemotePrimaryKeyAttributes foreach (a => updateAttributeMappings(entity, a))
    entity.getParentAssociations.asScala foreach (a => updateAssociationMappings(entity, a))
    entity.getIndices.asScala foreach (i => updateIndexMappings(entity, i))
    updateEntityUniqueConstraintMappings(entity)
  }

  private def addTableName(modelName: String, tableName: String, remotePrimaryKeyTable: Boolean): Unit =
    if (remotePrimaryKeyTable) {
      getRemoteKeyTableMappings.put(modelName, tableName)
    } else {
      getTableMappings.put(modelName, tableName)
    }

  /**
   * Their column names come from getDatabaseName applied to the name itself, not from any
   * attribute in the model.
   */
  private def updateSpecialAttributeMappings(entity: Entity): Unit =
    // These attributes are mapped for every Entity
    List("System.owner", "System.changedBy", "createdDate", "changedDate", ConnectionBusConstants.ID) foreach { n =>
      updateColumnMapping(entity.guid, n, getDatabaseName(n))
    }

  private def updateAttributeMappings(entity: Entity, attribute: Attribute): Unit = {
    updateColumnMapping(entity.guid, attribute.getAttributeName, attribute.getColumnName)
    // Only auto-number attributes get a sequence entry, keyed by table and column: table "orders"
    // with column "nr" gives key "orders_nr", mapped to the sequence name the model assigned.
    if (attribute.isAutoNumber) {
      val sequenceKey = getSequenceKey(entity.tableName, attribute.getColumnName)
      getSequenceMappings.put(sequenceKey, attribute.getAttributeSequence.getName)
    }
  }

  private def updateAssociationMappings(entity: Entity, association: Association): Unit = {
    // Copies every key and name pair from the association's unique constraints cache into the
    // shared unique constraint map.
    def updateAssociationUniqueConstraintMappings(): Unit = {
      val uniqueConstraintsCache =
        UniqueConstraintMapper.toUniqueConstraintsCache(association)

      uniqueConstraintsCache foreach {
        case (key, name) => getUniqueConstraintMappings.put(key, name)
      }
    }

    // These are the two names isSimpleAssociation checks. Such associations skip table, index,
    // constraint and cascade handling, and the else branch stores them as one column.
    if (association.associationName != "System.owner" && association.associationName != "System.changedBy") {

      addTableName(association.associationName, association.tableName, false)
      // Both the parent and child column keys are built from the parent and child entity names and
      // are stored under the association's guid.
      updateColumnMapping(
        association.guid,
        getUnmappedParentColumnName(association.parentEntity.entityName, association.childEntity.entityName),
        association.parentColumnName
      )
      updateColumnMapping(
        association.guid,
        getUnmappedChildColumnName(association.parentEntity.entityName, association.childEntity.entityName),
        association.childColumnName
      )

      // Option guards a null pkIndexName, so an association without one adds no pk index entry.
      // The key is the guid string, the literal "pk", then the parent and child entity names.
      if (Option(association.pkIndexName).isDefined) {
        val pkIndexKey =
          getIndexKey(
            association.guid.toString,
            "pk", association.parentEntity.entityName, association.childEntity.entityName
          )
        getIndexMappings.put(pkIndexKey, association.pkIndexName)
      }

      // This index key starts with the association name, then lists the child before the parent,
      // the reverse of the pk key's order.
      if (Option(association.indexName).isDefined) {
        val indexKey =
          getIndexKey(
            association.associationName,
            association.childEntity.entityName, association.parentEntity.entityName
          )
        getIndexMappings.put(indexKey, association.indexName)
      }

      updateAssociationUniqueConstraintMappings()
      updateCascadingDeletes(association)
    } else {
      // The column is stored under the entity's guid, not the association's, with the association
      // name as the attribute name.
      updateColumnMapping(entity.guid, association.associationName, association.childColumnName)
    }

  }

  private def updateIndexMappings(entity: Entity, entityIndex: EntityIndex): Unit = {
    val indexPrimitiveNames =
      // Key parts ("name_ASC"/"name_DESC", as the model's index names are asked for) follow the index's
      // attribute order, so the same attributes in another order give a different key.
      entityIndex.getAttributes.asScala map (a => s"${a.getIndexUnmappedName}_${a.getSortDirection}") toSeq
    // Example: entity "Order" indexing a ascending, then b descending, gives the entity name
    // followed by the parts a_ASC and b_DESC.
    val keyName = getIndexKey(entity.entityName, indexPrimitiveNames: _*)
    getIndexMappings.put(keyName, entityIndex.getName)
  }

  /**
   * Works the same way as the association's unique constraint copying, here using the entity's own
   * cache.
   */
  private def updateEntityUniqueConstraintMappings(entity: Entity): Unit = {
    val uniqueConstraintsCache = UniqueConstraintMapper.toUniqueConstraintsCache(entity)
    uniqueConstraintsCache foreach {
      case (key, name) => getUniqueConstraintMappings.put(key, name)
    }
  }
}

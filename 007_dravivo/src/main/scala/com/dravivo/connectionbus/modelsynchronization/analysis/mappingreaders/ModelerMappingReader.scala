/*
 * Turns the persistable entity types of a data-storage Model into a MappingModel of entities,
 * attributes, indexes, unique constraints and associations, and asks the injected mapper for every
 * table, column, index, sequence and constraint name. getModelerMappingModel works in two passes.
 * First, each persistable entity type becomes an Entity registered with the builder. Then, once
 * the builder has built the model, each non-reversed association is resolved against it and
 * attached to both its parent and child entity. Whether an association gets foreign key names,
 * unique constraints and which indexes depends on whether it has a join table, whether its ends
 * are concrete, and on useForeignKeyConstraints.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mappingreaders

import com.dravivo.connectionbus.modelsynchronization.analysis.SortDirection
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping._
import com.dravivo.connectionbus.{ConnectionBusConstants, mapping}
import com.dravivo.datastorage.model.Association.{Cardinality, ManyToMany, OneToMany, OneToOne}
import com.dravivo.datastorage.model.Index.Ascending
import com.dravivo.datastorage.model.MemberDataType.Autonumber
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.model.Model.{ModelAssociationType, _}
import com.dravivo.shared.util.uuid.NameSpaceUuid

import java.util.UUID

/**
 * useForeignKeyConstraints, true by default, only gates the foreign key constraint names of
 * join-table associations; when false both parentFkcName and childFkcName stay None.
 */
class ModelerMappingReader(mapper: mapping.Mapper, useForeignKeyConstraints: Boolean = true) {

  /**
   * One builder instance belongs to the reader, so every call of getModelerMappingModel adds its
   * entities to this same builder.
   */
  private[mappingreaders] val mappingModelBuilder = new MappingModelBuilder

  def getModelerMappingModel(model: Model): MappingModel = {

    // create an entity for each persistable entityType in the model
    val entityTypes = model.entityTypes().filter(_.isPersistable)
    // All entities must be added before build, because the association pass below looks up both
    // ends with getEntity on the built model.
    entityTypes
      .map(toEntity)
      .foreach(entity => mappingModelBuilder.addEntity(entity))

    // from this point on, entities are cross-referenceable, so we can use the mappingModel
    val mappingModel = mappingModelBuilder.build

    // read all associations, filter reversed ones (duplicates) and add them to the mappingModel on both sides
    val associationTypes = entityTypes
      .flatMap(_.declaredAssociationTypes())
      .filter(!_.isReversed())
    // Each remaining association is added exactly once, and addMetaAssociationToBothSides wires it
    // to parent and child itself.
    associationTypes
      .foreach(associationType => addMetaAssociationToBothSides(mappingModel)(associationType))

    mappingModel
  }

  protected[mappingreaders] def toEntity(entityType: ModelEntityType): Entity = {
    val entityTypeId = entityType.id()
    val tableName = mapper.getOrCreateTableName(entityType)

    // Entities without a super type carry null, not an Option, as their super entity id.
    val superEntityId = entityType.superType().map(_.id()).orNull

    // the entity itself must be created before the attributes to connect them
    val entity = Entity(
      entityTypeId,
      entityType.name(),
      tableName,
      superEntityId,
      toUniqueConstraints(entityType),
      entityType.entitySource().isRemote(),
      entityType.entitySource() match {
        // This flag is true only for a query-based remote source that reports a remote primary
        // key; every other source gives false.
        case source: ModelQueryBasedRemoteEntitySource => source.hasRemotePrimaryKey()
        case _ => false
      },
    )

    // Remote primary key attributes are converted even for remote entities; for non-query-based
    // sources the list is Nil and nothing is added.
    getRemotePrimaryKeyAttributes(entityType.entitySource())
      .map(toAttribute(entity))
      .foreach(entity.addRemotePrimaryKeyAttribute)

    // The attribute named ConnectionBusConstants.ID is never turned into an Attribute or
    // registered with the mapper here.
    val attributeTypes = entityType.declaredAttributeTypes()
      .filterNot(_.name() == ConnectionBusConstants.ID)

    if (entity.isRemote) {
      // The returned column names are discarded; only the mapper's side effect of creating them
      // matters.
      attributeTypes.foreach(mapper.getOrCreateColumnName)  // Register column names even for remote entities
    }
    else
    {
      attributeTypes
        .map(toAttribute(entity))
        .foreach(attribute => entity.addAttribute(attribute))
    }

    // create the indices that are defined on the entity type
    entityType.indexes()
      .map(toIndex(entityType, entity))
      .foreach(entityIndex => entity.addIndex(entityIndex))

    // if entity uses SubMetaObjectName then add the index on it
    entityType.subMetaObjectNameAttribute()
      .foreach(attr => {
        val subMetaObjectGUID = attr.id()
        val name = attr.name()
        val dataType = attr.dataType()

        // This attribute takes the mapper's fixed sub-meta-object-name column instead of a
        // per-attribute name from getOrCreateColumnName.
        val subMetaObjectName = Attribute(
          subMetaObjectGUID,
          entity,
          name,
          mapper.getMappedSubMetaObjectNameColumnName,
          dataType,
          )
        entity.addAttribute(subMetaObjectName)

        // The same GUID serves as id of the index and of its single IndexAttribute, derived from
        // the attribute name plus "_index" within the entity type id.
        val subMetaObjectIndexGUID = NameSpaceUuid.nameUuidFromString(s"${name}_index", entityTypeId)
        val indexName = mapper.getOrCreateIndexName(entityType, s"${name}_${SortDirection.ASC}")
        val subMetaObjectNameIndex = new EntityIndex(subMetaObjectIndexGUID, entity, indexName)
        subMetaObjectNameIndex.addAttribute(new IndexAttribute(subMetaObjectIndexGUID, subMetaObjectName, SortDirection.ASC))

        entity.addIndex(subMetaObjectNameIndex)
      })
    entity
  }

  private def getRemotePrimaryKeyAttributes(entitySource: ModelEntitySource): List[ModelAttributeType] = {
    entitySource match {
      case source: ModelQueryBasedRemoteEntitySource => source.remotePrimaryKeyAttributes()
      case _ => Nil
    }
  }

  /**
   * collect keeps only constraints whose member is an attribute type, each as a one-column
   * constraint. A query-based remote source with a remote primary key adds one more constraint
   * spanning all its key attributes.
   */
  private def toUniqueConstraints(entityType: ModelEntityType): List[EntityUniqueConstraint] = {
    def attributeUniqueConstraints() = {
      entityType.uniqueConstraints()
        .map(_.member())
        .collect { case attributeType: ModelAttributeType =>
          toAttributeUniqueConstraint(entityType, List(attributeType), isRemotePrimaryKey = false)
        }
    }

    def remotePrimaryKeyUniqueConstraint(remotePrimaryKeyAttributes: List[ModelAttributeType]) = {
      toAttributeUniqueConstraint(entityType, remotePrimaryKeyAttributes, isRemotePrimaryKey = true)
    }

    entityType.entitySource() match {
      case source: ModelQueryBasedRemoteEntitySource if source.hasRemotePrimaryKey() =>
        attributeUniqueConstraints() :+ remotePrimaryKeyUniqueConstraint(source.remotePrimaryKeyAttributes())
      case _ => attributeUniqueConstraints()
    }
  }

  /**
   * entity.getAttribute(member.id()) below looks up attributes already on the entity, which is why
   * toEntity adds attributes before indexes. The name parts follow member order, for example
   * members name ascending and age descending give "name_ASC" and "age_DESC".
   */
  protected[mappingreaders] def toIndex(entityType: ModelEntityType, entity: Entity)(index: ModelIndex): EntityIndex = {
    val indexGUID = index.id()
    val indexPrimitives = index.members()
      .map(i => (i.member(), i.direction()))
    val indexName = mapper.getOrCreateIndexName(
      entityType,
      indexPrimitives.map { case (modelMember, direction) =>
        val sortDirection = if (direction == Ascending) "ASC" else "DESC"
        s"${modelMember.name()}_$sortDirection"
      }: _*
    )
    val entityIndex = new EntityIndex(
      indexGUID,
      entity,
      indexName,
    )
    val indexAttributes = indexPrimitives.map { case (member, direction) =>
      new IndexAttribute(
        indexGUID,
        entity.getAttribute(member.id()),
        if (direction == Ascending) SortDirection.ASC else SortDirection.DESC
      )
    }
    indexAttributes.foreach(entityIndex.addAttribute)
    entityIndex
  }

  protected[mappingreaders] def toAttribute(entity: Entity)(attributeType: ModelAttributeType): Attribute = {
    val attribute = Attribute(
      attributeType.id(),
      entity,
      attributeType.name(),
      mapper.getOrCreateColumnName(attributeType),
      attributeType.dataType(),
    )
    // Only Autonumber attributes get a sequence. Autonumber(1), for example, passes 1 and 0 as its
    // two values, since the second is startValue - 1.
    attributeType.dataType() match {
      case Autonumber(startValue) =>
        val attributeSequence = new AttributeSequence(
          attribute,
          mapper.getOrCreateSequenceName(attribute),
          startValue,
          startValue - 1
        )
        attribute.setAttributeSequence(attributeSequence)
      case _ =>
    }
    attribute
  }

  /**
   * All given attributes form one constraint whose name the mapper builds from the table name,
   * their column names and the remote-primary-key flag.
   */
  private def toAttributeUniqueConstraint(entityType: ModelEntityType, attributeTypes: List[ModelAttributeType], isRemotePrimaryKey: Boolean) = {
    val tableName = mapper.getOrCreateTableName(entityType)
    val columnNames = attributeTypes.map(mapper.getOrCreateColumnName)
    EntityUniqueConstraint(
      mapper.getOrCreateUniqueConstraintName(tableName, columnNames, isRemotePrimaryKey),
      entityType.id(),
      attributeTypes.map(_.id())
    )
  }

  /**
   * Both ends must already be in the model. A foreign key name is created per end only if
   * constraints are enabled, a join table exists and that end's entity is concrete. Unique
   * constraints are built only for join tables.
   */
  protected[mappingreaders] def addMetaAssociationToBothSides(model: MappingModel)(associationType: ModelAssociationType): Unit = {
    val associationName = associationType.name()

    val parentEntityType = associationType.parent()
    val parentEntityTypeId = parentEntityType.id()

    val associationTableName = mapper.getOrCreateTableName(associationType)
    val parentColumnName = mapper.getOrCreateParentColumnName(associationType)
    val childColumnName = mapper.getOrCreateChildColumnName(associationType)

    val parentEntity = model.getEntity(parentEntityTypeId)
    val childEntity = model.getEntity(associationType.child().id())
    val parentFkcName = Option.when(useForeignKeyConstraints && associationType.hasJoinTable() && parentEntity.isConcrete()) {
      mapper.getOrCreateForeignKeyConstraintName(associationTableName, parentColumnName)
    }
    val childFkcName = Option.when(useForeignKeyConstraints && associationType.hasJoinTable() && childEntity.isConcrete()) {
      mapper.getOrCreateForeignKeyConstraintName(associationTableName, childColumnName)
    }
    val uniqueConstraints = if (associationType.hasJoinTable()) toUniqueConstraints(
      associationType.definedCardinality(),
      associationTableName,
      associationType.id(),
      parentColumnName,
      childColumnName
    ) else {
      List.empty
    }
    val association = Association(
      associationType.id(),
      associationName,
      associationTableName,
      parentEntity,
      childEntity,
      parentColumnName,
      childColumnName,
      parentFkcName,
      childFkcName,
      uniqueConstraints
    )
    // The association is registered on both entities before its indexes are added, and the
    // mapper's cascading delete update comes last.
    parentEntity.addParentAssociation(association)
    childEntity.addChildAssociation(association)
    addAssociationIndexes(
      associationType,
      associationName,
      parentEntityType,
      parentEntityTypeId,
      parentEntity,
      association)
    mapper.updateCascadingDeletes(association)
  }

  /**
   * Nothing happens for non-concrete associations. A join-table association only gets names: a
   * primary key index name when the mapper asks for explicit primary key indexes, plus an index
   * name. Without a join table, an ascending one-column index over the association is added to the
   * parent entity, but only if the parent type has no super type.
   */
  private def addAssociationIndexes(associationType: ModelAssociationType, associationName: String, parentEntityType: ModelEntityType, parentEntityTypeId: UUID, parentEntity: Entity, association: Association) = {
      if (association.isConcrete) {
        if (associationType.hasJoinTable) {
          if (mapper.hasExplicitPrimaryKeyIndex)
            association.pkIndexName = mapper.getOrCreatePkIndexName(associationType)
          association.indexName = mapper.getOrCreateIndexName(associationType)
        } else  {
          if (parentEntityType.superType().isEmpty) {
            val indexGuid = NameSpaceUuid.nameUuidFromString(s"${associationName}_index", parentEntityTypeId)
            val index = new EntityIndex(
              indexGuid,
              parentEntity,
              mapper.getOrCreateIndexName(parentEntityType, s"${associationName}_${SortDirection.ASC}")
            )
            index.addAttribute(new IndexAttribute(
              indexGuid,
              association,
              SortDirection.ASC
            ))
            parentEntity.addIndex(index)
          }
        }
      }
  }

  private def toUniqueConstraints(
    cardinality: Cardinality,
    tableName: String,
    associationId: UUID,
    parentColumnName: String,
    childColumnName: String,
  ) = {
    // Each constraint covers one column of the join table, named by the mapper from the table and
    // that single column.
    def toConstraint(columnName: String, columnId: UUID): AssociationUniqueConstraint = {
      val constraintName = mapper.getOrCreateUniqueConstraintName(tableName, List(columnName))
      AssociationUniqueConstraint(constraintName, associationId, columnId)
    }

    // OneToOne makes both columns unique: child with the left column id, parent with the right.
    // OneToMany makes only the parent column unique. ManyToMany adds no constraint.
    cardinality match {
      case OneToOne => List(
        toConstraint(childColumnName, AssociationUniqueConstraint.leftColumnId(associationId)),
        toConstraint(parentColumnName, AssociationUniqueConstraint.rightColumnId(associationId)),
      )
      case OneToMany => List(
        toConstraint(parentColumnName, AssociationUniqueConstraint.rightColumnId(associationId)),
      )
      case ManyToMany => List.empty
    }
  }

}

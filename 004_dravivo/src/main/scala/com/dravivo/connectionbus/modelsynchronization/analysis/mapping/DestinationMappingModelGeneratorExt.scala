package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import com.dravivo.connectionbus.mapping.Mapper

import scala.jdk.CollectionConverters._

private[mapping] object DestinationMappingModelGeneratorExt {

  implicit class DestinationMappingModel(mappingModel: MappingModel)(implicit mapper: Mapper) {

    def modelWithMappedEntities(mappedEntities: Iterable[Entity]): MappingModel = {
      // A fresh builder is used on every call, so an empty entity list yields an empty model.
      val destinationMappingModelBuilder: MappingModelBuilder = new MappingModelBuilder
      mappedEntities.foreach(destinationMappingModelBuilder.addEntity)
      destinationMappingModelBuilder.build
    }

    def withoutIndicesAndConstraints: MappingModel = {
      val mappedEntities: Iterable[Entity] = mappingModel.getEntities.asScala.map(_.withoutIndiciesAndConstraints)
      modelWithMappedEntities(mappedEntities)
    }

    // Caution: Calling this method with a MappingModel that has indices or other constraints (like foreign keys)
    // results in undefined behavior!
    def withDestinationMapping(implicit mapper: Mapper): MappingModel = {
      // Each entity is mapped on its own; the mapper is the only state shared between them.
      val mappedEntities: Iterable[Entity] = mappingModel.getEntities.asScala.map(_.withDestinationMapping)
      modelWithMappedEntities(mappedEntities)
    }
  }

  implicit class DestinationEntity(entity: Entity)(implicit mapper: Mapper) {

    /**
     * Adds the mapped attributes, remote primary keys and associations to mappedEntity in place
     * and returns that same instance. By default, attributes pass through unchanged.
     */
    def createMappedEntity(mappedEntity: Entity, mapAssociation: Association => Association, mapAttribute: Attribute => Attribute = identity): Entity = {
      entity.getAttributes.asScala
        .map(mapAttribute)
        .foreach(mappedEntity.addAttribute)
      entity.getRemotePrimaryKeyAttributes
        .map(mapAttribute)
        .foreach(mappedEntity.addRemotePrimaryKeyAttribute)
      entity.getParentAssociations.asScala
        .map(mapAssociation)
        .foreach(mappedEntity.addParentAssociation)
      entity.getChildAssociations.asScala
        .map(mapAssociation)
        .foreach(mappedEntity.addChildAssociation)
      mappedEntity
    }

    /**
     * Only indices are dropped here. Attributes are kept as they are and associations lose their
     * indices.
     */
    def withoutIndiciesAndConstraints: Entity = {
      createMappedEntity(
        entity.copy(uniqueConstraintsList = Nil),
        association => new DestinationAssociation(association).withoutIndicesAndConstraint
      )
    }

    // Caution: Calling this method for a MappingModel that has indices or other constraints (like foreign keys)
    // results in undefined behavior!
    def withDestinationMapping: Entity = {
      // The renamed entity is built first so every mapped attribute refers to it and takes its
      // column name from it.
      val mappedEntity: Entity = entity.copy(
        tableName = mapper.getOrCreateTableName(entity.entityName, entity.hasRemotePrimaryKey)
      )
      createMappedEntity(
        mappedEntity,
        association => new DestinationAssociation(association).withDestinationMapping,
        attribute => new DestinationAttribute(attribute).withDestinationMapping(mappedEntity)
      )
    }
  }

  // Destination Entity -> Parent/Child Association -> Attribute

  implicit class DestinationAttribute(attribute: Attribute)(implicit mapper: Mapper) {

    def withDestinationMapping(entity: Entity): Attribute = {
      // Copy first, because the sequence name is derived from the mapped attribute, not the source
      // one.
      val mappedAttribute: Attribute = attribute.copy(
        entity = entity,
        columnName = mapper.getOrCreateColumnName(entity.guid, entity.entityName, attribute.attributeName)
      )
      // Hacky workaround to prevent setting a null attribute sequence when the attributeSequence is null
      Option(attribute.getAttributeSequence)
        .map(new DestinationAttributeSequence(_).withDestinationMapping(mappedAttribute))
        .foreach(mappedAttribute.setAttributeSequence)
      mappedAttribute
    }
  }

  implicit class DestinationAttributeSequence(attributeSequence: AttributeSequence)(implicit mapper: Mapper) {
    def withDestinationMapping(attribute: Attribute): AttributeSequence = {
      // The sequence refers to the mapped attribute under its mapped name; the start value and
      // current database value are carried over.
      new AttributeSequence(
        attribute,
        mapper.getOrCreateSequenceName(attribute),
        attributeSequence.getStartValue,
        attributeSequence.getCurrentDbValue
      )
    }
  }

  implicit class DestinationAssociation(association: Association)(implicit mapper: Mapper) {

    def withoutIndicesAndConstraint: Association = {
      association.copy(uniqueConstraintsList = Nil, parentFkcName = None, childFkcName = None)
    }

    // Caution: Calling this method for a MappingModel that has indices or other constraints (like foreign keys)
    // results in undefined behavior!
    def withDestinationMapping: Association = {
      // Only the table and column names change here. Any indices are copied as they are, which is
      // why they must be stripped beforehand.
      association.copy(
        tableName = mapper.getOrCreateTableName(association.associationName),
        parentColumnName = mapper.getOrCreateParentColumnName(
          association.guid,
          association.associationName,
          /* referenceGuid */ association.parentEntity.guid,
          /* referenceTableName */ association.parentEntity.entityName,
          association.childEntity.entityName
        ),
        childColumnName = mapper.getOrCreateChildColumnName(
          association.guid,
          association.associationName,
          /* referenceGuid */ association.parentEntity.guid,
          /* referenceTableName */ association.parentEntity.entityName,
          association.childEntity.entityName
        )
      )
    }
  }
}

package com.dravivo.datastorage.model

import java.util
import java.util.UUID

import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.DatabasePrimitiveType
import com.dravivo.datastorage.model.Association.{ManyToMany, OneToMany, OneToOne}
import com.dravivo.datastorage.model.Model._
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.{AssociationOwner, AssociationType}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaObjectAccess, IMetaPrimitive}

import scala.jdk.CollectionConverters._

/**
 * Builds the data storage's Model from the runtime's meta model: each meta object becomes an entity
 * type with the attributes declared on it, the associations it is the parent (owner) of and its
 * access rules. Entities are stored locally unless the model gives them a remote source.
 */
object ModelConverter {

  def convert(metaObjects: util.Collection[_ <: IMetaObject], metaAssociations: util.Collection[_ <: IMetaAssociation]): Model = {
    val objects = metaObjects.asScala.toList
    val ids = objects.map(_.getModelGUID()).toSet
    // an association or supertype outside the given meta objects can't be followed, so it is left out
    val associationsByParent = metaAssociations.asScala.toList
      .filter(a => ids(a.getParent().getModelGUID()) && ids(a.getChild().getModelGUID()))
      .groupBy(_.getParent().getModelGUID())
    new Model(objects.map(o => toEntityType(o, associationsByParent.getOrElse(o.getModelGUID(), Nil), ids)))
  }

  private def toEntityType(metaObject: IMetaObject, ownedAssociations: List[IMetaAssociation], ids: Set[UUID]): ModelEntityType = {
    val declaredPrimitives = metaObject.getMetaPrimitives().asScala.toList
      .filter(p => p.getParent() == null || p.getParent().getModelGUID() == metaObject.getModelGUID())
    val remote = remoteSourceOf(metaObject)
    val attributeTypes = declaredPrimitives.map(toAttributeType)
    val indexes = metaObject.getMetaObjectIndexes().asScala.toList.map(index => ModelIndex(index.getModelGUID(),
      index.getAttributes().asScala.toList.flatMap(a => attributeTypes.find(_.id() == a.getModelGUID())).map(ModelIndexMember(_, Index.Ascending))))
    new ModelEntityType(
      metaObject.getModelGUID(),
      metaObject.getName(),
      Option(metaObject.getSuperObject()).map(_.getModelGUID()).filter(ids),
      metaObject.isPersistable(),
      // only key attributes the entity has are remote primary key attributes (kept in the database); a key the entity
      // does not hold (e.g. the object id of an OData service) is mapped by the source's query handler
      remote.map(r => new ModelQueryBasedRemoteEntitySource(Option(r.getSourceType), Option(r.getSourceDocument),
        r.getRemoteKeyAttributes.asScala.toList.filter(key => declaredPrimitives.exists(_.getName() == key)))).getOrElse(ModelLocalEntitySource()),
      attributeTypes,
      ownedAssociations.map(toAssociationType),
      indexes,
      Nil,
      metaObject.getMetaObjectAccesses().asScala.toList.map(toAccessRule(metaObject, _)),
      remote.flatMap(r => Option(r.getSourceType)),
      remote.flatMap(r => Option(r.getSourceDocument)))
  }

  /** The remote source the model gives the entity (objects of a consumed service), if any. */
  private def remoteSourceOf(metaObject: IMetaObject): Option[com.dravivo.model.domainmodels.ModelRemoteEntitySource] = metaObject match {
    case m: com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject => m.getEntity.getRemoteSource
    case _ => None
  }

  private def toAttributeType(primitive: IMetaPrimitive): ModelAttributeType =
    new ModelAttributeType(primitive.getModelGUID(), primitive.getName(), toMemberDataType(primitive))

  /** Reads the type as the database mapping does, so model and database compare alike. */
  def toMemberDataType(primitive: IMetaPrimitive): MemberDataType = {
    val typeAsInt = primitive.getType() match {
      case PrimitiveType.AutoNumber => DatabasePrimitiveType.AutoNumber
      case PrimitiveType.Binary => DatabasePrimitiveType.Binary
      case PrimitiveType.Boolean => DatabasePrimitiveType.Boolean
      case PrimitiveType.Currency => DatabasePrimitiveType.Currency
      case PrimitiveType.DateTime => DatabasePrimitiveType.DateTime
      case PrimitiveType.Decimal => DatabasePrimitiveType.Decimal
      case PrimitiveType.Enum => DatabasePrimitiveType.Enum
      case PrimitiveType.Float => DatabasePrimitiveType.Float
      case PrimitiveType.Integer => DatabasePrimitiveType.Integer
      case PrimitiveType.Long => DatabasePrimitiveType.Long
      case PrimitiveType.String => DatabasePrimitiveType.String
      case PrimitiveType.HashString => DatabasePrimitiveType.HashString
    }
    DatabasePrimitiveType.toMemberDataType(typeAsInt, primitive.getLength(), primitive.getDefaultValue())
  }

  private def toAssociationType(association: IMetaAssociation): ModelAssociationType = {
    val ownedByBoth = association.getOwner() == AssociationOwner.BOTH
    val cardinality = association.getType() match {
      case AssociationType.REFERENCESET => ManyToMany
      case AssociationType.REFERENCE if ownedByBoth => OneToOne
      case AssociationType.REFERENCE => OneToMany
    }
    ModelAssociationType(
      association.getModelGUID(),
      association.getName(),
      association.getParent().getModelGUID(),
      association.getChild().getModelGUID(),
      cardinality,
      ownedByBoth,
      DeleteBehavior.Keep)
  }

  private def toAccessRule(metaObject: IMetaObject, access: IMetaObjectAccess): ModelAccessRule = {
    // members are given by name; the model refers to them by id
    def memberIds(names: util.Set[String]): Set[UUID] = Option(names).map(_.asScala.toSet).getOrElse(Set.empty[String]).flatMap { name =>
      Option(metaObject.getMetaPrimitive(name)).map(_.getModelGUID())
        .orElse(Option(metaObject.getMetaAssociationParent(name)).map(_.getModelGUID()))
    }
    new ModelAccessRule(
      access.getId(),
      Option(access.getAllowedUserRoles()).map(_.asScala.toSet).getOrElse(Set.empty),
      access.isAllowCreate(),
      access.isAllowDelete(),
      memberIds(access.getReadAccessMembers()),
      memberIds(access.getWriteAccessMembers()),
      Option(access.getXpathConstraint()).map(_.trim).filter(_.nonEmpty))
  }
}

package com.dravivo.model.domainmodels

import java.util
import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.ModelElementImpl

import scala.jdk.CollectionConverters._

/** The domain model of a module: its entities and the associations between them. */
class ModelDomainModel(entities: List[ModelEntity], associations: List[ModelAssociation]) extends ModelDocument {
  adopt(entities)
  adopt(associations)

  override def getName: String = "DomainModel"

  def getEntities: util.List[ModelEntity] = entities.asJava

  def getAssociations: util.List[ModelAssociation] = associations.asJava

  def getModuleName: String = getModule.getName
}

/** A model element with a stable id: given in the data file, or derived from its qualified name. */
trait ModelIdentified {
  def getQualifiedName: String

  protected def givenId: String

  /** The name an id is derived from when none is given. */
  protected def idName: String = getQualifiedName

  lazy val getId: UUID = Option(givenId).map(UUID.fromString)
    .getOrElse(UUID.nameUUIDFromBytes(idName.getBytes(java.nio.charset.StandardCharsets.UTF_8)))
}

/**
 * An entity: its attributes, its generalization (the qualified name of the entity it specializes, or null), whether
 * its objects are stored, its access rules, its indexes and the validation rules of its attributes.
 */
class ModelEntity(
  name: String,
  protected val givenId: String,
  generalization: String,
  persistable: Boolean,
  attributes: List[ModelAttribute],
  accessRules: List[ModelAccessRule],
  remoteSource: ModelRemoteEntitySource = null,
  indexes: List[ModelIndex] = Nil,
  validationRules: List[ModelValidationRule] = Nil
) extends ModelElementImpl with ModelIdentified {
  adopt(attributes)
  adopt(accessRules)
  adopt(indexes)
  adopt(validationRules)

  def getName: String = name

  def getDomainModel: ModelDomainModel = getContainer.asInstanceOf[ModelDomainModel]

  /** "Module.Entity". */
  override def getQualifiedName: String = s"${getDomainModel.getModuleName}.$name"

  def getGeneralization: String = generalization

  def isPersistable: Boolean = persistable

  def getAttributes: util.List[ModelAttribute] = attributes.asJava

  def getAccessRules: util.List[ModelAccessRule] = accessRules.asJava

  /** Where the objects come from when not from the app's own database (e.g. a consumed OData service). */
  def getRemoteSource: Option[ModelRemoteEntitySource] = Option(remoteSource)

  def getIndexes: util.List[ModelIndex] = indexes.asJava

  def getValidationRules: util.List[ModelValidationRule] = validationRules.asJava
}

/** An index of an entity: the names of its attributes (declared on the entity), in order, each ascending. */
class ModelIndex(protected val givenId: String, attributes: List[String]) extends ModelElementImpl with ModelIdentified {

  def getEntity: ModelEntity = getContainer.asInstanceOf[ModelEntity]

  override def getQualifiedName: String = s"${getEntity.getQualifiedName}#index:${attributes.mkString(",")}"

  def getAttributes: util.List[String] = attributes.asJava
}

/**
 * An attribute of an entity: its type (a name of the attribute types: AutoNumber, Binary, Boolean, Currency,
 * DateTime, Decimal, Enum, Float, Integer, Long, String, HashString), its length (strings and enumerations; 0:
 * unlimited) and its default value as text (or null).
 */
class ModelAttribute(name: String, protected val givenId: String, attributeType: String, length: Int, defaultValue: String)
  extends ModelElementImpl with ModelIdentified {

  def getName: String = name

  def getEntity: ModelEntity = getContainer.asInstanceOf[ModelEntity]

  override def getQualifiedName: String = s"${getEntity.getQualifiedName}.$name"

  /** Derived from the entity's id, so that the attribute stays the same when the entity is renamed. */
  override protected def idName: String = s"${getEntity.getId}.$name"

  def getAttributeType: String = attributeType

  def getLength: Int = length

  def getDefaultValue: String = defaultValue
}

/**
 * An association from its parent entity (the owner) to its child: Reference (a parent refers to at most one child)
 * or ReferenceSet (to any number); owned by the parent (Default) or by both sides (Both).
 */
class ModelAssociation(name: String, protected val givenId: String, parent: String, child: String, associationType: String, owner: String)
  extends ModelElementImpl with ModelIdentified {

  def getName: String = name

  def getDomainModel: ModelDomainModel = getContainer.asInstanceOf[ModelDomainModel]

  /** "Module.Association". */
  override def getQualifiedName: String = s"${getDomainModel.getModuleName}.$name"

  /** The qualified name of the parent entity. */
  def getParent: String = parent

  /** The qualified name of the child entity. */
  def getChild: String = child

  def getAssociationType: String = associationType

  def getOwner: String = owner
}

/**
 * An access rule of an entity: the user roles it is for, whether they may create and delete objects, the members
 * they may read and write, and its XPath constraint (or null).
 */
class ModelAccessRule(
  protected val givenId: String,
  allowedUserRoles: List[String],
  allowCreate: Boolean,
  allowDelete: Boolean,
  readMembers: List[String],
  writeMembers: List[String],
  xpathConstraint: String
) extends ModelElementImpl with ModelIdentified {

  def getEntity: ModelEntity = getContainer.asInstanceOf[ModelEntity]

  override def getQualifiedName: String = s"${getEntity.getQualifiedName}#access:${getEntity.getAccessRules.indexOf(this)}"

  def getAllowedUserRoles: util.List[String] = allowedUserRoles.asJava

  def isAllowCreate: Boolean = allowCreate

  def isAllowDelete: Boolean = allowDelete

  def getReadMembers: util.List[String] = readMembers.asJava

  def getWriteMembers: util.List[String] = writeMembers.asJava

  def getXPathConstraint: String = xpathConstraint
}

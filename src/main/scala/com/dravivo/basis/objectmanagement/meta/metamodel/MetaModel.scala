package com.dravivo.basis.objectmanagement.meta.metamodel

import java.util
import java.util.UUID

import com.dravivo.basis.objectmanagement.meta.datavalidation._
import com.dravivo.model.domainmodels.{ModelAccessRule, ModelAssociation, ModelAttribute, ModelDomainModel, ModelEntity, ModelIndex, ModelRuleValue, ModelValidationRule}
import com.dravivo.model.projects.ModelProject
import com.dravivo.model.settings.ModelProjectSettings
import com.dravivo.modelstorage.ModelStoreException
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaObjectAccess, IMetaObjectIndex, IMetaPrimitive}

import scala.jdk.CollectionConverters._

/**
 * The domain model of a loaded project as the runtime holds it: a meta object per entity of the project's modules
 * (with its attributes, generalization and access rules) and a meta association per association. The core hands
 * these to the connection bus (ICore.getMetaObjects / getMetaAssociations).
 */
class MetaModel(project: ModelProject) {

  /** Optimistic locking (project settings) reads the version attribute MxObjectVersion of every stored object. */
  private[metamodel] val optimisticLocking: Boolean = Option(project.getDocument(classOf[ModelProjectSettings]))
    .flatMap(s => Option(s.getModelSettings)).exists(_.getEnableDataStorageOptimisticLocking)

  private val domainModels: List[ModelDomainModel] =
    project.getModules.asScala.toList.flatMap(_.getDocuments(classOf[ModelDomainModel]).asScala)

  val metaObjects: List[MetaObject] = domainModels.flatMap(_.getEntities.asScala).map(new MetaObject(_, this))

  private val metaObjectsByName: Map[String, MetaObject] = unique(metaObjects.map(o => o.getName() -> o), "entity")

  val metaAssociations: List[MetaAssociation] = domainModels.flatMap(_.getAssociations.asScala).map { association =>
    new MetaAssociation(association, metaObject(association.getParent, association), metaObject(association.getChild, association))
  }

  private val metaAssociationsByName: Map[String, MetaAssociation] = unique(metaAssociations.map(a => a.getName() -> a), "association")

  private val associationsByParent: Map[String, List[MetaAssociation]] = metaAssociations.groupBy(_.getParent().getName())

  validate()

  @volatile private var entityIds: Map[UUID, Short] = Map.empty

  /** Takes the ids the database gave the entities (by model GUID), once the connection bus has them. */
  def registerEntityIds(ids: util.Map[UUID, java.lang.Short]): Unit =
    entityIds = ids.asScala.map { case (guid, id) => guid -> id.shortValue }.toMap

  private[metamodel] def entityId(metaObject: MetaObject): Option[Short] = entityIds.get(metaObject.getModelGUID())

  /** The meta object with the given qualified name, if there is one. */
  def findMetaObject(name: String): Option[MetaObject] = metaObjectsByName.get(name)

  /** The meta association with the given qualified name, if there is one. */
  def findMetaAssociation(name: String): Option[MetaAssociation] = metaAssociationsByName.get(name)

  private[metamodel] def declaredAssociationsOf(metaObject: MetaObject): List[MetaAssociation] =
    associationsByParent.getOrElse(metaObject.getName(), Nil)

  private[metamodel] def metaObject(name: String, referrer: AnyRef): MetaObject = metaObjectsByName.getOrElse(name,
    throw new ModelStoreException(s"The model refers to the entity '$name' (in ${describe(referrer)}), which it does not define."))

  private def describe(referrer: AnyRef): String = referrer match {
    case e: ModelEntity => s"the generalization of '${e.getQualifiedName}'"
    case a: ModelAssociation => s"the association '${a.getQualifiedName}'"
    case other => other.toString
  }

  private def unique[T](entries: List[(String, T)], kind: String): Map[String, T] = {
    entries.groupBy(_._1).collectFirst { case (name, list) if list.size > 1 => name }.foreach { name =>
      throw new ModelStoreException(s"The model defines the $kind '$name' more than once.")
    }
    entries.toMap
  }

  /**
   * Every generalization names an entity, no entity specializes itself, every attribute has a known type, every
   * index and validation rule names attributes of its entity.
   */
  private def validate(): Unit = metaObjects.foreach { metaObject =>
    var seen = Set(metaObject.getName())
    var current = metaObject.getSuperObject()
    while (current != null) {
      if (seen(current.getName()))
        throw new ModelStoreException(s"The generalizations of '${metaObject.getName()}' form a cycle.")
      seen += current.getName()
      current = current.getSuperObject()
    }
    metaObject.declaredMetaPrimitives.foreach(_.getType())
    metaObject.getMetaObjectIndexes().forEach(_.getAttributes())
    metaObject.getDataValidations()
  }
}

/** An entity of the domain model. Its name is qualified by its module ("Module.Entity"). */
class MetaObject(entity: ModelEntity, model: MetaModel) extends IMetaObject {

  private[metamodel] val declaredMetaPrimitives: List[MetaPrimitive] = (entity.getAttributes.asScala.toList ++ versionAttribute).map(new MetaPrimitive(_, this))

  /** With optimistic locking, a stored entity without generalization that does not declare MxObjectVersion gets it (held by
    * the entity, so its id is derived as a declared attribute's is; not added to the entity's attributes). Its default 1, the
    * version an insert writes, fills the rows already stored when the column is added. */
  private def versionAttribute: Option[ModelAttribute] = Option.when(model.optimisticLocking && entity.isPersistable &&
    entity.getGeneralization == null && !entity.getAttributes.asScala.exists(_.getName == MetaObject.Version)) {
    val attribute = new ModelAttribute(MetaObject.Version, null, "Long", 0, "1")
    attribute.setContainer(entity)
    attribute
  }

  private lazy val superObject: Option[MetaObject] = Option(entity.getGeneralization).map(model.metaObject(_, entity))

  private lazy val allMetaPrimitives: List[MetaPrimitive] = declaredMetaPrimitives ::: superObject.map(_.allMetaPrimitives).getOrElse(Nil)

  private lazy val accesses: List[MetaObjectAccess] = entity.getAccessRules.asScala.toList.map(new MetaObjectAccess(_))

  private lazy val indexes: List[MetaObjectIndex] = entity.getIndexes.asScala.toList.map(new MetaObjectIndex(_, this))

  private lazy val dataValidations: List[DataValidation] =
    entity.getValidationRules.asScala.toList.map(dataValidation) ::: superObject.map(_.dataValidations).getOrElse(Nil)

  def getEntity: ModelEntity = entity

  override def getModelGUID(): UUID = entity.getId

  override def getName(): String = entity.getQualifiedName

  /** The id the database gave the entity, once it is registered (MetaModel.registerEntityIds). */
  def entityId: Option[Short] = model.entityId(this)

  override def getId: Short = entityId.getOrElse(throw new ModelStoreException(s"The entity '${getName()}' has no id in the database yet."))

  override def getMetaPrimitive(name: String): IMetaPrimitive =
    declaredMetaPrimitives.find(_.getName() == name).orElse(superObject.map(_.getMetaPrimitive(name))).orNull

  /** The attributes declared on this entity first, then the inherited ones. */
  override def getMetaPrimitives(): util.Collection[MetaPrimitive] = allMetaPrimitives.asJava

  def getDeclaredMetaPrimitives: util.Collection[MetaPrimitive] = declaredMetaPrimitives.asJava

  /** The validation rules of the entity's attributes, those of its generalizations included. */
  override def getDataValidations(): util.List[DataValidation] = dataValidations.asJava

  private def dataValidation(rule: ModelValidationRule): DataValidation = {
    val attribute = declaredMetaPrimitives.find(_.getName() == rule.getAttribute).getOrElse(throw new ModelStoreException(
      s"A validation rule of '${getName()}' names the attribute '${rule.getAttribute}', which the entity does not declare."))
    def value(v: ModelRuleValue): ValidationValue =
      Option(v).map(v => if (v.attribute != null) AttributeValue(v.attribute) else LiteralValue(attribute.getType(), v.literal)).orNull
    val message = rule.getMessage
    rule.getRuleType.toLowerCase match {
      case "required" => new RequiredValidation(attribute, message)
      case "unique" => new UniqueValidation(attribute, message)
      case "maxlength" => new LengthValidation(attribute, message, rule.getMaxLength)
      case "range" => new RangeValidation(attribute, message, value(rule.getMin), value(rule.getMax), rule.getRangeType)
      case "regularexpression" => new RegExValidation(attribute, message, rule.getRegularExpression)
      case "equalsto" => new EqualsToValidation(attribute, message, value(rule.getEqualsTo))
      case other => throw new ModelStoreException(s"A validation rule of '${getName()}' has the unknown type '$other'.")
    }
  }

  override def getMetaAssociationParent(name: String): IMetaAssociation =
    Option(getDeclaredMetaAssociationParent(name)).orElse(superObject.map(_.getMetaAssociationParent(name))).orNull

  override def getDeclaredMetaAssociationParent(name: String): IMetaAssociation =
    model.declaredAssociationsOf(this).find(_.getName() == name).orNull

  override def getMetaAssociationsParent(): util.Collection[MetaAssociation] =
    (model.declaredAssociationsOf(this) ::: superObject.map(_.getMetaAssociationsParent().asScala.toList).getOrElse(Nil)).asJava

  override def getMetaObjectAccesses(): util.List[MetaObjectAccess] = accesses.asJava

  override def getMetaAssociationChild(name: String): IMetaAssociation =
    model.metaAssociations.find(a => a.getName() == name && isSubClassOf(a.getChild().getName())).orNull

  override def getSuperObject(): MetaObject = superObject.orNull

  override def isPersistable(): Boolean = entity.isPersistable

  override def getMetaObjectIndexes(): util.List[MetaObjectIndex] = indexes.asJava

  /** True when this entity is the one named or specializes it. */
  override def isSubClassOf(name: String): Boolean = getName() == name || superObject.exists(_.isSubClassOf(name))

  override def toString: String = getName()
}

object MetaObject {
  val Version = "MxObjectVersion"
}

/** An attribute of an entity. */
class MetaPrimitive(attribute: ModelAttribute, parent: MetaObject) extends IMetaPrimitive {

  private lazy val primitiveType: IMetaPrimitive.PrimitiveType = MetaPrimitive.typeOf(attribute.getAttributeType).getOrElse(
    throw new ModelStoreException(s"The attribute '${attribute.getQualifiedName}' has the unknown type '${attribute.getAttributeType}'."))

  override def getModelGUID(): UUID = attribute.getId

  override def getName(): String = attribute.getName

  override def getParent(): MetaObject = parent

  override def getType(): IMetaPrimitive.PrimitiveType = primitiveType

  override def getLength(): Int = attribute.getLength

  override def getDefaultValue(): String = attribute.getDefaultValue

  override def toString: String = s"${parent.getName()}.${getName()}"
}

object MetaPrimitive {
  import IMetaPrimitive.PrimitiveType._

  val types: List[IMetaPrimitive.PrimitiveType] =
    List(AutoNumber, Binary, Boolean, Currency, DateTime, Decimal, Enum, Float, Integer, Long, String, HashString)

  /** The attribute type with that name (case ignored). */
  def typeOf(name: String): Option[IMetaPrimitive.PrimitiveType] = types.find(_.toString.equalsIgnoreCase(name))
}

/** An index of an entity; its attributes are declared on the entity. */
class MetaObjectIndex(index: ModelIndex, parent: MetaObject) extends IMetaObjectIndex {

  private lazy val attributes: List[MetaPrimitive] = index.getAttributes.asScala.toList.map { name =>
    parent.declaredMetaPrimitives.find(_.getName() == name).getOrElse(throw new ModelStoreException(
      s"An index of '${parent.getName()}' names the attribute '$name', which the entity does not declare."))
  }

  override def getModelGUID(): UUID = index.getId

  override def getAttributes(): util.List[MetaPrimitive] = attributes.asJava
}

/** An association between two entities; its name is qualified by its module ("Module.Association"). */
class MetaAssociation(association: ModelAssociation, parent: MetaObject, child: MetaObject) extends IMetaAssociation {

  private val associationType = association.getAssociationType.toLowerCase match {
    case "reference" => IMetaAssociation.AssociationType.REFERENCE
    case "referenceset" => IMetaAssociation.AssociationType.REFERENCESET
    case other => throw new ModelStoreException(s"The association '${association.getQualifiedName}' has the unknown type '$other'.")
  }

  private val owner = association.getOwner.toLowerCase match {
    case "default" => IMetaAssociation.AssociationOwner.DEFAULT
    case "both" => IMetaAssociation.AssociationOwner.BOTH
    case other => throw new ModelStoreException(s"The association '${association.getQualifiedName}' has the unknown owner '$other'.")
  }

  override def getModelGUID(): UUID = association.getId

  override def getName(): String = association.getQualifiedName

  override def getParent(): MetaObject = parent

  override def getChild(): MetaObject = child

  override def getOwner(): IMetaAssociation.AssociationOwner = owner

  override def getType(): IMetaAssociation.AssociationType = associationType

  override def toString: String = getName()
}

/** An access rule of an entity. */
class MetaObjectAccess(rule: ModelAccessRule) extends IMetaObjectAccess {

  override def getId(): UUID = rule.getId

  override def getAllowedUserRoles(): util.List[String] = rule.getAllowedUserRoles

  override def getReadAccessMembers(): util.Set[String] = new util.HashSet(rule.getReadMembers)

  override def getWriteAccessMembers(): util.Set[String] = new util.HashSet(rule.getWriteMembers)

  override def getXpathConstraint(): String = rule.getXPathConstraint

  override def isAllowCreate(): Boolean = rule.isAllowCreate

  override def isAllowDelete(): Boolean = rule.isAllowDelete
}

package com.dravivo.datastorage.model

import java.util.UUID

import com.dravivo.datastorage.exception.DravivoDataStorageRuntimeException
import com.dravivo.datastorage.model.Association.{Cardinality, ManyToMany, OneToMany, OneToOne}
import com.dravivo.shared.util.uuid.NameSpaceUuid

import scala.collection.mutable.ListBuffer

/**
 * The domain model as the data storage sees it: the entity types with their attributes,
 * associations, indexes, unique constraints, access rules and the source their objects come from.
 * ModelConverter builds it from the runtime's meta model.
 *
 * Every entity type and association type exists once, so they compare by identity.
 */
final class Model(entityTypeList: List[Model.ModelEntityType]) {

  import Model._

  entityTypeList.foreach(_.attach(this))

  def entityTypes(): List[ModelEntityType] = entityTypeList

  val entityTypesById: Map[UUID, ModelEntityType] = entityTypeList.map(e => e.id() -> e).toMap

  val entityTypesByName: Map[String, ModelEntityType] = entityTypeList.map(e => e.name() -> e).toMap

  /** Every association by name, as defined (not reversed). */
  lazy val associationTypesByName: Map[String, ModelAssociationType] =
    entityTypeList.flatMap(_.definedAssociations).map(a => a.name() -> a).toMap

  private[model] lazy val subTypesById: Map[UUID, List[ModelEntityType]] =
    entityTypeList.flatMap(e => e.superTypeId.map(_ -> e)).groupMap(_._1)(_._2)

  /** The entity type with the given name; throws when the model has none. */
  def apply(name: String): ModelEntityType =
    entityTypesByName.getOrElse(name, throw new DravivoDataStorageRuntimeException(s"'$name' is not a valid entity type."))

  /** The entity type with the given id; throws when the model has none. */
  def apply(id: UUID): ModelEntityType =
    entityTypesById.getOrElse(id, throw new DravivoDataStorageRuntimeException(s"'$id' is not the id of an entity type."))

  def get(name: String): Option[ModelEntityType] = entityTypesByName.get(name)

  override def toString: String = s"Model(${entityTypeList.map(_.name()).mkString(", ")})"
}

object Model {

  /** The name of the id attribute every entity type has. */
  val IdAttributeName = "id"

  /** The name of the attribute holding the name of the actual (most specific) type of an object. */
  val SubMetaObjectNameAttributeName = "submetaobjectname"

  /** A member of an entity type: an attribute or an association. */
  sealed abstract class ModelMemberType {
    def id(): UUID

    def name(): String

    /** The entity type that declares this member. */
    def parent(): ModelEntityType

    def isIdAttribute(): Boolean = false

    /** The type of the member's values; an association holds the id of the associated object. */
    def dataType(): MemberDataType
  }

  /** An attribute (a column of the entity's table). */
  final class ModelAttributeType(attributeId: UUID, attributeName: String, attributeDataType: MemberDataType)
    extends ModelMemberType {

    private var parentEntity: ModelEntityType = _

    override def id(): UUID = attributeId

    override def name(): String = attributeName

    override def dataType(): MemberDataType = attributeDataType

    override def parent(): ModelEntityType = parentEntity

    override def isIdAttribute(): Boolean = attributeName == IdAttributeName

    private[model] def attachTo(entity: ModelEntityType): ModelAttributeType = {
      parentEntity = entity
      this
    }

    override def toString: String = s"${parentEntity.name()}.$attributeName"
  }

  /**
   * An association between two entity types. The owner of the association is its parent, the
   * associated entity its child. Each association also exists reversed (parent and child swapped),
   * declared at the child, so it can be followed from both sides; `reverse()` gives the other one.
   *
   * definedLeft and definedRight are the sides as defined, whatever the direction: the left side is
   * the child and the right side the owner, so a reference from Order to Customer is OneToMany
   * (one customer, many orders).
   */
  class ModelAssociationType private[model](associationId: UUID,
                                                  associationName: String,
                                                  parentId: UUID,
                                                  childId: UUID,
                                                  cardinality: Cardinality,
                                                  ownedByBoth: Boolean,
                                                  deleteBehaviorParent: DeleteBehavior,
                                                  reversed: Boolean) extends ModelMemberType {

    private var model: Model = _
    private var reversedType: ModelAssociationType = _

    /** The same association, for a subclass that shows it under another name (see name()). */
    protected def this(association: ModelAssociationType) = {
      this(association.id(), association.name(), association.parent().id(), association.child().id(), association.definedCardinality(),
        association.isOwnedByBoth(), association.getDeleteBehaviorParent(), association.isReversed())
      attach(association.model, association.reversedType)
    }

    override def id(): UUID = associationId

    override def name(): String = associationName

    override def parent(): ModelEntityType = model(parentId)

    def child(): ModelEntityType = model(childId)

    override def dataType(): MemberDataType = MemberDataType.Long()

    def isReversed(): Boolean = reversed

    /** The same association followed in the other direction. */
    def reverse(): ModelAssociationType = reversedType

    def definedCardinality(): Cardinality = cardinality

    /** The child as defined (the parent of the reversed association). */
    def definedLeft(): ModelEntityType = if (reversed) parent() else child()

    /** The owner as defined. */
    def definedRight(): ModelEntityType = if (reversed) child() else parent()

    /** The entity type whose objects hold the association as defined. */
    def owner(): ModelEntityType = definedRight()

    private[model] def isOwnedByBoth(): Boolean = ownedByBoth

    /** True if objects of the given type own the association. */
    def isOwnedBy(entity: ModelEntityType): Boolean = {
      def isOrExtends(side: ModelEntityType) = entity == side || entity.superTypes().contains(side)
      isOrExtends(definedRight()) || (ownedByBoth && isOrExtends(definedLeft()))
    }

    def getDeleteBehaviorParent(): DeleteBehavior = deleteBehaviorParent

    /** Stored as a column of the owner's table (System.owner, System.changedBy), not in a table of
      * its own; only followed from the owner. */
    def isSimple(): Boolean = !reversed && isSimpleAssociationName(associationName)

    /** Stored in a table of its own. */
    def hasJoinTable(): Boolean = !isSimpleAssociationName(associationName)

    /** True if an object of the parent has at most one associated object. */
    def isToOne(): Boolean = cardinality match {
      case OneToOne => true
      case OneToMany => !reversed
      case ManyToMany => false
    }

    def isSelfReference(): Boolean = parentId == childId

    /** True if the association is stored in a remote source. */
    def isRemote(): Boolean = definedRight().entitySource().isRemote() || definedLeft().entitySource().isRemote()

    /** The child and all its subtypes. */
    def associatedEntityTypes(): List[ModelEntityType] = child() :: child().subTypes()

    private[model] def attach(model: Model, reverse: ModelAssociationType): Unit = {
      this.model = model
      this.reversedType = reverse
    }

    override def toString: String = associationName + (if (reversed) " (reversed)" else "")
  }

  object ModelAssociationType {
    /** Creates an association as defined together with its reversed form; returns the first. */
    def apply(id: UUID,
              name: String,
              parentId: UUID,
              childId: UUID,
              cardinality: Cardinality,
              ownedByBoth: Boolean,
              deleteBehaviorParent: DeleteBehavior): ModelAssociationType = {
      val defined = new ModelAssociationType(id, name, parentId, childId, cardinality, ownedByBoth, deleteBehaviorParent, reversed = false)
      val reversed = new ModelAssociationType(id, name, childId, parentId, cardinality, ownedByBoth, deleteBehaviorParent, reversed = true)
      defined.reversedType = reversed
      reversed.reversedType = defined
      defined
    }
  }

  private def isSimpleAssociationName(name: String): Boolean = name == "System.owner" || name == "System.changedBy"

  /** A member of an index with its sort direction. */
  final case class ModelIndexMember(memberType: ModelMemberType, sortDirection: Index.Direction) {
    def member(): ModelMemberType = memberType

    def direction(): Index.Direction = sortDirection
  }

  /** An index defined on an entity type. */
  final case class ModelIndex(indexId: UUID, indexMembers: List[ModelIndexMember]) {
    def id(): UUID = indexId

    def members(): List[ModelIndexMember] = indexMembers
  }

  /** A unique constraint on one member of an entity type. */
  final case class ModelUniqueConstraint(memberType: ModelMemberType) {
    def member(): ModelMemberType = memberType
  }

  /**
   * An access rule of an entity type: the user roles it applies to, what it allows and the XPath
   * constraint restricting the objects it applies to. Members are given by id.
   */
  final class ModelAccessRule(val id: UUID,
                              val userRoles: Set[String],
                              val createAllowed: Boolean,
                              val deleteAllowed: Boolean,
                              val readAllowedMembers: Set[UUID],
                              val writeAllowedMembers: Set[UUID],
                              val constraintText: Option[String]) {

    private var parentEntity: ModelEntityType = _

    def parent: ModelEntityType = parentEntity

    /** True if a user with the given roles gets this rule. */
    def isApplicable(userRoleNames: Set[String]): Boolean = userRoles.exists(userRoleNames.contains)

    private[model] def attachTo(entity: ModelEntityType): ModelAccessRule = {
      parentEntity = entity
      this
    }

    override def toString: String = s"ModelAccessRule($id${constraintText.fold("")(", " + _)})"
  }

  /** Where the objects of an entity type come from. */
  sealed trait ModelEntitySource {
    def isRemote(): Boolean

    /** True if both sources are served by the same provider (the same database for local ones). */
    def hasSameProvider(other: ModelEntitySource): Boolean
  }

  object ModelEntitySource {
    /** The given sources without repeats: of sources served by the same provider only the first. */
    def distinct[S <: ModelEntitySource](sources: S*): Seq[S] = distinct(sources: IterableOnce[S])

    def distinct[S <: ModelEntitySource](sources: IterableOnce[S]): Seq[S] =
      sources.iterator.foldLeft(Vector.empty[S]) { (kept, source) =>
        if (kept.exists(_.hasSameProvider(source))) kept else kept :+ source
      }
  }

  /** Objects stored in (or, when not persistable, kept by) the application's own database. */
  final case class ModelLocalEntitySource() extends ModelEntitySource {
    override def isRemote(): Boolean = false

    override def hasSameProvider(other: ModelEntitySource): Boolean = other.isInstanceOf[ModelLocalEntitySource]
  }

  /**
   * Objects retrieved by a query from a remote source: sourceType names the handler that serves the
   * query (a data source query handler), sourceDocument the document defining the source, and the
   * remote primary key attributes identify an object remotely.
   */
  final class ModelQueryBasedRemoteEntitySource(val sourceType: Option[String],
                                                val sourceDocument: Option[String],
                                                remotePrimaryKeyAttributeNames: List[String]) extends ModelEntitySource {

    private var entity: ModelEntityType = _

    override def isRemote(): Boolean = true

    override def hasSameProvider(other: ModelEntitySource): Boolean = other match {
      case remote: ModelQueryBasedRemoteEntitySource => remote.sourceType == sourceType && remote.sourceDocument == sourceDocument
      case _ => false
    }

    def remotePrimaryKeyAttributes(): List[ModelAttributeType] =
      remotePrimaryKeyAttributeNames.flatMap(entity.attributeTypesByName.get)

    def hasRemotePrimaryKey(): Boolean = remotePrimaryKeyAttributeNames.nonEmpty

    private[model] def attachTo(entityType: ModelEntityType): Unit = entity = entityType

    override def toString: String = (sourceType.toList ++ sourceDocument.toList).mkString("RemoteSource(", ", ", ")")
  }

  /**
   * An entity type. Its declared members are those defined on it; the members of its supertypes are
   * inherited. Every entity type has an id attribute of its own (the id column of its table).
   */
  final class ModelEntityType(entityId: UUID,
                              entityName: String,
                              private[model] val superTypeId: Option[UUID],
                              persistable: Boolean,
                              source: ModelEntitySource,
                              attributes: List[ModelAttributeType],
                              private[model] val definedAssociations: List[ModelAssociationType],
                              indexList: List[ModelIndex],
                              uniqueConstraintList: List[ModelUniqueConstraint],
                              accessRuleList: List[ModelAccessRule],
                              val remoteSource: Option[String],
                              val remoteSourceDocument: Option[String]) {

    private var model: Model = _

    private val ownIdAttribute =
      new ModelAttributeType(NameSpaceUuid.nameUuidFromString(IdAttributeName, entityId), IdAttributeName, MemberDataType.Long())
        .attachTo(this)

    private val declaredAttributes: List[ModelAttributeType] =
      ownIdAttribute :: attributes.filterNot(_.name() == IdAttributeName).map(_.attachTo(this))

    accessRuleList.foreach(_.attachTo(this))
    source match {
      case remote: ModelQueryBasedRemoteEntitySource => remote.attachTo(this)
      case _ =>
    }

    def id(): UUID = entityId

    def name(): String = entityName

    def isPersistable(): Boolean = persistable

    def entitySource(): ModelEntitySource = source

    def superType(): Option[ModelEntityType] = superTypeId.map(model(_))

    /** All supertypes, nearest first. */
    def superTypes(): List[ModelEntityType] = superType().map(s => s :: s.superTypes()).getOrElse(Nil)

    /** All subtypes (also the subtypes of subtypes). */
    def subTypes(): List[ModelEntityType] = {
      val direct = model.subTypesById.getOrElse(entityId, Nil)
      direct.flatMap(s => s :: s.subTypes())
    }

    def isSuperType(): Boolean = model.subTypesById.contains(entityId)

    def idAttribute(): ModelAttributeType = ownIdAttribute

    /** The attributes defined on this type, starting with its id attribute. */
    def declaredAttributeTypes(): List[ModelAttributeType] = declaredAttributes

    /** The declared attributes and those inherited; a declared attribute hides an inherited one. */
    def attributeTypes(): List[ModelAttributeType] = attributeTypesCache

    private lazy val attributeTypesCache: List[ModelAttributeType] = {
      val inherited = superType().map(_.attributeTypes).getOrElse(Nil)
      val declaredNames = declaredAttributes.map(_.name()).toSet
      declaredAttributes ::: inherited.filterNot(a => declaredNames(a.name()))
    }

    def attributeTypesByName(): Map[String, ModelAttributeType] = attributeTypesByNameCache

    private lazy val attributeTypesByNameCache: Map[String, ModelAttributeType] =
      attributeTypes.reverse.map(a => a.name() -> a).toMap

    /** The attribute holding the actual type of an object, on types that have subtypes. */
    def subMetaObjectNameAttribute(): Option[ModelAttributeType] = subMetaObjectNameAttributeCache

    private lazy val subMetaObjectNameAttributeCache: Option[ModelAttributeType] = Option.when(isSuperType()) {
      new ModelAttributeType(NameSpaceUuid.nameUuidFromString(SubMetaObjectNameAttributeName, entityId),
        SubMetaObjectNameAttributeName, MemberDataType.String(Some(255))).attachTo(this)
    }

    /** The associations declared at this type: those it is the owner of, and the reversed form of
      * those it is the child of. */
    def declaredAssociationTypes(): List[ModelAssociationType] = declaredAssociationTypesCache

    private lazy val declaredAssociationTypesCache: List[ModelAssociationType] =
      definedAssociations ::: model.entityTypes().flatMap(_.definedAssociations).filter(_.child() == this).map(_.reverse())

    def declaredAssociationTypesByName(): Map[String, ModelAssociationType] = declaredAssociationTypesByNameCache

    private lazy val declaredAssociationTypesByNameCache: Map[String, ModelAssociationType] =
      declaredAssociationTypes.reverse.map(a => a.name() -> a).toMap

    /** The declared associations that objects of this type own. */
    def declaredOwnedAssociationTypes(): List[ModelAssociationType] = declaredOwnedAssociationTypesCache

    private lazy val declaredOwnedAssociationTypesCache: List[ModelAssociationType] =
      declaredAssociationTypes.filter(a => a.isOwnedBy(this) && (!a.isReversed() || a.isOwnedByBoth()))

    /** The declared and inherited associations. */
    def associationTypes(): List[ModelAssociationType] = associationTypesCache

    private lazy val associationTypesCache: List[ModelAssociationType] =
      declaredAssociationTypes ::: superType().map(_.associationTypes).getOrElse(Nil)

    def associationTypesByName(): Map[String, ModelAssociationType] = associationTypesByNameCache

    private lazy val associationTypesByNameCache: Map[String, ModelAssociationType] =
      associationTypes.reverse.map(a => a.name() -> a).toMap

    /** The declared and inherited associations that objects of this type own. */
    def ownedAssociationTypes(): List[ModelAssociationType] = ownedAssociationTypesCache

    private lazy val ownedAssociationTypesCache: List[ModelAssociationType] =
      declaredOwnedAssociationTypes ::: superType().map(_.ownedAssociationTypes).getOrElse(Nil)

    def indexes(): List[ModelIndex] = indexList

    def uniqueConstraints(): List[ModelUniqueConstraint] = uniqueConstraintList

    def accessRules(): List[ModelAccessRule] = accessRuleList

    private[model] def attach(model: Model): Unit = {
      this.model = model
      definedAssociations.foreach { a =>
        a.attach(model, a.reverse())
        a.reverse().attach(model, a)
      }
    }

    override def toString: String = entityName
  }
}

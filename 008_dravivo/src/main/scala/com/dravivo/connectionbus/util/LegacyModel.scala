/*
 * Wraps a datastorage Model so that its entity types, non-reversed associations, attributes and
 * access rules can be read through the legacy meta interfaces. Name and GUID lookup maps are built
 * when the class is constructed. Views that cover inheritance, such as primitives and
 * associations, walk the supertype chain and list the type's own members before inherited ones.
 * Owner settings, member names and access-rule identities come from the runtime metamodel, which
 * the `core` looks up by entity name. Access-rule lists filtered by role are cached for each set
 * of session role names.
 */
package com.dravivo.connectionbus.util

import java.util
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.interfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaObjectAccess, IMetaPrimitive}
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.DatabasePrimitiveType
import com.dravivo.connectionbus.util.JavaConverters.toJavaFunction
import com.dravivo.datastorage.model._
import com.dravivo.shared.util.StringUtils
import com.dravivo.systemwideinterfaces.core.IContext

import scala.jdk.CollectionConverters._

/**
  * Exposes the metamodel found in `com.dravivo.datastorage.model` through the legacy meta interfaces.
  */
class LegacyModel(model: Model, core: com.dravivo.core.internal.ICore) {

  private val legacyEntityTypes = model.entityTypes().map(new LegacyEntityType(_))
  /**
   * If two entity types share a name, toMap keeps the later one.
   */
  private val legacyEntityTypesByName = legacyEntityTypes.map(a => a.getName -> a).toMap
  /**
   * Both maps are filled after every LegacyEntityType is constructed. Any wrapper member that
   * reaches `apply`, such as superObject, must therefore stay a def or lazy val, or it would read
   * an uninitialised map.
   */
  private val legacyEntityTypesById = legacyEntityTypes.map(a => a.getModelGUID -> a).toMap

  /**
    * Returns the `LegacyEntityType` corresponding to the entity `entityType`.
    * @throws java.util.NoSuchElementException when this entity is not found in this model.
    */
  private def apply(entityType: Model.ModelEntityType): LegacyEntityType = legacyEntityTypesById(entityType.id)

  // Associations are by default unique, but not when they are reversed.
  //   We therefore only take the parent side of the association and filter out
  //   all reversed ModelAssociationTypes.
  private def isParentAssociation(a: Model.ModelAssociationType) = !a.isReversed
  /**
   * Only parent-side associations are indexed, keyed by GUID. This map is initialised after the
   * entity wrappers, so wrapper members that read it must be lazy.
   */
  private val legacyAssociationTypesById = {
    val modelAssociationTypes = model.entityTypes().flatMap(_.declaredAssociationTypes()).filter(isParentAssociation)
    modelAssociationTypes.map(new LegacyAssociationType(_))
      .map(a => a.getModelGUID -> a).toMap
  }
  private val legacyAssociationTypesByName = legacyAssociationTypesById.map(t => t._2.getName -> t._2)

  /**
   * An unknown name throws here, whereas getMetaAssociation returns null for an unknown name.
   */
  def getMetaObject(name: String): IMetaObject = legacyEntityTypesByName.get(name).getOrElse {
    throw new ConnectionBusRuntimeException(s"'$name' is not a valid entity type.")
  }

  def getMetaAssociation(name: String): IMetaAssociation = legacyAssociationTypesByName.get(name).orNull

  /**
    * Based on ModelEntityType.
    */
  class LegacyEntityType(entityType: Model.ModelEntityType) extends IMetaObject {

    /**
     * Eager, and it uses only `entityType`, so it is safe during construction. The ID attribute is
     * left out of every primitive list.
     */
    private val declaredMetaPrimitives = entityType
      .declaredAttributeTypes()
      .filterNot(_.name() == com.dravivo.connectionbus.ConnectionBusConstants.ID)
      .map(new LegacyAttributeType(_, this))
      .toList

    private val declaredMetaPrimitivesByName = declaredMetaPrimitives.map(a => a.getName -> a).toMap

    /**
     * The type's own attributes come first, then the supertype's full list. For example, if B
     * extends A, B declares y and A declares x, the result is [y, x].
     */
    private lazy val metaPrimitives: List[LegacyAttributeType] =
      declaredMetaPrimitives ::: superObject.map(_.metaPrimitives).getOrElse(Nil)

    /**
     * A declared attribute shadows an inherited one with the same name. If it is not declared
     * here, the search goes recursively up the supertype chain.
     */
    private def metaPrimitive(name: String): Option[IMetaPrimitive] = declaredMetaPrimitivesByName.get(name)
      .orElse(superObject.flatMap(_.metaPrimitive(name)))

    private def superObject: Option[LegacyEntityType] = entityType.superType().map(apply)

    /**
     * The nearest ancestor comes first. For C extends B extends A, C gives [B, A].
     */
    private def superObjects: List[LegacyEntityType] = superObject.map(a => a :: a.superObjects) getOrElse Nil

    /**
     * Keeps only declared associations for which the runtime meta object has a parent association
     * of the same name. Each kept id must be present in the parent-side GUID map, otherwise the
     * lookup throws NoSuchElementException. First access calls into `core`.
     */
    lazy private val declaredMetaAssociationsParent = {
      val runtimeMetaobject = runtimeMetaObject
      def isAccessibleInRuntime(a: Model.ModelAssociationType) =
        Option(runtimeMetaobject.getDeclaredMetaAssociationParent(a.name())).isDefined
      def associationsByName = for {
        associationType <- entityType.declaredAssociationTypes() if isAccessibleInRuntime(associationType)
        legacyAssociationType = legacyAssociationTypesById(associationType.id())
      } yield legacyAssociationType.getName -> legacyAssociationType
      associationsByName.toMap
    }

    /**
     * Draws on every association in the model, not only the declared ones, and keeps those whose
     * child GUID equals this type's GUID.
     */
    lazy private val declaredMetaAssociationsChild = {
      def currentTypeIsChild(a: LegacyAssociationType) = a.getChild.getModelGUID == getModelGUID
      // owner/changedBy associations to System.User are skipped unless the parent is System.User itself
      def systemAssociationsWithoutUserParent(a: LegacyAssociationType) =
        a.getChild.getName == "System.User" &&
          (a.getName == "System.owner" || a.getName == "System.changedBy") &&
          a.getParent.getName != "System.User"
      def childAssociations =
        legacyAssociationTypesById.values
          .filter(currentTypeIsChild)
          .filterNot(systemAssociationsWithoutUserParent)
      childAssociations
        .map(a => a.getName -> a)
        .toMap
    }

    /**
     * Falls back through the supertypes in the same way as metaPrimitive.
     */
    private def metaAssociationParent(name: String): Option[IMetaAssociation] =
      declaredMetaAssociationsParent.get(name).orElse(superObject.flatMap(_.metaAssociationParent(name)))

    private def metaAssociationChild(name: String): Option[IMetaAssociation] =
      declaredMetaAssociationsChild.get(name).orElse(superObject.flatMap(_.metaAssociationChild(name)))

    /**
     * Own associations come first, then inherited ones. Duplicates are not removed.
     */
    lazy private val metaAssociationsParent: List[LegacyAssociationType] =
      declaredMetaAssociationsParent.values.toList ::: superObject.map(_.metaAssociationsParent).getOrElse(Nil)

    lazy private val metaAssociationsChild: List[LegacyAssociationType] =
      declaredMetaAssociationsChild.values.toList ::: superObject.map(_.metaAssociationsChild).getOrElse(Nil)

    lazy private val metaObjectAccesses =
      entityType.accessRules().map(new LegacyAccessRule(_, entityType, this))

    /**
     * Separate caches for rules without and with an XPath constraint, so the two filtered lists
     * are never mixed under the same role-set key.
     */
    lazy private val metaObjectAccessesWithoutXPathByAllowedRoles =
      new ConcurrentHashMap[util.Set[String], java.util.List[_ <: IMetaObjectAccess]]()

    lazy private val metaObjectAccessesWithXPathByAllowedRoles =
      new ConcurrentHashMap[util.Set[String], java.util.List[_ <: IMetaObjectAccess]]()

    /**
     * Computes the list once for each distinct role-name set and then serves it from `cache`. A
     * rule is kept when its allowed roles share at least one name with the session's roles. For
     * example, allowed {Admin, User} and session {User} gives a match. A rule with no allowed
     * roles never matches, because disjoint is true when either collection is empty.
     */
    private def getMetaObjectAccesses(context: IContext,
                                      cache: ConcurrentHashMap[util.Set[String], java.util.List[_ <: IMetaObjectAccess]],
                                      allMetaObjectAccesses: Seq[LegacyAccessRule]
                                     ): util.List[_ <: IMetaObjectAccess] = {
      def applicable(a: IMetaObjectAccess, userRoles: java.util.Set[String]) =
        !Collections.disjoint(a.getAllowedUserRoles, userRoles) // Non-empty intersection
      val metaObjectAccesses = (userRoles: java.util.Set[String]) =>
        allMetaObjectAccesses.filter(a => applicable(a, userRoles)).asJava
      cache.computeIfAbsent(context.getSession.getUserRolesNames, metaObjectAccesses)
    }

    /**
     * Both lists are derived from the same lazily built rule wrappers.
     */
    lazy private val metaObjectAccessesWithoutXPath =
      metaObjectAccesses.filter(v => StringUtils.isBlank(v.getXpathConstraint))

    lazy private val metaObjectAccessesWithXPath =
      metaObjectAccesses.filter(v => StringUtils.isNotBlank(v.getXpathConstraint))

    override def getModelGUID: util.UUID = entityType.id()

    override def getName: String = entityType.name()

    override def isPersistable: Boolean = entityType.isPersistable

    /**
     * Lazy because metaPrimitives needs the supertype lookup.
     */
    override lazy val getMetaPrimitives: util.Collection[_ <: IMetaPrimitive] =
      metaPrimitives.asJava

    /**
     * Declared attributes only, with ID excluded and nothing inherited.
     */
    override val getNonVirtualDeclaredMetaPrimitives: util.Collection[_ <: IMetaPrimitive] =
      declaredMetaPrimitives.asJava

    /**
     * Looks at declared associations only, so an inherited System.owner does not count.
     */
    override val hasOwnerAttr: Boolean =
      entityType.declaredAssociationTypesByName().contains("System.owner")

    override val hasChangedByAttr: Boolean =
      entityType.declaredAssociationTypesByName().contains("System.changedBy")

    /**
     * Throws NoSuchElementException if the model has no System.FileDocument entity.
     */
    override def isFileDocument: Boolean = isSubClassOf(legacyEntityTypesByName("System.FileDocument"))

    override def getSuperObject: IMetaObject = superObject.orNull

    override def getSuperObjects: java.util.List[_ <: IMetaObject] = superObjects.asJava

    override def getSubObjects: java.util.List[_ <: IMetaObject] = entityType.subTypes().map(apply).asJava

    /**
     * Compares by name, not by identity, and a type counts as a subclass of itself.
     */
    override def isSubClassOf(other: IMetaObject): Boolean = {
      getName == other.getName || (superObjects map (_.getName) contains other.getName)
    }

    override def getMetaPrimitive(name: String): IMetaPrimitive = metaPrimitive(name).orNull

    override def getMetaAssociationParent(name: String): IMetaAssociation = metaAssociationParent(name).orNull

    override def getMetaAssociationChild(name: String): IMetaAssociation = metaAssociationChild(name).orNull

    override def getDeclaredMetaAssociationsParent: util.Collection[_ <: IMetaAssociation] =
      declaredMetaAssociationsParent.values.asJavaCollection

    override def getMetaAssociationsParent: util.Collection[_ <: IMetaAssociation] =
      metaAssociationsParent.asJava

    override def getMetaAssociationsChild: util.Collection[_ <: IMetaAssociation] =
      metaAssociationsChild.asJava

    override def getMetaObjectAccesses: util.List[_ <: IMetaObjectAccess] =
      metaObjectAccesses.asJava

    override def getMetaObjectAccessesWithoutXPath(context: IContext): util.List[_ <: IMetaObjectAccess] =
      getMetaObjectAccesses(context, metaObjectAccessesWithoutXPathByAllowedRoles, metaObjectAccessesWithoutXPath)

    override def getMetaObjectAccessesWithXPath(context: IContext): util.List[_ <: IMetaObjectAccess] =
      getMetaObjectAccesses(context, metaObjectAccessesWithXPathByAllowedRoles, metaObjectAccessesWithXPath)

    /**
     * Not cached; each call looks the type up in `core` by name.
     */
    def runtimeMetaObject: com.dravivo.systemwideinterfaces.core.meta.IMetaObject =
      core.getMetaObject(this.getName)

  }

  class LegacyAttributeType(attributeType: Model.ModelAttributeType, parent: LegacyEntityType) extends IMetaPrimitive {

    override val getName: String = attributeType.name()

    /**
     * Data types not listed here raise a MatchError when the wrapper is constructed.
     */
    override val getType: IMetaPrimitive.PrimitiveType = attributeType.dataType() match {
      case _: MemberDataType.Autonumber => IMetaPrimitive.PrimitiveType.AutoNumber
      case MemberDataType.Binary => IMetaPrimitive.PrimitiveType.Binary
      case _: MemberDataType.Boolean => IMetaPrimitive.PrimitiveType.Boolean
      case _: MemberDataType.DateTime => IMetaPrimitive.PrimitiveType.DateTime
      case _: MemberDataType.Decimal => IMetaPrimitive.PrimitiveType.Decimal
      case _: MemberDataType.Enum => IMetaPrimitive.PrimitiveType.Enum
      case _: MemberDataType.Float => IMetaPrimitive.PrimitiveType.Float
      case _: MemberDataType.Integer => IMetaPrimitive.PrimitiveType.Integer
      case _: MemberDataType.Long => IMetaPrimitive.PrimitiveType.Long
      case _: MemberDataType.String => IMetaPrimitive.PrimitiveType.String
    }

    /**
     * For an enum this is the length of the longest value; for example, values "Low" and "Medium"
     * give 6. A string without a declared length and every other type give 0.
     */
    override val getLength: Int = attributeType.dataType() match {
      case enum: MemberDataType.Enum => if (enum.values.isEmpty) 0 else enum.values.maxBy(_.length).length
      case string: MemberDataType.String => string.length.getOrElse(0)
      case _ => 0
    }

    override def getParent(): LegacyEntityType = parent

    override def getModelGUID(): util.UUID = attributeType.id

    /**
     * Takes the third element of the tuple returned by DatabasePrimitiveType.extract.
     */
    override def getDefaultValue(): String = DatabasePrimitiveType.extract(attributeType.dataType())._3

    override def runtimeMetaPrimitive(): com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive = parent.runtimeMetaObject.getMetaPrimitive(getName)

  }

  class LegacyAssociationType(associationType: Model.ModelAssociationType) extends IMetaAssociation {

    override def getModelGUID(): util.UUID = associationType.id

    override def getName(): String = associationType.name

    /**
     * Resolved on each call through `apply`, which throws if the entity is not in this model.
     */
    override def getParent(): LegacyEntityType = apply(associationType.parent)

    override def getChild(): LegacyEntityType = apply(associationType.child)

    /**
     * Lazy because it queries the runtime association. A runtime BOTH maps to BOTH, and every
     * other owner value maps to DEFAULT.
     */
    override lazy val getOwner: IMetaAssociation.AssociationOwner = {
      if (runtimeMetaAssociation.getOwner == com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationOwner.BOTH)
        IMetaAssociation.AssociationOwner.BOTH
      else
        IMetaAssociation.AssociationOwner.DEFAULT
    }

    /**
     * Looked up by name on the parent entity's runtime meta object.
     */
    override def runtimeMetaAssociation(): com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation =
      getParent.runtimeMetaObject.getMetaAssociationParent(getName)

  }

  class LegacyAccessRule(accessRule: Model.ModelAccessRule, entityType: Model.ModelEntityType, legacyEntityType: LegacyEntityType) extends IMetaObjectAccess {

    /**
     * A curried helper: given a selector of member UUIDs from the rule, it resolves each UUID to a
     * name. It searches the runtime primitives first, then the runtime parent associations. The
     * `.get` throws NoSuchElementException when a UUID matches neither. The runtime meta object is
     * fetched again for every member.
     */
    private val findMemberNames: (Model.ModelAccessRule => Set[util.UUID]) => util.Set[String] = {
      val findMemberName: util.UUID => String = memberId => {
        val runtimeMetaObject = legacyEntityType.runtimeMetaObject
        runtimeMetaObject.getMetaPrimitives.asScala.find(_.getModelGUID == memberId).map(_.getName)
          .orElse(runtimeMetaObject.getMetaAssociationsParent.asScala.find(_.getModelGUID == memberId).map(_.getName))
          .get
      }
      // The result is a Set, so two UUIDs that resolve to the same name collapse into one entry.
      getMemberUuids => getMemberUuids(accessRule).map(findMemberName).asJava
    }

    override def getId: util.UUID = accessRule.id

    override val getAllowedUserRoles: util.List[String] = accessRule.userRoles.toList.asJava

    override def isAllowCreate: Boolean = accessRule.createAllowed

    override def isAllowDelete: Boolean = accessRule.deleteAllowed

    /**
     * Lazy so that `core` is queried only when the member names are first read.
     */
    override lazy val getReadAccessMembers: util.Set[String] = findMemberNames(_.readAllowedMembers)

    override lazy val getWriteAccessMembers: util.Set[String] = findMemberNames(_.writeAllowedMembers)

    override val getXpathConstraint: String = accessRule.constraintText.orNull

    /**
     * Lists the ids of other rules on the same entity whose constraint text is equal, leaving out
     * this rule. For example, with r1 and r2 both constrained by "[x]" and r3 unconstrained, r1
     * gets {r2}. A rule without a constraint always gets an empty set.
     */
    override val getIdsOfSameXPathConstraints: util.Set[util.UUID] = {
      val sameConstraint: Model.ModelAccessRule => Boolean = a => a.constraintText == accessRule.constraintText
      val id: Model.ModelAccessRule => util.UUID = a => a.id
      val currentRule: Model.ModelAccessRule => Boolean = a => a.id == accessRule.id
      if (accessRule.constraintText.isDefined)
        entityType.accessRules.filterNot(currentRule).filter(sameConstraint).map(id).toSet.asJava
      else
        new util.HashSet[util.UUID]()
    }

    def runtimeMetaObjectAccess: com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess =
      // Finds the runtime access with the same id; `.get` throws when the runtime entity has no
      // such rule.
      core.getMetaObject(entityType.name()).getMetaObjectAccesses.asScala.find(_.getId == getId).get
  }

}

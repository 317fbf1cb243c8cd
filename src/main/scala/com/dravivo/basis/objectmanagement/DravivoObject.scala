/*
 * Holds one runtime object of an entity: one member per attribute and per association of its meta
 * object, each converting the values it is given to its own type. DravivoObject keeps the members
 * in a map and routes getValue, setValue and loadValue to them. loadValue and markStored move the
 * object from INSTANTIATED to NORMAL, which updateSystemAttributes checks before a commit. The
 * companion builds a member for each attribute type and association type. Reference set members
 * also remember their stored ids, so that the added and removed ids can be worked out against the
 * current list.
 */
package com.dravivo.basis.objectmanagement

import java.io.InputStream
import java.util
import java.util.Date

import com.dravivo.basis.objectmanagement.meta.metamodel.{MetaAssociation, MetaObject, MetaPrimitive}
import com.dravivo.core.objectmanagement.member._
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaPrimitive}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, IDravivoObjectMember}

import scala.jdk.CollectionConverters._

/**
 * An object of an entity in the runtime: its identifier and a member per attribute and per association the entity
 * (or one of its generalizations) owns, which a reference or reference set holds the ids of the objects referred to.
 */
class DravivoObject(metaObject: MetaObject, id: IDravivoIdentifier) extends IDravivoObject {

  /**
   * Insertion order is kept: attributes (declared before inherited, as getMetaPrimitives gives
   * them), then associations; a later put under the same name replaces the earlier member.
   */
  private val members: util.LinkedHashMap[String, DravivoObjectMember[_]] = {
    val map = new util.LinkedHashMap[String, DravivoObjectMember[_]]()
    metaObject.getMetaPrimitives().forEach(p => map.put(p.getName(), DravivoObject.memberOf(p)))
    metaObject.getMetaAssociationsParent().forEach(a => map.put(a.getName(), DravivoObject.memberOf(a)))
    // Runs after both fills so every member gets the owner, whose access rules the member's read
    // and write checks consult.
    map.values().forEach(_.setOwner(metaObject))
    map
  }

  override def hasMember(memberName: String): Boolean = members.containsKey(memberName)

  /** INSTANTIATED until the object's values are read from or written to the database. */
  @volatile private var state: IDravivoObject.ObjectState = IDravivoObject.ObjectState.INSTANTIATED

  override def getState(): IDravivoObject.ObjectState = state

  /** Sets the state of an object rebuilt from its serialized form. */
  def setState(objectState: IDravivoObject.ObjectState): Unit = state = objectState

  @volatile private var currentId: IDravivoIdentifier = id

  /** Sets the id of an object rebuilt from its serialized form. */
  def setId(newId: IDravivoIdentifier): Unit = currentId = newId

  def getMetaObject: MetaObject = metaObject

  override def getId(): IDravivoIdentifier = currentId

  override def getType(): String = metaObject.getName()

  /**
   * Returns null for an unknown name, unlike member below, which throws.
   */
  override def getMember(context: IContext, memberName: String): IDravivoObjectMember[_] = members.get(memberName)

  /**
   * A read-only view of the map; the members in it can still be changed.
   */
  override def getMembers(context: IContext): util.Map[String, _ <: IDravivoObjectMember[_]] = util.Collections.unmodifiableMap(members)

  /**
   * Used by getValue and setValue so that an unknown name fails with the entity named in the
   * message.
   */
  private def member(memberName: String): DravivoObjectMember[Any] = Option(members.get(memberName))
    .getOrElse(throw new IllegalArgumentException(s"'$memberName' is no member of entity '${getType()}'."))
    .asInstanceOf[DravivoObjectMember[Any]]

  /**
   * The cast is unchecked, so a wrong T surfaces as a ClassCastException where the caller uses the
   * value.
   */
  override def getValue[T](context: IContext, memberName: String): T = member(memberName).getValue(context).asInstanceOf[T]

  /**
   * Conversion runs first, so a refused value throws before the member changes; set then marks the
   * member SET and changed.
   */
  override def setValue(context: IContext, memberName: String, value: Any): Unit = {
    val m = member(memberName)
    m.set(m.convert(value))
  }

  /** Takes a value read from the database (no change). */
  def loadValue(memberName: String, value: Any): Unit = Option(members.get(memberName)).foreach { m =>
    // Set only inside foreach, so a name the entity lacks is ignored and leaves the state as it
    // was.
    state = IDravivoObject.ObjectState.NORMAL
    val typed = m.asInstanceOf[DravivoObjectMember[Any]]
    typed.load(typed.convert(value))
  }

  /**
   * Goes by the changed flag alone: a member set to the value it already held still counts.
   */
  override def getChangedMembers(context: IContext): util.List[_ <: IDravivoObjectMember[_]] =
    members.values().asScala.filter(_.isChanged).toList.asJava

  /** After a commit: the held values are the stored ones. */
  def markStored(): Unit = {
    // After this the createdDate branch of updateSystemAttributes no longer applies.
    state = IDravivoObject.ObjectState.NORMAL
    members.values().forEach(_.markStored())
  }

  // The system members before a commit.
  /** Sets the creation date (of an object not stored yet) and the change date, where the entity stores them. */
  def updateSystemAttributes(context: IContext): Unit = {
    // One Date for both members, so a new object's createdDate and changedDate are equal.
    val now = new Date
    // Only a never-stored object gets a createdDate; both writes go through setValue and so mark
    // the members changed.
    if (state == IDravivoObject.ObjectState.INSTANTIATED && members.containsKey("createdDate")) setValue(context, "createdDate", now)
    if (members.containsKey("changedDate")) setValue(context, "changedDate", now)
  }

  /**
   * Prints the type and the id's long, e.g. "Shop.Order (42)", or "null" for an object made
   * without an id.
   */
  override def toString: String = s"${getType()} (${Option(currentId).map(_.toLong()).orNull})"
}

object DravivoObject {
  import IMetaPrimitive.PrimitiveType._

  private def memberOf(primitive: MetaPrimitive): DravivoObjectMember[_] = {
    val name = primitive.getName()
    // A type with no case here throws a MatchError.
    primitive.getType() match {
      case AutoNumber => new AutoNumberMember(name)
      case Binary => new BinaryMember(name)
      case DateTime => new DateTimeMember(name)
      case Decimal => new DecimalMember(name)
      case Boolean => new SimpleMember[java.lang.Boolean](name, booleanOf) with com.dravivo.core.objectmanagement.member.DravivoBoolean
      case Integer => new SimpleMember[java.lang.Integer](name, integerOf) with com.dravivo.core.objectmanagement.member.DravivoInteger
      case Long => new SimpleMember[java.lang.Long](name, longOf) with com.dravivo.core.objectmanagement.member.DravivoLong
      // Currency and Float are both held as Double; text is trimmed first, so " 2.5 " gives 2.5,
      // and non-numeric text throws NumberFormatException.
      case Currency | Float => new SimpleMember[java.lang.Double](name, {
        case n: Number => java.lang.Double.valueOf(n.doubleValue())
        case s: String => java.lang.Double.valueOf(s.trim)
      })
      case HashString => new HashStringMember(name)
      case String | Enum => new SimpleMember[String](name, stringOf) with com.dravivo.core.objectmanagement.member.DravivoString
    }
  }

  /**
   * A reference holds one id, a reference set a list of ids.
   */
  private def memberOf(association: MetaAssociation): DravivoObjectMember[_] = association.getType() match {
    case IMetaAssociation.AssociationType.REFERENCE => new ReferenceMember(association.getName())
    case IMetaAssociation.AssociationType.REFERENCESET => new ReferenceSetMember(association.getName())
  }

  private val booleanOf: PartialFunction[Any, java.lang.Boolean] = {
    case b: java.lang.Boolean => b
    // Scala's toBoolean ignores case, so " TRUE " gives true, while "yes" throws
    // IllegalArgumentException.
    case s: String => java.lang.Boolean.valueOf(s.trim.toBoolean)
  }

  private val integerOf: PartialFunction[Any, java.lang.Integer] = {
    // intValue narrows: 3.9 gives 3, and the Long 4294967297 gives 1.
    case n: Number => java.lang.Integer.valueOf(n.intValue())
    case s: String => java.lang.Integer.valueOf(s.trim)
  }

  private val stringOf: PartialFunction[Any, String] = {
    case s: String => s
    // Takes any non-null value, e.g. 42 becomes "42", so String and Enum members never refuse a
    // value.
    case other => other.toString
  }

  private val longOf: PartialFunction[Any, java.lang.Long] = {
    case n: Number => java.lang.Long.valueOf(n.longValue())
    case s: String => java.lang.Long.valueOf(s.trim)
  }

  /**
   * null passes through, so a reference can be cleared; anything other than an id or an object is
   * refused.
   */
  private def idOf(value: Any): IDravivoIdentifier = value match {
    case null => null
    case id: IDravivoIdentifier => id
    case o: IDravivoObject => o.getId()
    case other => throw new IllegalArgumentException(s"'$other' is no object or object id.")
  }

  /** Applies the conversion; null stays null, and a value it does not take is refused. */
  private def converting[T](name: String, value: Any, conversion: PartialFunction[Any, T]): T = value match {
    case null => null.asInstanceOf[T]
    // isDefinedAt is checked first so a value of an unhandled type gets this message rather than a
    // MatchError.
    case v if conversion.isDefinedAt(v) => conversion(v)
    case v => throw new IllegalArgumentException(s"The value '$v' (${v.getClass.getSimpleName}) does not fit member '$name'.")
  }

  private class SimpleMember[T](protected val name: String, conversion: PartialFunction[Any, T]) extends DravivoObjectMember[T] {
    override def convert(value: Any): T = converting(name, value, conversion)
  }

  private class AutoNumberMember(protected val name: String) extends DravivoAutoNumber with DravivoObjectMember[java.lang.Long] {
    override def convert(value: Any): java.lang.Long = converting(name, value, longOf)
  }

  private class DateTimeMember(protected val name: String) extends DravivoDateTime with DravivoObjectMember[Date] {
    override def convert(value: Any): Date = converting(name, value, {
      // Copied, so the caller changing its Date later does not change the member; a Number is
      // taken as epoch milliseconds and text is refused.
      case d: Date => new Date(d.getTime)
      case n: Number => new Date(n.longValue())
    })
  }

  private class DecimalMember(protected val name: String) extends DravivoDecimal with DravivoObjectMember[java.math.BigDecimal] {
    /**
     * Double and Float come before Number, which would otherwise truncate them through longValue;
     * a Double goes through its decimal text (0.1 gives 0.1), a Float through doubleValue (0.1f
     * gives 0.10000000149011612).
     */
    override def convert(value: Any): java.math.BigDecimal = converting(name, value, {
      case d: java.math.BigDecimal => d
      case d: scala.math.BigDecimal => d.bigDecimal
      case n: java.lang.Double => java.math.BigDecimal.valueOf(n)
      case n: java.lang.Float => java.math.BigDecimal.valueOf(n.doubleValue())
      case n: Number => java.math.BigDecimal.valueOf(n.longValue())
      case s: String => new java.math.BigDecimal(s.trim)
    })
  }

  /** Binary content held in the database: a stream to store, or null. */
  private class BinaryMember(protected val name: String) extends DravivoBinaryDatabase with DravivoObjectMember[InputStream] {
    /**
     * No length is known for a stream that is only waiting to be stored.
     */
    override def getLength(context: IContext): java.lang.Long = null

    override def convert(value: Any): InputStream = converting(name, value, {
      case s: InputStream => s
      // Bytes are wrapped as a stream over the same array.
      case b: Array[Byte] => new java.io.ByteArrayInputStream(b)
    })
  }

  private class ReferenceMember(protected val name: String) extends DravivoObjectReference with DravivoObjectMember[IDravivoIdentifier] {
    /** The bus gives the value of a reference read with its object as a list of (at most) one id. */
    override def convert(value: Any): IDravivoIdentifier = value match {
      // An empty collection gives null and a one-element one gives its id; a longer collection
      // falls to idOf, which refuses it.
      case ids: util.Collection[_] if ids.size <= 1 => idOf(ids.asScala.headOption.orNull)
      case other => idOf(other)
    }

    /**
     * Passes false, so the deserialized value does not mark the member changed.
     */
    override def setValueFromDeserialization(context: IContext, value: IDravivoIdentifier): Unit = setValue(context, value, false)
  }

  /** A hash (of a password): the value is the hash; empty when no password is set. */
  private class HashStringMember(protected val name: String) extends com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl with DravivoObjectMember[String]
    with com.dravivo.core.objectmanagement.member.DravivoHashString {
    override def convert(value: Any): String = converting(name, value, stringOf)
  }

  /** The ids referred to; the ids added and removed since the object was last stored. */
  private class ReferenceSetMember(protected val name: String) extends DravivoObjectReferenceSet with DravivoObjectMember[util.List[IDravivoIdentifier]] {
    /**
     * The ids as last loaded or stored: the baseline for getAddedIds and getRemovedIds.
     */
    private var stored: List[IDravivoIdentifier] = Nil

    override def getValue(context: IContext): util.List[IDravivoIdentifier] =
      // A member never given a value reads as a new empty list, which is not kept in the member.
      Option(super.getValue(context)).getOrElse(new util.ArrayList[IDravivoIdentifier]())

    /**
     * Never returns null: null becomes an empty list, and Java or Scala collections are mapped
     * through idOf with nulls dropped. A single object or id becomes a one-element list.
     */
    override def convert(value: Any): util.List[IDravivoIdentifier] = value match {
      case null => new util.ArrayList[IDravivoIdentifier]()
      case list: util.Collection[_] => new util.ArrayList[IDravivoIdentifier](list.asScala.map(idOf).filter(_ != null).asJavaCollection)
      case list: Iterable[_] => new util.ArrayList[IDravivoIdentifier](list.map(idOf).filter(_ != null).asJavaCollection)
      case single => new util.ArrayList[IDravivoIdentifier](util.List.of(idOf(single)))
    }

    override def setValueFromDeserialization(context: IContext, value: util.Collection[_ <: IDravivoIdentifier]): Unit = {
      setValue(context, value, false)
      // Takes the baseline from the original value, which setInitialValue sets for a rebuilt
      // object.
      stored = Option(getOriginalValue(context)).map(_.asScala.toList).getOrElse(Nil)
    }

    override def load(newValue: util.List[IDravivoIdentifier]): Unit = {
      super.load(newValue)
      stored = newValue.asScala.toList
    }

    override def markStored(): Unit = {
      super.markStored()
      // Taken after super.markStored, so the ids just stored become the new baseline.
      stored = getValue(null).asScala.toList
    }

    private def current: List[IDravivoIdentifier] = getValue(null).asScala.toList

    /**
     * Compares the longs, so two distinct identifier instances for the same object match.
     */
    private def sameId(a: IDravivoIdentifier)(b: IDravivoIdentifier): Boolean = a.toLong() == b.toLong()

    /**
     * With stored [1, 2] and current [2, 3], added is [3] and removed below is [1].
     */
    override def getAddedIds: util.Collection[IDravivoIdentifier] = current.filterNot(id => stored.exists(sameId(id))).asJava

    override def getRemovedIds: util.Collection[IDravivoIdentifier] = stored.filterNot(id => current.exists(sameId(id))).asJava
  }
}

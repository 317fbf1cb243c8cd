/*
 * Wraps platform objects and identifiers in EntityId and EntityInstance so that workflow code
 * never handles platform types directly. Each wrapper is a case class that is unwrapped by pattern
 * match. getValue and setValue translate identifiers in both directions, including inside lists,
 * so an id read from one object can be written to another.
 */
package com.dravivo.workflows.persistence

import com.dravivo.systemwideinterfaces
import com.dravivo.systemwideinterfaces.core
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

object EntityId {

  /**
   * Private, so fromDravivoIdentifier is the only way to build one; getDravivoIdentifier rejects any
   * other EntityId implementation with IllegalArgumentException.
   */
  private case class DravivoIdentifierEntityId(id: core.IDravivoIdentifier) extends EntityId

  def fromDravivoIdentifier(id: core.IDravivoIdentifier): EntityId = DravivoIdentifierEntityId(id)

  def getDravivoIdentifier(id: EntityId): core.IDravivoIdentifier = id match {
    case DravivoIdentifierEntityId(mxId) => mxId
    case _ => throw new IllegalArgumentException(s"Unexpected id type: ${id}")
  }
}

trait EntityId {}

trait EntityInstance {
  def id: EntityId

  def getValue[A](member: String): A

  def setValue(member: String, value: Any)
}

object EntityInstance {

  import scala.collection.JavaConverters._

  case class DravivoObjectEntityInstance(context: IContext, mxObj: IDravivoObject) extends EntityInstance {
    override val id: EntityId = EntityId.fromDravivoIdentifier(mxObj.getId)

    override def getValue[A](member: String): A = {
      // The value is read as AnyRef. An identifier becomes an EntityId, and a java.util.List
      // becomes an immutable Scala List with each identifier element wrapped; any other value
      // passes through unchanged.
      val value = mxObj.getValue[AnyRef](context, member) match {
        case id: core.IDravivoIdentifier => EntityId.fromDravivoIdentifier(id)
        case xs: java.util.List[_] => xs.asScala.map {
          case x: core.IDravivoIdentifier => EntityId.fromDravivoIdentifier(x);
          case y => y
        }.toList
        case x => x
      }
      // The cast to A is unchecked because A is erased, so a wrong type argument fails only where
      // the caller uses the result as that type.
      value.asInstanceOf[A]
    }

    /**
     * Mirrors getValue: an EntityId is unwrapped, and a Scala List is converted to a
     * java.util.List with its EntityId elements unwrapped. Any other collection type, such as a
     * Vector, reaches the platform object unchanged.
     */
    override def setValue(member: String, value: Any): Unit = value match {
      case entityId: EntityId => mxObj.setValue(context, member, EntityId.getDravivoIdentifier(entityId))
      case listValue: List[_] => mxObj.setValue(context, member, listValue.map {
        case entityId: EntityId => EntityId.getDravivoIdentifier(entityId);
        case y => y
      }.asJava)
      case _ => mxObj.setValue(context, member, value)
    }
  }

  def fromDravivoObject(context: IContext, mxObj: IDravivoObject): EntityInstance = DravivoObjectEntityInstance(context, mxObj)

  /**
   * Throws IllegalArgumentException for any EntityInstance not built by fromDravivoObject.
   */
  def getDravivoObject(entityInstance: EntityInstance): systemwideinterfaces.core.IDravivoObject = entityInstance match {
    case DravivoObjectEntityInstance(_, mxObj) => mxObj
    case _ => throw new IllegalArgumentException(s"Unexpected entity instance: ${entityInstance}")
  }
}

/*
 * Adapts runtime identifiers and objects to the workflow EntityId and EntityInstance types, with
 * converters in both directions that reject values not built by these converters. Reads turn
 * identifiers, whether single or inside a Java list, into EntityIds. Writes turn them back and
 * convert a Seq into a Java list. Each instance keeps the context it was made with and passes it
 * to every read and write.
 */
package com.dravivo.workflows.external.runtimeintegration

import java.util.Date
import java.{util => ju}

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.workflows.external.{EntityId, EntityInstance}

import scala.jdk.CollectionConverters._

object DravivoEntityId {
  /**
   * Private, so ids can only come from fromDravivoIdentifier; getDravivoIdentifier rejects any other
   * EntityId.
   */
  private case class DravivoIdentifierEntityId(id: IDravivoIdentifier) extends EntityId {
    /**
     * Prints the numeric id in decimal, so an id whose toLong is 42 prints as "42".
     */
    override def toString(): String = java.lang.Long.toString(id.toLong)
  }

  def fromDravivoIdentifier(id: IDravivoIdentifier): EntityId = {
    DravivoIdentifierEntityId(id)
  }

  def getDravivoIdentifier(id: EntityId): IDravivoIdentifier = {
    id match {
      case DravivoIdentifierEntityId(mxId) => mxId
      case _ => throw new java.lang.IllegalArgumentException(s"Unexpected id type: '$id'.")
    }
  }
}

object DravivoEntityInstance {

  case class DravivoObjectEntityInstance(context: IContext, mxObj: IDravivoObject) extends EntityInstance {

    /**
     * Computed once when the instance is built, not on each access.
     */
    override val id: EntityId = DravivoEntityId.fromDravivoIdentifier(mxObj.getId)
    override def entityType: String = mxObj.getType
    override def entityTypeIds: List[ju.UUID] =
      // The object's own model GUID comes first, followed by its super objects' GUIDs in the order
      // getSuperObjects returns them.
      mxObj.getMetaObject.getModelGUID :: (mxObj.getMetaObject.getSuperObjects.asScala map { _.getModelGUID }).toList
    override def getCreatedDate: Date = mxObj.getCreatedDate(context)

    override def getValue[A](member: String): A = {
      val value = mxObj.getValue[AnyRef](context, member) match {
        case id: IDravivoIdentifier => DravivoEntityId.fromDravivoIdentifier(id)
        case v: ju.List[_] =>
          // The result is a Scala List, not the original Java list; elements that are not
          // identifiers are kept unchanged.
          v.asScala.map {
            case id: IDravivoIdentifier => DravivoEntityId.fromDravivoIdentifier(id)
            case id => id
          }.toList
        case v => v
      }
      // The cast is unchecked because of erasure, so a wrong A only fails where the caller uses
      // the value.
      value.asInstanceOf[A]
    }

    override def setValue(member: String, value: Any): Unit = {
      value match {
        case id: EntityId => mxObj.setValue(context, member, DravivoEntityId.getDravivoIdentifier(id))
        // A Seq becomes a Java list; any EntityId in it that fromDravivoIdentifier did not make
        // throws IllegalArgumentException.
        case ids: Seq[_] => mxObj.setValue(context, member, ids.map {
            case id: EntityId => DravivoEntityId.getDravivoIdentifier(id)
            case other => other
          }.asJava
        )
        case obj => mxObj.setValue(context, member, obj)
      }
    }
  }

  def fromDravivoObject(context: IContext, mxObj: IDravivoObject): EntityInstance =
    DravivoObjectEntityInstance(context, mxObj)

  /**
   * Accepts only instances built by fromDravivoObject and throws for every other EntityInstance.
   */
  def getDravivoObject(entityInstance: EntityInstance): IDravivoObject = {
    entityInstance match {
      case DravivoObjectEntityInstance(_, obj) => obj
      case _ => throw new IllegalArgumentException(s"Unexpected entity instance: '$entityInstance'.")
    }
  }
}

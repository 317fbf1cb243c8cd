/*
 * Resolves meta objects and meta associations by name, and throws CoreRuntimeException when the
 * entity, or an association's parent, is not persistable. The object's helpers work on an
 * IMetaObject the caller already holds. DomainModelUtilImpl looks names up through a LegacyModel
 * built once from the model and core, and is exposed through the IDomainModelUtil trait.
 */
package com.dravivo.connectionbus

import com.dravivo.connectionbus.interfaces.core.meta.{IMetaAssociation, IMetaObject}
import com.dravivo.connectionbus.util.LegacyModel
import com.dravivo.core.CoreRuntimeException
import com.dravivo.core.internal.ICore
import com.dravivo.datastorage.model.Model

import scala.jdk.CollectionConverters._

object DomainModelUtil {
  def getMetaAssociationOnChild(entity: IMetaObject,
                                associationName: String): IMetaAssociation = {
    val association = entity.getMetaAssociationChild(associationName)
    // A missing child association is not an error and comes back as null; only a found association
    // whose parent is not persistable throws.
    if (association != null && !association.getParent.isPersistable) {
      throw new CoreRuntimeException(
        s"'$associationName' is not a persistable association"
      )
    }
    association
  }

  def getMetaAssociation(metaObject: IMetaObject,
                         associationName: String): IMetaAssociation = {
    // The parent side is tried first, and its result is returned unchecked. The child side is
    // consulted only when that lookup gives null, and only the child result must have a
    // persistable parent. When both sides give null, the method returns null.
    metaObject.getMetaAssociationParent(associationName) match {
      case association: IMetaAssociation => association
      case null =>
        metaObject.getMetaAssociationChild(associationName) match {
          case association: IMetaAssociation =>
            if (!association.getParent.isPersistable) {
              throw new CoreRuntimeException(
                s"'${association.getParent.getName}' is not a persistable entity"
              )
            }
            association
          case null => null
        }
    }
  }

  /**
   * Drops every child association whose parent is not persistable, so an entity with none left
   * gives an empty collection rather than null.
   */
  def getMetaAssociationsOnChild(
      entity: IMetaObject
  ): java.util.Collection[IMetaAssociation] = {
    (entity.getMetaAssociationsChild.asScala: Iterable[IMetaAssociation])
      .filter(_.getParent.isPersistable)
      .toSeq
      .asJavaCollection
  }
}

class DomainModelUtilImpl(model: Model, core: ICore)
    extends IDomainModelUtil {
  private val legacyModel = new LegacyModel(model, core)

  override def getPersistableMetaObject(metaObjectName: String): IMetaObject = {
    val metaObject = legacyModel.getMetaObject(metaObjectName)
    if (!metaObject.isPersistable) {
      throw new CoreRuntimeException(
        s"'$metaObjectName' is not a persistable entity"
      )
    }
    metaObject
  }

  override def getMetaAssociation(name: String): IMetaAssociation = {
    legacyModel.getMetaAssociation(name)
  }
}

trait IDomainModelUtil {
  def getPersistableMetaObject(metaObjectName: String): IMetaObject

  def getMetaAssociation(name: String): IMetaAssociation
}

package com.dravivo.basis.objectmanagement

import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.connectionbus.data.DataRow
import com.dravivo.core.CoreRuntimeException
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.jdk.CollectionConverters._

/**
 * Makes the runtime's objects: from a row the connection bus retrieved (the values of the members the row holds and
 * the context may read), and new ones with the entity's default values and the next values of its auto numbers.
 */
class SchemeManagerImpl(scheme: Scheme, store: ProjectModelStore, connectionBus: ConnectionBus, logManager: ILogManager) extends SchemeManager {

  private lazy val logger: ILogNode = logManager.getLogNode("Core")

  override def getInstance(context: IContext, row: DataRow): IDravivoObject = {
    val id = row.getPrimaryKeyValue[AnyRef] match {
      case identifier: IDravivoIdentifier => identifier
      case other => throw new CoreRuntimeException(s"The row of '${row.entityName}' holds no object id ($other).")
    }
    // the row names its table ("module$entity"); the id names the object's own entity
    val metaObject = scheme.getMetaObjectOf(id).getOrElse(
      throw new CoreRuntimeException(s"The object ${id.toLong()} (of '${row.entityName}') belongs to no entity of the domain model."))
    val instance = new DravivoObject(metaObject, id)
    instance.getMembers(context).keySet().asScala.foreach { name =>
      if (row.hasColumn(name)) {
        val index = row.getColumnIndex(name)
        if (index >= 0 && (context.isSudo() || row.hasReadAccess(index)))
          instance.loadValue(name, row.getValue[AnyRef](context, index))
      }
    }
    // the object is stored: its values are the stored ones
    instance.markStored()
    instance
  }

  override def createInstance(context: IContext, objectType: String, id: IDravivoIdentifier): IDravivoObject = {
    val metaObject = scheme.getMetaObject(objectType)
    // the upper 16 bits of an object id are its entity's id
    scheme.getEntityId(metaObject).filter(_ != (id.toLong() >> 48).toShort).foreach { entityId =>
      throw new CoreRuntimeException(s"The id ${id.toLong()} is no id of an object of '$objectType' (entity id $entityId).")
    }
    val instance = new DravivoObject(metaObject, id)
    metaObject.getMetaPrimitives().asScala.foreach { primitive =>
      val name = primitive.getName()
      primitive.getType() match {
        case PrimitiveType.AutoNumber =>
          // auto numbers are declared on an entity (or a generalization): the value comes from its sequence
          instance.setValue(context, name, nextAutoNumber(context, primitive.getParent().getName(), name))
        case PrimitiveType.Binary =>
        case _ =>
          Option(primitive.getDefaultValue()).filter(_.nonEmpty).foreach(default => instance.setValue(context, name, defaultValue(primitive.getType(), default)))
      }
    }
    instance
  }

  override def getInstance(context: IContext, objectType: String): IDravivoObject =
    new DravivoObject(scheme.getMetaObject(objectType), null)

  /** A default value given as text, in the member's type. */
  private def defaultValue(primitiveType: PrimitiveType, text: String): Any = primitiveType match {
    case PrimitiveType.DateTime => new java.util.Date(text.trim.toLong)
    case _ => text
  }

  private def nextAutoNumber(context: IContext, entityName: String, attributeName: String): java.lang.Long = {
    val request = connectionBus.createAutoNumberNextValueGetRequest(entityName, attributeName)
    val value = connectionBus.doRequest(context, request).flatMap(_.getRows().asScala.headOption).map(_.getValue[AnyRef](context, 0))
    value match {
      case Some(n: Number) => java.lang.Long.valueOf(n.longValue())
      case other =>
        logger.warn(s"No next value for the auto number $entityName.$attributeName ($other).")
        null
    }
  }
}

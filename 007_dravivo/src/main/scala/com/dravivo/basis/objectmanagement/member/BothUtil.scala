/*
 * Finds the in-memory instances of an object by its identifier. If the context holds an
 * IDravivoObject for that id, only that object is returned. Otherwise the result is every matching
 * object stored in the variables of Microflow entries on the context's action stack.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.basis.action.Context
import com.dravivo.basis.value.ObjectValue
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

object BothUtil {
  def getBothObjectInstances(context: Context, mxObjectId: IDravivoIdentifier): Seq[IDravivoObject] = {
    context.getHeldObject(mxObjectId) match {
      case Some(obj: IDravivoObject) => List(obj)
      case _ =>
        fetchFromMicroflowScopes(context, mxObjectId).toSeq
    }
  }

  /**
   * Keeps the iteration order of the action stack and does not remove duplicates, so an object
   * held in several variables appears once per variable. The buffer is empty when no variable
   * holds an ObjectValue with an equal id.
   */
  private def fetchFromMicroflowScopes(context: IContext, mxObjectId: IDravivoIdentifier): mutable.Buffer[IDravivoObject] = {
    val microflows = context.getActionStack.asScala
      .filter(_.isInstanceOf[Microflow])
      .map(_.asInstanceOf[Microflow])
    val foundObjects = microflows.map { microflow =>
      val objs = microflow.getScope.getVariables.values.map {
        case objValue: ObjectValue =>
          val obj = objValue.value
          if (obj.getId == mxObjectId) {
            List(obj)
          } else {
            Nil
          }
        case _ => Nil
      }
      objs.flatten
    }

    foundObjects.flatten.toBuffer
  }
}

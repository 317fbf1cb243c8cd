package com.dravivo.webui.schemas

import com.dravivo.basis.component.InternalCore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.webui.model.forms.ModelListQuery

import scala.jdk.CollectionConverters._

/** The objects a widget shows for one object: the object itself and the objects its used associations point at. */
object FullObjectSchema {

  def getAssociatedObjects(query: ModelListQuery, core: InternalCore, context: IContext, obj: IDravivoObject): Seq[IDravivoObject] = {
    val members = obj.getMembers(context)
    val ids = query.getUsedAssociations.asScala.toSeq.filter(members.containsKey).flatMap { association =>
      obj.getValue[Any](context, association) match {
        case id: IDravivoIdentifier => Seq(id)
        case ids: java.util.Collection[_] => ids.asScala.collect { case id: IDravivoIdentifier => id }
        case _ => Nil
      }
    }
    obj +: core.retrieveIdList(context, ids.distinct.asJava).asScala.toSeq
  }
}

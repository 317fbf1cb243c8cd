package com.dravivo.integration.exporter

import com.dravivo.basis.value.DravivoValue
import com.dravivo.core.internal.ICore
import com.dravivo.integration.model.mappings.ModelObjectMappingElement
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._

/**
 * Gives the objects a child element of an export mapping finds by association from an object of
 * its parent element (the child element names the association; it is followed in either direction).
 */
trait AssociationRetriever {
  def apply(objectMapping: ModelObjectMappingElement)(parentObject: IDravivoObject): List[IDravivoObject]
}

object AssociationRetriever {

  private final class ByPath(core: ICore, context: IContext) extends AssociationRetriever {
    override def apply(objectMapping: ModelObjectMappingElement)(parentObject: IDravivoObject): List[IDravivoObject] =
      Option(objectMapping.getAssociation).filter(_.nonEmpty) match {
        case Some(association) => core.retrieveByPath(context, parentObject, association).asScala.toList
        case None => Nil
      }
  }

  /** A retriever before any object was resolved: it finds nothing. */
  val empty: AssociationRetriever = new AssociationRetriever {
    override def apply(objectMapping: ModelObjectMappingElement)(parentObject: IDravivoObject): List[IDravivoObject] = Nil
  }

  /** The retriever for the children of the element whose objects were just resolved (each is retrieved when asked). */
  def apply(core: ICore, context: IContext, objectMapping: ModelObjectMappingElement, resolved: Option[DravivoValue]): AssociationRetriever =
    new ByPath(core, context)
}

/**
 * The element an object is exported with: for an inheritance or choice element the child element of
 * the object's most specific entity; any other element is its own.
 */
class BestMappingFinder(core: ICore) {
  import com.dravivo.integration.model.mappings.ModelElementType

  def find(mapping: Option[ModelObjectMappingElement], dravivoObject: Option[IDravivoObject]): Option[ModelObjectMappingElement] =
    mapping.flatMap { m =>
      m.getElementType match {
        case ModelElementType.INHERITANCE | ModelElementType.CHOICE =>
          val candidates = m.getChildren.asScala.toList.collect { case o: ModelObjectMappingElement => o }
          dravivoObject match {
            case Some(o) =>
              val fitting = candidates.filter(c => c.getEntity.nonEmpty && core.isSubClassOf(c.getEntity, o.getType))
              fitting.find(c => fitting.forall(other => core.isSubClassOf(other.getEntity, c.getEntity)))
            case None => candidates.headOption
          }
        case _ => Some(m)
      }
    }
}

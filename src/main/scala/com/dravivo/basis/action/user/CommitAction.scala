package com.dravivo.basis.action.user

import java.util

import com.dravivo.basis.action.Context
import com.dravivo.basis.objectmanagement.meta.datavalidation.{DataValidation, UniqueValidation}
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, UserAction, UserException}

import scala.jdk.CollectionConverters._

/**
 * Commits the objects: checks the validation rules of their entities, then stores their new and changed values;
 * returns them. An object that breaks a rule is refused with data validation feedback on the context (the failed
 * members with their messages) and a UserException, and none of the objects is stored.
 */
class CommitAction(context: IContext, objects: util.List[IDravivoObject]) extends UserAction[util.List[IDravivoObject]](context) {
  setEventObjects(objects)

  private def component = getContext().asInstanceOf[Context].getSession().getComponent

  override def execute(): util.List[IDravivoObject] = {
    try {
      val metaObjects = objects.asScala.map(o => o -> component.core.getMetaObject(o.getType()))
      metaObjects.foreach { case (o, metaObject) => checkRules(metaObject, o) }
      // a unique rule checks the objects of the entity that declares it and of its specializations together
      metaObjects.flatMap(_._2.getDataValidations().asScala).collect { case rule: UniqueValidation => rule.getMetaPrimitive().getParent() }
        .distinctBy(_.getName()).foreach(entity => new UniquenessChecker(getContext(), component)
          .check(metaObjects.collect { case (o, metaObject) if metaObject.isSubClassOf(entity.getName()) => o }.toList, entity))
    } catch {
      case e: UserException if e.getDataValidationFeedback() != null =>
        addDataValidationFeedback(e.getDataValidationFeedback())
        throw e
    }
    component.core.commitWithoutEvents(getContext(), objects)
  }

  /** Refuses the object when a value breaks a rule of the entity (uniqueness aside). */
  private def checkRules(metaObject: IMetaObject, dravivoObject: IDravivoObject): Unit = {
    val sudo = getContext().createSudoClone()
    val info = new DataValidationInfo(dravivoObject.getId().toLong())
    metaObject.getDataValidations().asScala.foreach {
      case rule: DataValidation =>
        val member = rule.getMetaPrimitive().getName()
        if (!rule.isValid(sudo, dravivoObject, dravivoObject.getValue[AnyRef](sudo, member)))
          info.addErrorField(member, component.core.getInternationalizedString(getContext(), rule.i18nMessageKey), util.List.of(rule))
      case _ =>
    }
    if (!info.errorFields.isEmpty) throw new UserException(info)
  }
}

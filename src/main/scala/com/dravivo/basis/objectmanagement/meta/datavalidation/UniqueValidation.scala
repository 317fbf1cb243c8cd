package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive
import com.dravivo.basis.value.DravivoValue
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

/**
 * No two objects of the entity (and its generalizations and specializations) have the same value. A single value
 * always passes; the commit checks the rule over the objects with basis.action.user.UniquenessChecker.
 */
class UniqueValidation(metaPrimitive: MetaPrimitive, i18nMessageKey: String) extends DataValidation(metaPrimitive, i18nMessageKey) {
  override def getValidationType(): ValidationType = ValidationType.UNIQUE

  override protected def isValidValue(context: IContext, dravivoObject: IDravivoObject, value: DravivoValue): Boolean = true
}

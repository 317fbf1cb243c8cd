package com.dravivo.basis.action.user

import com.dravivo.basis.action.Context
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, UserAction}

/** Creates a new object of the entity (with its default values); it is the event object of the after events. */
class CreateAction(context: IContext, objectType: String) extends UserAction[IDravivoObject](context) {

  override def execute(): IDravivoObject = {
    val created = getContext().asInstanceOf[Context].getSession().getComponent.core.instantiate(getContext(), objectType)
    setEventObjects(java.util.Collections.singletonList(created))
    created
  }
}

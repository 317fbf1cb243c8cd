package com.dravivo.basis.action.user

import java.util

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, UserAction}

/** Sets new values of members of the object (member name -> value); returns the object. */
class ChangeAction(context: IContext, changedObject: IDravivoObject, changes: util.Map[String, AnyRef])
  extends UserAction[IDravivoObject](context) {
  setEventObjects(util.Collections.singletonList(changedObject))

  override def execute(): IDravivoObject = {
    changes.forEach((member, value) => changedObject.setValue(getContext(), member, value))
    changedObject
  }
}

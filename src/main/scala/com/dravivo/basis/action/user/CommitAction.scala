package com.dravivo.basis.action.user

import java.util

import com.dravivo.basis.action.Context
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, UserAction}

/** Commits the objects (stores their new and changed values); returns them. */
class CommitAction(context: IContext, objects: util.List[IDravivoObject]) extends UserAction[util.List[IDravivoObject]](context) {
  setEventObjects(objects)

  override def execute(): util.List[IDravivoObject] =
    getContext().asInstanceOf[Context].getSession().getComponent.core.commit(getContext(), objects)
}

/*
 * Passes the object list, fixed as event objects when the action is built, to the core's delete in
 * the action's own context, and boxes the Boolean the core answers.
 */
package com.dravivo.basis.action.user

import java.util

import com.dravivo.basis.action.Context
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, UserAction}

/** Deletes the objects; returns whether all were deleted. */
class DeleteAction(context: IContext, objects: util.List[IDravivoObject]) extends UserAction[java.lang.Boolean](context) {
  setEventObjects(objects)

  override def execute(): java.lang.Boolean =
    java.lang.Boolean.valueOf(getContext().asInstanceOf[Context].getSession().getComponent.core.delete(getContext(), objects))
}

package com.dravivo.basis.action.user

import com.dravivo.core.actionmanagement.ActionListener

/** Holds the object events registered to run before and after every CreateAction. */
class UserCreateListener extends ActionListener[CreateAction](classOf[CreateAction]) {
  override def check(action: CreateAction): Boolean = true
}

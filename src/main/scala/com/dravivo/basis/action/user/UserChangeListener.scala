package com.dravivo.basis.action.user

import com.dravivo.core.actionmanagement.ActionListener

/** Holds the object events registered to run before and after every ChangeAction. */
class UserChangeListener extends ActionListener[ChangeAction](classOf[ChangeAction]) {
  override def check(action: ChangeAction): Boolean = true
}

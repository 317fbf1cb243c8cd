package com.dravivo.basis.action.user

import com.dravivo.core.actionmanagement.ActionListener

/** Holds the object events registered to run before and after every DeleteAction. */
class UserDeleteListener extends ActionListener[DeleteAction](classOf[DeleteAction]) {
  override def check(action: DeleteAction): Boolean = true
}

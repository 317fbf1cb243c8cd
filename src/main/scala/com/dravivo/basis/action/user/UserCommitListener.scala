package com.dravivo.basis.action.user

import com.dravivo.core.actionmanagement.ActionListener

/** Holds the object events registered to run before and after every CommitAction. */
class UserCommitListener extends ActionListener[CommitAction](classOf[CommitAction]) {
  override def check(action: CommitAction): Boolean = true
}

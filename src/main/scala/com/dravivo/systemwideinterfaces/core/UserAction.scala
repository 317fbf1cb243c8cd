package com.dravivo.systemwideinterfaces.core

import com.dravivo.core.actionmanagement.CoreAction

/**
 * An action that users (modules, microflows) can register and call by name; it runs in the
 * context of the session that calls it.
 */
abstract class UserAction[R](context: IContext) extends CoreAction[R](context)

package com.dravivo.core.actionmanagement

import com.dravivo.core.actionmanagement.internal.{ActionHandler, InternalCoreAction}
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * An action running in the given context. Its state, meta info and event objects are kept by the
 * handler that the action handler factory of the context's runtime creates for it.
 */
abstract class CoreAction[R](context: IContext)
  extends InternalCoreAction[R](ActionHandler.createCoreHandler(context))

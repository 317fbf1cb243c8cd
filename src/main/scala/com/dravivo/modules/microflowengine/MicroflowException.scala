package com.dravivo.modules.microflowengine

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * A failure of a microflow, raised in the context the microflow runs in. Passed on unwrapped where
 * other exceptions are wrapped (util.classloading.Runner).
 */
class MicroflowException(context: IContext, message: String) extends DravivoRuntimeException(message)

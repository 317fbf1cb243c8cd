package com.dravivo.systemwideinterfaces.core

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

/** A request or a login whose credentials do not authenticate it. */
class AuthenticationRuntimeException(message: String) extends DravivoRuntimeException(message)

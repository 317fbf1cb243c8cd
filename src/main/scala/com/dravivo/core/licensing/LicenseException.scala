package com.dravivo.core.licensing

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

/** Thrown when the licence forbids what was asked, or when a licence key is refused. */
class LicenseException(message: String) extends DravivoRuntimeException(message, null)

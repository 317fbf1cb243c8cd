package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

/** Date and time member. Implemented by the runtime's object management. */
abstract class DravivoDateTime extends IDravivoObjectMember[java.util.Date]

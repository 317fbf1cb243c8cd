package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

/** Auto-number member: the database assigns its value on create. */
abstract class DravivoAutoNumber extends IDravivoObjectMember[java.lang.Long]

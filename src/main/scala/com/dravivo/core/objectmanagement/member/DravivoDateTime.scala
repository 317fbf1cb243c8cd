package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

/** Date and time member. Implemented by the runtime's object management. */
abstract class DravivoDateTime extends IDravivoObjectMember[java.util.Date] {
  /** Whether the value is shown in the user's time zone (else in UTC); the model's date-times all are. */
  def shouldLocalize: Boolean = true
}

package com.dravivo.basis.component

import com.dravivo.basis.objectmanagement.SchemeManager

/** A component of the runtime and the managers it holds. Implemented by the runtime. */
trait LocalComponent {
  def schemeManager: SchemeManager
}

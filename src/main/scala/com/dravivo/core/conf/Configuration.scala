package com.dravivo.core.conf

import java.io.File

/** Runtime settings of the core, implemented by the runtime. */
trait Configuration {
  /** Id of this runtime instance (XAS instance). */
  def getXASId: String

  /** Installation folder of the runtime (holds lib/ and the other runtime files). */
  def getRuntimePath: File
}

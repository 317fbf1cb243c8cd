package com.dravivo.core.objectmanagement.member

import java.io.InputStream

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObjectMember}

/** Binary member: its value is the content stream. Implemented by the runtime's object management. */
abstract class DravivoBinary extends IDravivoObjectMember[InputStream] {
  /** Length of the content in bytes, or null when unknown. */
  def getLength(context: IContext): java.lang.Long
}

package com.dravivo.integration.util

import com.dravivo.basis.value.{BinaryValue, PrimitiveValue}
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

object DravivoObjectUtil {

  implicit class RichDravivoObject(val dravivoObject: IDravivoObject) extends AnyVal {

    /** The value of the attribute as a primitive value; None when it is empty. */
    def getContent(core: ICore, context: IContext, attributeName: String): Option[PrimitiveValue] =
      PrimitiveValue(dravivoObject.getValue[AnyRef](context, attributeName))

    /** The contents of the file document as a binary value (the stream is the caller's to close); None when it has none. */
    def getFileDocumentContent(core: ICore, context: IContext): Option[BinaryValue] =
      Option(core.getFileDocumentContent(context, dravivoObject)).map(BinaryValue(_))
  }
}

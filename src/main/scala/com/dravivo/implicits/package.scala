package com.dravivo

import com.dravivo.basis.value.DravivoValue
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

/**
 * Extensions on the runtime's interfaces for Scala callers.
 */
package object implicits {

  implicit class RichDravivoObject(val obj: IDravivoObject) extends AnyVal {

    /**
     * The value of the member, typed; None when the value is null (an empty attribute or an unset
     * reference).
     */
    def getTyped[T](context: IContext, memberName: String): Option[T] =
      Option(obj.getValue[T](context, memberName))

    /** The value of the member (EmptyValue when it is null). */
    def get(memberName: String, context: IContext): DravivoValue = DravivoValue(obj.getValue[AnyRef](context, memberName))
  }
}

package com.dravivo.webui.requesthandling

import com.dravivo.systemwideinterfaces.connectionbus.data.ConcurrentModificationRuntimeException
import com.dravivo.util.Exceptions

object ConcurrentModificationUtil {

  /*
   * @param handler: a method that takes one string argument and returns void
   */
  def handleConcurrentModificationException(e: Exception, handler: String => Unit): Boolean = {

    val ccmre = Exceptions.findException(e, classOf[ConcurrentModificationRuntimeException]);

    // Returns true only when a ConcurrentModificationRuntimeException was found and the handler
    // got the message; on false the caller must still deal with e.
    if (ccmre == null) {
      false;
    } else {
      handler("Someone else is already modifying the same data. Please try again later.");
      true;
    }

  }
}

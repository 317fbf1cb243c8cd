package com.dravivo.m2ee.appcontainer.server

import java.security.AccessControlException

object Util {
  /**
   * The message to log for e: when e or one of its causes is a denied permission, the message names the
   * permission, so a refusal by the security policy can be told from a fault of the runtime.
   */
  def processAccessControlException(message: String, e: Throwable): String =
    Iterator.iterate(e)(_.getCause).takeWhile(_ != null).take(50).collectFirst {
      case ace: AccessControlException => ace
    } match {
      case Some(ace) => s"$message Access denied: ${Option(ace.getPermission).getOrElse(ace.getMessage)}"
      case None => message
    }
}

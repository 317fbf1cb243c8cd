/*
 * Turns a published REST operation's path, as seen by a handler, into an anchored regex string
 * with one capture group per parameter.
 */
package com.dravivo.integration.service.rest

import com.dravivo.integration.model.HandlerName
import com.dravivo.integration.model.rest.ModelPublishedRestServiceOperation

import scala.jdk.CollectionConverters._

object OperationExtensions {

  val ParameterRegex = "([^/]+)"

  final implicit class RichModelPublishedRestServiceOperation(val operation: ModelPublishedRestServiceOperation)
      extends AnyVal {

    /**
      * This regex string matches the operation's path and captures
      * each of its parameters
      */
    def pathRegexString(handlerName: HandlerName): String = {
      val parameters = operation.getParameters.asScala
      val path       = handlerName.remainingPath(operation)
      // Each "{name}" placeholder becomes a group matching one non-empty segment without slashes,
      // so "orders/{id}" becomes "orders/([^/]+)".
      val pattern = parameters.foldLeft(path) { (p, parameter) =>
        p.replace(s"{${parameter.getName}}", ParameterRegex)
      }

      // "$$" yields a literal "$": the result is, for example, "^orders/([^/]+)/?$".
      s"^$pattern/?$$"
    }
  }
}

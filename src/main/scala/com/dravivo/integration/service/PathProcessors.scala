package com.dravivo.integration.service

import com.dravivo.basis.action.Context
import com.dravivo.integration.service.rest.RequestType
import com.dravivo.logging.ILogNode

import scala.util.matching.Regex

/**
 * Answers the requests whose path (below the handler) matches one of its patterns: the first
 * pattern that matches the whole path gives the processor that answers.
 */
trait PathProcessors {

  /** Answers a request; the function is called with each context made for the request. */
  type Processor = (RequestType, Context => Unit) => Option[ResponseType]

  def logger: ILogNode

  def processors: Vector[(Regex, Processor)]

  def process(path: String)(requestType: Regex.Match => RequestType)(onContextCreated: Context => Unit): Option[ResponseType] =
    processors.iterator
      .flatMap { case (regex, processor) => regex.findFirstMatchIn(path).map(_ -> processor) }
      .nextOption()
      .flatMap { case (pathMatch, processor) =>
        if (logger.isTraceEnabled) logger.trace(s"Request path '$path' matches '${pathMatch.source}'")
        processor(requestType(pathMatch), onContextCreated)
      }

  /** A processor that needs no context. */
  def ignoreContext(f: RequestType => Option[ResponseType]): Processor = (request, _) => f(request)
}

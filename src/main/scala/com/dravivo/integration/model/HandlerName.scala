package com.dravivo.integration.model

import com.dravivo.integration.model.rest.{ModelPublishedRestService, ModelPublishedRestServiceOperation, ModelPublishedRestServiceResource}

/**
 * The path a request handler of published services is added under (e.g. "rest/"). A service's path
 * is read below it; a path that names the handler itself ("rest/shop/v1" or "/rest/shop/v1") means
 * the same as the path without it.
 */
final case class HandlerName(name: String) {

  private val prefix = name.stripPrefix("/").stripSuffix("/") + "/"

  private def relative(path: String): String = Option(path).getOrElse("").stripPrefix("/").stripPrefix(prefix).stripSuffix("/")

  /** Whether the service is served by this handler: its path is relative or starts with the handler's. */
  def serves(service: ModelPublishedRestService): Boolean = {
    val path = Option(service.getPath).getOrElse("")
    !path.startsWith("/") || path.stripPrefix("/").startsWith(prefix)
  }

  /** The service's path below the handler (e.g. "shop/v1"). */
  def remainingPath(service: ModelPublishedRestService): String = relative(service.getPath)

  /** The operation's full path below the handler: the service's path, then the operation's (e.g. "shop/v1/customers/{id}"). */
  def remainingPath(operation: ModelPublishedRestServiceOperation): String = {
    val service = operation.getContainer.getContainer.asInstanceOf[ModelPublishedRestService]
    val operationPath = operation.getPath.stripPrefix("/").stripSuffix("/")
    if (operationPath.isEmpty) remainingPath(service) else remainingPath(service) + "/" + operationPath
  }

  override def toString: String = prefix
}

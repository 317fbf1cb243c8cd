package com.dravivo.integration.service.rest

import com.dravivo.integration.model.HandlerName
import com.dravivo.integration.model.rest.{ModelPublishedRestServiceOperation, ModelPublishedRestServiceResource}
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.integration.service.rest.OperationExtensions._
import com.dravivo.integration.util.IteratorUtil._

import scala.jdk.CollectionConverters._
import scala.util.matching.Regex

object ResourceExtensions {
  final implicit class RichModelPublishedRestServiceResource(val resource: ModelPublishedRestServiceResource) extends AnyVal {

    /**
     * Groups the operations in this resource by path, returning an ordered sequence of entries in the form of:
     *
     * (pathRegex, operationsByMethod)
     *
     * @param handlerName the name of the handler
     * @return the sequence of operations by path regex
     */
    def operationsByPath(handlerName: HandlerName): Seq[(Regex, Map[ModelHttpMethod, ModelPublishedRestServiceOperation])] =
      // The index is kept because groupBy loses the original order. It is used below to order each
      // path group by where that path first appears.
      resource.getOperations.asScala.view.zipWithIndex
        .groupBy { case (operation, _) =>
          operation.pathRegexString(handlerName)
        }
        .toVector
        .sortBy { case (_, values) =>
          // Within a group the indices rise, so head carries the path's first position. Paths
          // first seen at 0 and 2 sort before one first seen at 1.
          values.head._2
        }
        .map { case (regexString, values) =>
          (regexString.r, values.toBreakoutMap { case (operation, _) =>
            operation.getHttpMethod -> operation
          })
        }
  }
}

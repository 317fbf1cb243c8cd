/*
 * Runs a microflow that returns a list of objects, optionally passing it an unauthorized HTTP
 * response converted to an object.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.component.InternalCore
import com.dravivo.core.{MicroflowCall => MicroflowCallBuilder}
import com.dravivo.http.{HttpResponseImpl, UnauthorizedHttpResponse}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import java.util
import scala.jdk.CollectionConverters._

class HeaderMicroflowDefinition(microflow: MicroflowCallBuilder, argumentName: Option[String], core: InternalCore) {

  def execute(context: IContext, httpResponse: Option[UnauthorizedHttpResponse]): Vector[IDravivoObject] = {
    val microflowResult = (
      httpResponse,
      argumentName) match {
        // The response is bound only when both it and a parameter name are present; otherwise the
        // microflow runs unchanged.
        case (Some(response), Some(attributeName)) => {
          val mxResponse = HttpResponseImpl.asDravivoObject(core, context, response.value, response.value.consumeAsString())
          microflow.withParam(attributeName, mxResponse)
        }

        case _ => microflow
      }
    // A null result becomes an empty Vector.
    Option(microflowResult.execute[util.ArrayList[IDravivoObject]](context))
      .map(_.asScala.toVector)
      .getOrElse(Vector.empty)
  }
}

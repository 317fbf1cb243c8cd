package com.dravivo.integration.service.rest

import com.dravivo.core.conf.Configuration
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.model.rest.{ModelPublishedRestService, ModelPublishedRestServiceResource}

import scala.jdk.CollectionConverters._

/**
 * The CORS headers of a resource of a service that lets browsers of other origins call it: the
 * origin of the request when the service allows it, the resource's methods, the headers the
 * preflight asks for and how long the answer may be kept.
 */
final class CorsHeaders(allowedOrigins: Set[String], methods: Seq[String], maxAge: Int) {

  def apply(restRequest: RequestType): HttpHeaders = {
    val request = restRequest.request
    Option(request.getHeader("Origin")).filter(origin => allowedOrigins.isEmpty || allowedOrigins.contains(origin)) match {
      case None => HttpHeaders()
      case Some(origin) =>
        val allowOrigin = if (allowedOrigins.isEmpty) "*" else origin
        HttpHeaders(
          Seq("Access-Control-Allow-Origin" -> allowOrigin, "Access-Control-Allow-Methods" -> methods.mkString(", ")) ++
            Option(request.getHeader("Access-Control-Request-Headers")).map("Access-Control-Allow-Headers" -> _) ++
            (if (maxAge > 0) Seq("Access-Control-Max-Age" -> maxAge.toString) else Nil) ++
            (if (allowedOrigins.nonEmpty) Seq("Vary" -> "Origin") else Nil))
    }
  }
}

object CorsHeaders {
  /** None when the service does not enable CORS. */
  def apply(service: ModelPublishedRestService, resource: ModelPublishedRestServiceResource, configuration: Configuration): Option[CorsHeaders] =
    if (!service.getCorsEnabled) None
    else {
      val origins = Option(service.getAllowedOrigins).toSeq.flatMap(_.split(',')).map(_.trim).filter(o => o.nonEmpty && o != "*").toSet
      val methods = (resource.getOperations.asScala.map(_.getHttpMethod.stringValue) :+ "OPTIONS").distinct.toSeq
      Some(new CorsHeaders(origins, methods, service.getCorsMaxAge))
    }
}

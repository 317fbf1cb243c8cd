package com.dravivo.integration.model.services

/** An HTTP method of a model element (a published REST operation, a REST call). */
sealed abstract class ModelHttpMethod(val name: String) {
  /** The method as HTTP writes it ("GET", ...). */
  def stringValue: String = name
}

object ModelHttpMethod {
  case object GET extends ModelHttpMethod("GET")
  case object POST extends ModelHttpMethod("POST")
  case object PUT extends ModelHttpMethod("PUT")
  case object PATCH extends ModelHttpMethod("PATCH")
  case object DELETE extends ModelHttpMethod("DELETE")
  case object HEAD extends ModelHttpMethod("HEAD")
  case object OPTIONS extends ModelHttpMethod("OPTIONS")

  val values: Seq[ModelHttpMethod] = Seq(GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS)

  def valueOf(name: String): ModelHttpMethod =
    values.find(_.name == name).getOrElse(throw new IllegalArgumentException(s"Unknown HTTP method '$name'."))
}

package com.dravivo.integration.model.webservices

/** The SOAP version of an imported web service, stored by its name ("SOAP11", "SOAP12"). */
sealed abstract class ModelSoapVersion(val name: String) {
  override def toString: String = name
}

object ModelSoapVersion {
  case object SOAP11 extends ModelSoapVersion("SOAP11")
  case object SOAP12 extends ModelSoapVersion("SOAP12")

  def valueOf(name: String): ModelSoapVersion = name match {
    case "SOAP11" => SOAP11
    case "SOAP12" => SOAP12
    case other => throw new IllegalArgumentException(s"Unknown SOAP version '$other'")
  }
}

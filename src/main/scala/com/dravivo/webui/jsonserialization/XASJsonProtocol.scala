package com.dravivo.webui.jsonserialization

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import spray.json._

/** The JSON formats of the client protocol: spray-json's, and object ids as the text of their long. */
object XASJsonProtocol extends DefaultJsonProtocol {

  /** Ids go out as text; the client sends ids back as text, which the core turns into identifiers. */
  implicit object dravivoIdentifierFormat extends JsonFormat[IDravivoIdentifier] {
    override def write(id: IDravivoIdentifier): JsValue = JsString(id.toLong().toString)

    override def read(json: JsValue): IDravivoIdentifier =
      deserializationError(s"Object ids are read through the core (core.createDravivoIdentifier), not from $json.")
  }
}

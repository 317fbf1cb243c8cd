package com.dravivo.webui.jsonserialization

import spray.json.{JsObject, JsValue}

/** Collects the parts of the answer to a client request; each part's fields are added to the one JSON object sent. */
class ResultSerializer {

  private var fields = Map.empty[String, JsValue]

  def generateJsResult(part: JsObject): Unit = synchronized { fields = fields ++ part.fields }

  def result: JsObject = synchronized(JsObject(fields))
}

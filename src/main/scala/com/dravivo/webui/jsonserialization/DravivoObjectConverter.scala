package com.dravivo.webui.jsonserialization

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import spray.json._

import java.math.MathContext
import scala.jdk.CollectionConverters._

/**
 * An object as the client gets it: {"guid": "<id>", "objectType": "Module.Entity", "attributes": {"Name": {"value": ...}}}.
 * Virtual members and members without a value are sent with the value null.
 */
object DravivoObjectConverter {

  def convert(mathContext: MathContext, context: IContext, obj: IDravivoObject): JsObject = JsObject(
    "guid" -> JsString(obj.getId().toLong().toString),
    "objectType" -> JsString(obj.getType()),
    "attributes" -> JsObject(obj.getMembers(context).asScala.toSeq.map { case (name, member) =>
      name -> JsObject("value" -> ValueConverter.convertFeedbackValue(mathContext, context, member.getValue(context)))
    }.toMap)
  )
}

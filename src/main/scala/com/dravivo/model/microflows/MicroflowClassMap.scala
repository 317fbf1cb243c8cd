package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{ClassInfo, ModelReader}
import org.json.JSONObject

/**
 * How the microflow model types are read from the model data file. A microflow:
 * {{{
 * { "$type": "Microflows$Microflow", "name": "Double", "returnType": "Integer", "applyEntityAccess": false,
 *   "allowedRoles": ["Shop.User"], "parameters": [ { "name": "Value", "type": "Integer" } ],
 *   "objects": [
 *     { "$type": "Microflows$StartEvent" },
 *     { "$type": "Microflows$MicroflowCallAction", "id": "...", "microflow": "Shop.Add",
 *       "parameterMappings": [ { "parameter": "A", "argument": "$Value" } ], "outputVariableName": "Sum",
 *       "queue": "", "errorHandlingType": "ROLLBACK" },
 *     { "$type": "Microflows$EndEvent", "returnValue": "$Sum" } ] }
 * }}}
 * The objects run in the order given. The string templates and ranges of other model classes are read by their
 * model properties.
 */
object MicroflowClassMap {

  val Microflow = "Microflows$Microflow"
  val MicroflowParameter = "Microflows$MicroflowParameter"
  val StartEvent = "Microflows$StartEvent"
  val EndEvent = "Microflows$EndEvent"
  val MicroflowCallAction = "Microflows$MicroflowCallAction"
  val MicroflowCallParameterMapping = "Microflows$MicroflowCallParameterMapping"
  val StringTemplate = "Microflows$StringTemplate"
  val TemplateArgument = "Microflows$TemplateArgument"
  val Range = "Microflows$Range"

  private def id(r: ModelReader, json: JSONObject): UUID = Option(r.text(json, "id")).map(UUID.fromString).orNull

  val classes: Map[String, ClassInfo] = Map(
    Microflow -> ClassInfo(classOf[ModelMicroflow], (json, r) =>
      new ModelMicroflow(
        json.getString("name"),
        r.readAll[ModelMicroflowParameter](json, "parameters", MicroflowParameter),
        r.readAll[ModelMicroflowObject](json, "objects", StartEvent),
        json.optString("returnType", "Void"),
        json.optBoolean("applyEntityAccess", false),
        r.strings(json, "allowedRoles"))),
    MicroflowParameter -> ClassInfo(classOf[ModelMicroflowParameter], (json, _) =>
      new ModelMicroflowParameter(json.getString("name"), json.getString("type"))),
    StartEvent -> ClassInfo(classOf[ModelStartEvent], (json, r) => new ModelStartEvent(id(r, json))),
    EndEvent -> ClassInfo(classOf[ModelEndEvent], (json, r) => new ModelEndEvent(id(r, json), r.text(json, "returnValue"))),
    MicroflowCallAction -> ClassInfo(classOf[ModelMicroflowCallAction], (json, r) =>
      new ModelMicroflowCallAction(
        id(r, json),
        json.getString("microflow"),
        r.readAll[ModelMicroflowCallParameterMapping](json, "parameterMappings", MicroflowCallParameterMapping),
        json.optString("outputVariableName", ""),
        json.optString("queue", ""),
        ModelErrorHandlingType.valueOf(json.optString("errorHandlingType", "ROLLBACK")))),
    MicroflowCallParameterMapping -> ClassInfo(classOf[ModelMicroflowCallParameterMapping], (json, _) =>
      new ModelMicroflowCallParameterMapping(json.getString("parameter"), json.getString("argument"))),
    StringTemplate -> ClassInfo.annotated(classOf[ModelStringTemplate]),
    TemplateArgument -> ClassInfo.annotated(classOf[ModelTemplateArgument]),
    Range -> ClassInfo.annotated(classOf[ModelRange])
  )
}

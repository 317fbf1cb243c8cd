package com.dravivo.webui.model.forms

import org.json.JSONObject

/**
 * How a widget formats the value it shows: decimals with decimalPrecision digits (grouped when groupDigits),
 * enumerations as text or image, date-times by dateFormat (customDateFormat: the pattern of CUSTOM).
 */
class ModelFormattingInfo(
  val enumFormat: ModelEnumFormat,
  val groupDigits: Boolean,
  val decimalPrecision: Int,
  val dateFormat: ModelDateFormat,
  val customDateFormat: String
)

object ModelFormattingInfo {
  /** From {"enumFormat": "TEXT", "groupDigits": false, "decimalPrecision": 2, "dateFormat": "DATE", "customDateFormat": ""}. */
  def read(json: JSONObject): ModelFormattingInfo = new ModelFormattingInfo(
    ModelEnumFormat.valueOf(json.optString("enumFormat", "TEXT")),
    json.optBoolean("groupDigits", false),
    json.optInt("decimalPrecision", 2),
    ModelDateFormat.valueOf(json.optString("dateFormat", "DATE")),
    json.optString("customDateFormat", ""))
}

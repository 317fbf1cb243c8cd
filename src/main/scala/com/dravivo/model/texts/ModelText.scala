package com.dravivo.model.texts

import java.util.UUID

import com.dravivo.model.projects.ModelProjectDocument
import com.dravivo.modelstorage.{ClassInfo, ModelElementImpl, ModelReader}
import org.json.JSONObject

import scala.jdk.CollectionConverters._

/**
 * A text of the model in the project's languages (language code -> text). The runtime looks texts up by their id
 * (core.getInternationalizedString(languageCode, id)), through the model store that keeps them once the model is read.
 */
class ModelText(val id: UUID, val translations: Map[String, String]) extends ModelElementImpl

/** The project's texts of the runtime's own captions (e.g. "mxui.common.true"), by their system key. */
class ModelSystemTexts(val texts: Map[String, ModelText]) extends ModelProjectDocument

/**
 * As the model data file gives them: a text {"id": "<uuid>", "translations": {"en_US": "Customers"}} (without an id it
 * gets a new one); the system texts {"$type": "Texts$SystemTexts", "texts": {"mxui.common.true": {"en_US": "Yes"}}}.
 */
object ModelText {
  val Text = "Texts$Text"
  val SystemTexts = "Texts$SystemTexts"

  private def text(id: UUID, translations: JSONObject, r: ModelReader): ModelText = {
    val text = new ModelText(id, translations.keySet.asScala.map(code => code -> translations.getString(code)).toMap)
    r.identify(id, text)
    text
  }

  val classes: Map[String, ClassInfo] = Map(
    Text -> ClassInfo(classOf[ModelText], (json, r) =>
      text(Option(r.text(json, "id")).map(UUID.fromString).getOrElse(UUID.randomUUID()), json.getJSONObject("translations"), r)),
    SystemTexts -> ClassInfo(classOf[ModelSystemTexts], (json, r) => {
      val texts = json.getJSONObject("texts")
      new ModelSystemTexts(texts.keySet.asScala.map(key => key -> text(UUID.randomUUID(), texts.getJSONObject(key), r)).toMap)
    })
  )
}

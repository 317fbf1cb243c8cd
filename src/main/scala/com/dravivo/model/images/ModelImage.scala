package com.dravivo.model.images

import java.util.Base64

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.ClassInfo

/** An image of a module: its contents and their format ("png", "jpeg", "gif", ...), looked up by qualified name. */
class ModelImage(name: String, val format: String, val imageData: Array[Byte]) extends ModelDocument {
  override def getName: String = name
}

/** As the model data file gives it: {"$type": "Images$Image", "name": "Logo", "format": "png", "data": "<base64>"}. */
object ModelImage {
  val Image = "Images$Image"

  val classes: Map[String, ClassInfo] = Map(Image -> ClassInfo(classOf[ModelImage], (json, _) =>
    new ModelImage(json.getString("name"), json.getString("format"), Base64.getDecoder.decode(json.getString("data")))))
}
